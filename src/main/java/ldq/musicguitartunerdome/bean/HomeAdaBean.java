package ldq.musicguitartunerdome.bean;

/**
 * 首页弹窗广告请求 (api/list/pop_advertisings)
 */
public class HomeAdaBean extends CommonBean {
}
