/*
 * Keeps app-wide constants in one place. Most are endpoint addresses built by appending a relative
 * path to BASE_URL. The rest are two external WeChat endpoints, broadcast action names, integer
 * message flags, string keys and local cache paths. Every member is static final and there are no
 * methods, so callers read the values directly and never need an instance.
 */
package ldq.musicguitartunerdome.base;

/**
 * The integer flags share one numbering space from 1 to 14 with no value repeated, so no two
 * compare equal, and a new flag needs an unused number, the next free one being 15. ACTION_LOGIN,
 * ACTION_RECHARGE and ACTION_PAY are full literals rather than concatenations of ACTION, so
 * editing ACTION leaves them unchanged.
 */
public class Url {

    /**
     * The base ends with a slash and every relative path appended to it starts without one, so
     * each endpoint gets exactly one separator, e.g. BASE_URL plus "api/register" gives the base
     * followed directly by api/register. These concatenations are compile-time constants, so Java
     * inlines them into the classes that read them, and a changed base takes effect only after
     * those classes are recompiled. The WeChat endpoints, keys and cache paths do not use the
     * base, so changing it leaves them untouched; the cache paths start with a slash and are
     * relative fragments, not complete paths.
     */
    public final static String BASE_URL = "https://app.example/";
    //钥匙
    public final static String API_LIST_GOLD_PACKAGES = BASE_URL+"api/list/gold_packages";
    //获取支付宝授权信息
    public final static String GET_ALI_VOUCHER = BASE_URL+"user/getalipayvoucher";
    //获得微信授权
    public final static String GET_WECHAR_VOUCHER = BASE_URL+"user/getwechatvoucher";
    //用户操作接口
    public final static String USER_ACTION =BASE_URL+ "user/useraction";
    //用户随机转动次数
    public final static String USER_OPERATIONCOUNTS = BASE_URL+"user/operationcounts";
    //设置推荐码
    public final static String SET_RECOMMEND_CODE = BASE_URL+"user/recommendcode";
    //用户签到
    public final static String SIGN_IN_USER =BASE_URL+ "user/usersign";
    //绑定手机号
    public final static String USER_BANDING_MOBILE =BASE_URL+ "user/bandingmobile";
    //注册接口
    public final static String REGISTER_USER =BASE_URL+ "api/register";
    //校验版本接口
    public final static String CHECT_VERSION =BASE_URL+ "api/checkversion";
    //获取短信验证码
    public final static String GETSMS_CODE =BASE_URL+ "api/sendcode";
    //密码重置
    public final static String RESET_PASS =BASE_URL+ "api/resetpassword";
    //密码修改接口
    public final static String UPDATE_PASS =BASE_URL+"user/setpassword";
    //修改用户信息
    public final static String UPDATE_USER =BASE_URL+ "user/modifyuser";
    //用户登陆接口
    public final static String LOGIN_USER =BASE_URL+ "api/mobilelogin";
    //获取用户信息
    public final static String GETUSER_INFO =BASE_URL+ "user/getuser";
    //上传图片接口
    public static final String UPLOAD_PICTURE = BASE_URL+"api/upload";
    //微信登陆接口
    public static final String WECHAT_LOGIN = BASE_URL+"api/login";
    //获取微信授权接口
    public static final String WECHAT_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token";
    //获取微信用户信息接口
    public static final String WECHAT_USER_INFO = "https://api.weixin.qq.com/sns/userinfo";
    //广播相关
    public static final String ACTION = "app.broadcast.action";
    //更新ui的标记
    public static final int UPDATE_UI = 1;
    //更新用户信息的广播
    public static final String ACTION_LOGIN = "app.broadcast.action.login";
    //更新充值列表的广播
    public static final String ACTION_RECHARGE = "app.broadcast.action.recharge";
    //微信appid
    public static final String APP_ID = "WECHAT_APP_ID";
    //错误提示
    public static final int ERROR_INFO = 3;
    //更新收藏列表UI标记
    public static final int UPDATE_COLLECT = 4;
    //更新用户头像UI的标记
    public static final int UPDATE_USER_HEAD = 5;
    //更新用户信息
    public static final int UPDATE_USER_INFO = 2;
    //获取活动列表接口
    public final static String ACTIVITY_LIST = BASE_URL+"api/list/activitys";
    //更新活动列表UI标记
    public static final int UPDATE_ACTIVITY_LIST = 6;
    //详情接口
    public final static String QINGUAN_DETAIL = BASE_URL+"api/details";
    //详情的广播
    public static final int UPDATE_DETAIL = 7;
    //更新轮播图标记
    public static final int UPDATE_CAROUSELS = 8;
    //设置用户本地地址
    public static final String MY_CITY = "city";
    //当前所在区域
    public static final String CURRENT_AREA = "currentArea";
    //当前所在城市
    public static final String CURRENT_CITY = "currentCity";
    //总共调音次数
    public static final String TOTAL_TIMES = "totalCnt";
    //指定区域调音次数
    public static final String AREA_TIMES = "areaCnt";
    //总共几天调音次数
    public static final String ALL_TIMES = "allCnt";
    //指定区域最后几天调音次数
    public static final String AREA_LAST = "areaLast";
    //最后几天调音次数信息
    public static final String ALL_LAST = "allLast";
    //获取歌曲列表
    public static final String GET_ALL_SONG = BASE_URL+"api/list/songs";
    //区域变化标记
    public static final int UPDATE_LOCATION = 9;
    //获取音乐界面的数据
    public static final int UPDATE_SONG_LIST = 10;
    //获取琴管列表数据接口
    public static final String QINGUAN_SEARCH_LIT = BASE_URL+"api/searchviolinshops";
    //获取琴管列表
    public static final int UPDATE_QINGUAN_LIST = 11;
    //登录过期广播
    public static final int LOGIN_OVERDUE = 12;
    //修改用户信息的广播
    public static final int UPDATE_USER_INFO_WX = 13;
    //支付广播
    public static final String ACTION_PAY = "app.broadcast.action.pay";
    //更新广告图片标记
    public static final int UPDATE_ADA_PICTURE = 14;
    //活动详情
    public final static String ACTIVITY_DETAIL = BASE_URL+"api/activitydetails";
    //全部琴管地址
    public final static String GET_VIOLINSHOP = BASE_URL+"api/list/violin_shops";
    //分享公共地址
    public final static String SHARE_COMMON = BASE_URL+"api/generatetemplate";
    //指法教程列表
    public final static String FINGERING_LIST = BASE_URL+"api/list/tutorials";
    //获取最新活动
    public final static String FIND_ACTIVITY_LIST = BASE_URL+"api/activitylist";
    //收藏与取消收藏
    public final static String COLLECT_OR_CANCEL = BASE_URL+"user/addcollection";
    //获取收藏列表
    public final static String COLLECT_LIST = BASE_URL+"user/mycollections";
    //侧栏增加广告信息
    public final static String ADVERTISINGS_LIST = BASE_URL+"api/list/advertisings";
    //首页增加广告信息
    public final static String HOME_ADVERTISEMENT = BASE_URL+"api/list/pop_advertisings";
    //上传日志操作
    public final static String APPACTION = BASE_URL+"api/appaction";
    //获取测准分享图片
    public final static String CEZHUN_SHARE = BASE_URL+"api/getpracticeimage";
    //首页获取轮播接口
    public final static String CAROUSELS_LIST = BASE_URL+"api/list/carousels";
    //分享数据缓存
    public static final String LOCAL_CACHE_SHARE = "/musicCache/shard";
    //软件广告信息数据缓存
    public static final String LOCAL_CACHE = "/musicCache/advertising";
    //分享图片缓存
    public static final String LOCAL_CACHE_SHARE_IMG = "/musicCache/share";
    //广告本地图片名称
    public static final String LOCAL_AD_NAME = "adavertising";

}
