package ldq.musicguitartunerdome.bean;

/**
 * 活动/推荐文章列表请求
 */
public class ActivityBean extends CommonBean {
}
