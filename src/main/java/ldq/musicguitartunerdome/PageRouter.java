/*
 * Maps route strings to Android screens. openPageByUrl tests the URL against each route constant
 * by prefix, in the order written. It reads query parameters with getValueByName, turns some of
 * them into ints, and starts the matching activity with the values as intent extras. It returns
 * true once an activity is started, and false when no prefix matches or any step throws. The
 * tuning-detail route goes to setData, which builds a SearchResult.DataBean with seven string
 * beans from JSON in the query and hands it to PermissionActivity. Every member is static and no
 * state is kept between calls.
 */
package ldq.musicguitartunerdome;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import ldq.musicguitartunerdome.activity.CommonActivity;
import ldq.musicguitartunerdome.activity.CommonDetailaActivity;
import ldq.musicguitartunerdome.activity.FingeringActivity;
import ldq.musicguitartunerdome.activity.FlutterAllAlbumActivity;
import ldq.musicguitartunerdome.activity.FlutterAllCourseActivity;
import ldq.musicguitartunerdome.activity.FlutterBuyActivity;
import ldq.musicguitartunerdome.activity.FlutterCourseActivity;
import ldq.musicguitartunerdome.activity.FlutterPageActivity;
import ldq.musicguitartunerdome.activity.HomeActivity;
import ldq.musicguitartunerdome.activity.PayActivity;
import ldq.musicguitartunerdome.activity.PermissionActivity;
import ldq.musicguitartunerdome.activity.QinGuanActivity;
import ldq.musicguitartunerdome.activity.QinGuanDetatilActivity;
import ldq.musicguitartunerdome.activity.RhythmActivity;
import ldq.musicguitartunerdome.activity.TrainingActivity;
import ldq.musicguitartunerdome.activity.VideoCloudActivity;
import ldq.musicguitartunerdome.bean.SearchResult;
import ldq.musicguitartunerdome.bean.StringBean;

public class PageRouter {
    private static final String TAG = "PageRouter";

    /**
     * Route keys are compared with startsWith, so a URL matches when it begins with the key, with
     * the query usually following after '?'; the scheme part differs by route (gf, gn, flutterbus,
     * mc).
     */
    public static final String FLUTTER_HOME_PAGE_URL = "gf://indexPage";//首页
    public static final String FLUTTER_NEAR_QG_URL = "gn://violinShopList";//寻找琴馆
    public static final String FLUTTER_OLD_EIGHT_URL = "flutterbus://oldEight";//老八首
    public static final String FLUTTER_OLDEIGHT_DETAIL = "gn://oldEightDetail";//老八首详情
    public static final String FLUTTER_ALL_ALBUM = "flutterbus://allAlbum";//合辑详情
    public static final String FLUTTER_BUY = "gf://buy";//购买页
    public static final String FLUTTER_ALL_COURSE = "flutterbus://allCourse";//课程列表
    public static final String FLUTTER_SHOW_RECHARGE_URL = "mc://showRecharge";
    public static final String FLUTTER_EAR_PRACTICE_URL = "gn://earPractice";
    public static final String FLUTTER_GUIDE_LIST_URL = "gn://guideList";
    public static final String FLUTTER_SONG_TUNER_URL = "gn://songTunerList";
    public static final String FLUTTER_METRONOME_URL = "gn://metronomeView";
    public static final String FLUTTER_VILIN_DETAIL_URL = "gn://violinShopDetail";
    public static final String FLUTTER_ACTIVITY_LIST_URL = "gn://activityList";//活动列表
    public static final String FLUTTER_COURSE_LIST = "flutterbus://course";//课程
    public static final String FLUTTER_ARTICLE_LIST_URL = "gn://articleList";//文章
    public static final String FLUTTER_WEBVIEW_URL = "gn://webviewer";//详情
    public static final String FLUTTER_COURSE_DETAIL = "gn://playVideo";//播放课程视频页

    /**
     * Passes 0 as extra; results and exceptions are handled exactly as in the three-argument form.
     */
    public static boolean openPageByUrl(Context context, String url) {
        return openPageByUrl(context, url, 0);
    }

    public static boolean openPageByUrl(Context context, String url, int extra) {
        try {
            if (url.startsWith(FLUTTER_HOME_PAGE_URL)) {
                Intent intent = new Intent(context, HomeActivity.class);
                context.startActivity(intent);
                return true;
            } else if (url.startsWith(FLUTTER_NEAR_QG_URL)) {//寻找琴馆
                Intent intent = new Intent(context, QinGuanActivity.class);
                context.startActivity(intent);
                return true;
            } else if (url.startsWith(FLUTTER_OLD_EIGHT_URL)) {//（四级）flutter老八首
                String id = getValueByName(url, "id");
                int id2 = 0;
                if (!id.isEmpty()){
                    id2 =Integer.parseInt(id);
                }
                String index = getValueByName(url, "index");
                int index2 = 0;
                if (!index.isEmpty()){
                    index2 =Integer.parseInt(index);
                }
                // from is forwarded as raw, undecoded query text.
                String from=getValueByName(url,"from");
                Intent intent = new Intent(context, FlutterPageActivity.class);
                intent.putExtra("id", id2);//id
                intent.putExtra("index", index2);//index
                intent.putExtra("from", from);
                context.startActivity(intent);
                return true;
            } else if (url.startsWith(FLUTTER_OLDEIGHT_DETAIL)) {//（四级详情）flutter老八首
                // True is returned only after setData finishes; an exception inside setData
                // propagates to the catch below and yields false instead.
                setData(url, context);
                return true;
            } else if (url.startsWith(FLUTTER_ALL_ALBUM)) {//（四级合辑）flutter专辑详情
                // Unlike the oldEight branch, id has no default: a missing id gives parseInt(""),
                // which throws, so no activity starts and the call returns false.
                int id = Integer.parseInt(getValueByName(url, "id"));
                Intent intent = new Intent(context, FlutterAllAlbumActivity.class);
                intent.putExtra("id", id);
                context.startActivity(intent);
                return true;
            }else if (url.startsWith(FLUTTER_BUY)) {//flutter购买
                // id is required here too, while title and buyType are forwarded undecoded,
                // exactly as they appear in the query.
                int comboId = Integer.parseInt(getValueByName(url, "id"));
                String title = getValueByName(url, "title");
                String buyType =getValueByName(url, "buyType");
                Intent intent = new Intent(context, FlutterBuyActivity.class);
                intent.putExtra("id", comboId);//id
                intent.putExtra("title", title);//title
                intent.putExtra("buyType", buyType);//buyType
                context.startActivity(intent);
                return true;
            }else if (url.startsWith(FLUTTER_SHOW_RECHARGE_URL)) {
                // 金币不足，去充值界面 (as the containers' mc://showRecharge)
                Intent intent = new Intent(context, PayActivity.class);
                context.startActivity(intent);
                return true;
            } else if (url.startsWith(FLUTTER_EAR_PRACTICE_URL)) {
                context.startActivity(new Intent(context, TrainingActivity.class));
                return true;
            } else if (url.startsWith(FLUTTER_GUIDE_LIST_URL)) {
                context.startActivity(new Intent(context, FingeringActivity.class));
                return true;
            } else if (url.startsWith(FLUTTER_SONG_TUNER_URL)) {
                // type 2 tells PermissionActivity this entry apart from setData, which opens the
                // same activity with type 1.
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("type", 2);
                context.startActivity(intent);
                return true;
            } else if (url.startsWith(FLUTTER_METRONOME_URL)) {
                context.startActivity(new Intent(context, RhythmActivity.class));
                return true;
            } else if (url.startsWith(FLUTTER_ARTICLE_LIST_URL)) {
                // The article list and the activity list share CommonActivity and are told apart
                // only by flag 2 versus flag 1.
                context.startActivity(new Intent(context, CommonActivity.class).putExtra("flag", 2));
                return true;
            } else if (url.startsWith(FLUTTER_ACTIVITY_LIST_URL)) {
                context.startActivity(new Intent(context, CommonActivity.class).putExtra("flag", 1));
                return true;
            }else if (url.startsWith(FLUTTER_VILIN_DETAIL_URL)) {//寻找琴馆   列表点击
                // id is required; a missing or non-numeric id ends in the catch.
                int id = Integer.parseInt(getValueByName(url, "id"));
                Intent intent = new Intent(context, QinGuanDetatilActivity.class);
                intent.putExtra("id", id);
                context.startActivity(intent);
                return true;
            }else if (url.startsWith(FLUTTER_WEBVIEW_URL)){//（四级详情）文章，活动
                // Only id, mode and action_type are converted to ints; url, title, thumbnail and
                // description are forwarded as raw query text.
                String id = getValueByName(url, "id");
                String adUrl = getValueByName(url, "url");
                String modeString =getValueByName(url, "mode");
                String title = getValueByName(url, "title");
                // id is mandatory: an empty or missing id throws here, before mode is even looked
                // at.
                int orderId = Integer.parseInt(id);
                String thumbnailString = getValueByName(url, "thumbnail");
                String descriptionString = getValueByName(url, "description");
                String action_typeString = getValueByName(url, "action_type");
                int mode=0;
                if (!modeString.isEmpty()){
                    mode= Integer.parseInt(modeString);
                }
                // action defaults to 1 when action_type is missing, so mode 6 without it selects
                // flag 16.
                int action=1;
                if (!action_typeString.isEmpty()){
                    action= Integer.parseInt(action_typeString);
                }
                //点击文章或者活动详情，跳转ui
                int flag = 0;
                int  detail = 0;
                // Turns mode into the flag CommonDetailaActivity receives, and detail is 1 only
                // for mode 1. Any other mode, including the default 0, leaves flag 0 and detail 0.
                // Example: mode=6&action_type=2 gives flag 17 and detail 0, while mode 6 with
                // action_type 3 leaves flag 0.
                switch (mode){
                    case 1://视频类型
                        flag=1;
                        detail=1;
                        break;
                    case 2://文章类型
                        flag=7;
                        break;
                    case 3://普通网页入口接口
                        flag=3;
                        break;
                    case 4://乐谱
                        flag=8;
                        break;
                    case 5://调弦
                        flag=9;
                        break;
                    case 6://会员详情页
                        if (action==1){
                            flag=16;
                        }else if (action==2){
                            flag=17;
                        }
                        break;
                }
                Intent intent = new Intent(context, CommonDetailaActivity.class);
                intent.putExtra("flag",flag);
                intent.putExtra("id",orderId);
                intent.putExtra("title",title);
                intent.putExtra("adUrl",adUrl);
                intent.putExtra("detail",detail);//是否是详情，判断是否显示分享
                intent.putExtra("action",action);//是否试看
                intent.putExtra("description",descriptionString);//分享的描述
                intent.putExtra("thumbnail",thumbnailString);//分享的图标
                context.startActivity(intent);
                return true;
            }else if (url.startsWith(FLUTTER_COURSE_LIST)){//（四级课程）课程列表
                // Same id, index and from parsing as the oldEight branch, with
                // FlutterCourseActivity as the target.
                String id = getValueByName(url, "id");
                int id2 = 0;
                if (!id.isEmpty()){
                    id2 =Integer.parseInt(id);
                }
                String index = getValueByName(url, "index");
                int index2 = 0;
                if (!index.isEmpty()){
                    index2 =Integer.parseInt(index);
                }
                String from=getValueByName(url,"from");
                Intent intent = new Intent(context, FlutterCourseActivity.class);
                intent.putExtra("id", id2);//id
                intent.putExtra("index", index2);//index
                intent.putExtra("from", from);
                context.startActivity(intent);
                return true;
            }else if (url.startsWith(FLUTTER_COURSE_DETAIL)){//（五级课程）课程播放详情
                String titleString = getValueByName(url, "title");
                // title and url arrive percent-encoded and are decoded here, so an encoded video
                // URL can carry its own '?' and '&' without being split by getValueByName.
                // URLDecoder also turns '+' into a space and throws IllegalArgumentException on a
                // broken escape, which the outer catch turns into false.
                try {
                    titleString=URLDecoder.decode(titleString,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String videoUrl = getValueByName(url, "url");
                try {
                    videoUrl=URLDecoder.decode(videoUrl,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // isFullScreen is passed on as a string, "" when absent, with no conversion.
                String isFullScreen = getValueByName(url, "isFullScreen");
                Intent intent = new Intent(context, VideoCloudActivity.class);
                intent.putExtra("title",titleString);
                intent.putExtra("videoURL",videoUrl);
                intent.putExtra("isFullScreen",isFullScreen);
                context.startActivity(intent);
                return true;
            }else if (url.startsWith(FLUTTER_ALL_COURSE)) {//（四级合辑）flutter课程详情
                // id is required; a missing or non-numeric id returns false via the catch.
                int id = Integer.parseInt(getValueByName(url, "id"));
                Intent intent = new Intent(context, FlutterAllCourseActivity.class);
                intent.putExtra("id", id);
                context.startActivity(intent);
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached when no prefix matched or after an exception was caught.
        return false;
    }

    /**
     * 获取html 或者 URL 里面传递的参数，目前返回的都是string
     *
     * @param fullStr 源URL
     * @param name    你要获取的参数
     */
    private static String getValueByName(String fullStr, String name) {
        String value = "";
        String pairs[] = fullStr.substring(fullStr.indexOf("?") + 1).split("&");
        for (String pair : pairs) {
            // The first pair whose key is name wins; its value is what follows name + "=". A name
            // that is not found returns "".
            if (pair.startsWith(name + "=")) {
                // Keeps everything after the first '=', so the pair "url=x=y" yields "x=y".
                value = pair.substring(name.length() + 1);
                break;
            }
        }
        return value;
    }

    //老八首跳转
    private static void setData(String url, Context context) {
        String url_ = null;
        try {
            // The whole URL is decoded once before its query is split. The seven string parameters
            // are then decoded a second time below, before JSON parsing. UTF-8 is always
            // supported, so url_ stays non-null in practice.
            url_ = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Each value is read from the decoded URL and is "" when its parameter is missing.
        String name = getValueByName(url_, "name");//曲名
        String describe = getValueByName(url_, "describe");//描述
        String OneString = getValueByName(url_, "OneString");//1弦
        String TwoString = getValueByName(url_, "TwoString");//2弦
        String ThreeString = getValueByName(url_, "ThreeString");//3弦
        String FourString = getValueByName(url_, "FourString");//4弦
        String FiveString = getValueByName(url_, "FiveString");//5弦
        String SixString = getValueByName(url_, "SixString");//6弦
        String SevenString = getValueByName(url_, "SevenString");//7弦
        // 解码失败时，失败的那根弦及其后的弦都为 null
        String oneJson = null;
        String twoJson = null;
        String threeJson = null;
        String fourJson = null;
        String fiveJson = null;
        String sixJson = null;
        String sevenJson = null;
        try {
            // Each decoded string value is expected to be JSON text for a StringBean.
            oneJson = URLDecoder.decode(OneString, "UTF-8");
            twoJson = URLDecoder.decode(TwoString, "UTF-8");
            threeJson = URLDecoder.decode(ThreeString, "UTF-8");
            fourJson = URLDecoder.decode(FourString, "UTF-8");
            fiveJson = URLDecoder.decode(FiveString, "UTF-8");
            sixJson = URLDecoder.decode(SixString, "UTF-8");
            sevenJson = URLDecoder.decode(SevenString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String video_url = getValueByName(url_, "video_url");//视频地址
        String standard_value = getValueByName(url_, "standard_value");//AD频率
        SearchResult.DataBean dataBean = new SearchResult.DataBean();//数据模型
        SearchResult.DataBean.OneStringBean oneString = new SearchResult.DataBean.OneStringBean();//1
        SearchResult.DataBean.TwoStringBean twoString = new SearchResult.DataBean.TwoStringBean();//2
        SearchResult.DataBean.ThreeStringBean threeString = new SearchResult.DataBean.ThreeStringBean();//3
        SearchResult.DataBean.FourStringBean fourString = new SearchResult.DataBean.FourStringBean();//4
        SearchResult.DataBean.FiveStringBean fiveString = new SearchResult.DataBean.FiveStringBean();//5
        SearchResult.DataBean.SixStringBean sixString = new SearchResult.DataBean.SixStringBean();//6
        SearchResult.DataBean.SevenStringBean sevenString = new SearchResult.DataBean.SevenStringBean();//7
        // Gson returns null for empty JSON, so a missing string parameter makes its getter calls
        // below throw, and openPageByUrl's catch then returns false.
        Gson gson = new Gson();//解析弦
        StringBean OneBean = gson.fromJson(oneJson, StringBean.class);
        StringBean TwoBean = gson.fromJson(twoJson, StringBean.class);
        StringBean ThreeBean = gson.fromJson(threeJson, StringBean.class);
        StringBean FourBean = gson.fromJson(fourJson, StringBean.class);
        StringBean FiveBean = gson.fromJson(fiveJson, StringBean.class);
        StringBean SixBean = gson.fromJson(sixJson, StringBean.class);
        StringBean SevenBean = gson.fromJson(sevenJson, StringBean.class);
        // Copies base, name and power from each parsed StringBean into the matching per-string
        // bean of the DataBean.
        oneString.setBase(OneBean.getBase());
        twoString.setBase(TwoBean.getBase());
        threeString.setBase(ThreeBean.getBase());
        fourString.setBase(FourBean.getBase());
        fiveString.setBase(FiveBean.getBase());
        sixString.setBase(SixBean.getBase());
        sevenString.setBase(SevenBean.getBase());
        oneString.setName(OneBean.getName());
        twoString.setName(TwoBean.getName());
        threeString.setName(ThreeBean.getName());
        fourString.setName(FourBean.getName());
        fiveString.setName(FiveBean.getName());
        sixString.setName(SixBean.getName());
        sevenString.setName(SevenBean.getName());
        oneString.setPower(OneBean.getPower());
        twoString.setPower(TwoBean.getPower());
        threeString.setPower(ThreeBean.getPower());
        fourString.setPower(FourBean.getPower());
        fiveString.setPower(FiveBean.getPower());
        sixString.setPower(SixBean.getPower());
        sevenString.setPower(SevenBean.getPower());
        // The query's name goes into tune and describe goes into vote, while the DataBean's own
        // name is set to "".
        dataBean.setName("");
        dataBean.setTune(name);
        dataBean.setVote(describe);
        dataBean.setOneString(oneString);
        dataBean.setTwoString(twoString);
        dataBean.setThreeString(threeString);
        dataBean.setFourString(fourString);
        dataBean.setFiveString(fiveString);
        dataBean.setSixString(sixString);
        dataBean.setSevenString(sevenString);
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra("type", 1);//判断从哪进的
        // DataBean travels as an intent extra, so it has to be Parcelable or Serializable for this
        // putExtra call to compile.
        intent.putExtra("DataBean", dataBean);//数据
        // standard_value and video_url are forwarded as text, "" when missing.
        intent.putExtra("standardValue", standard_value);//AD频率
        intent.putExtra("videoURL", video_url);//视频地址
        context.startActivity(intent);
    }
}
