/*
 * Builds the discovery screen: a pull-to-refresh page with an image carousel, shortcut links and
 * two lists (recommended and activity rows), both filled from server responses. initView looks up
 * the views, initEvent wires listeners on them, and initData starts both network loads, so
 * initView must run before the other two. Each request callback posts a Message to the handler
 * field, which runs the matching UI update. The carousel reply and the activity result are kept in
 * fields that the update methods and the banner click listener read. Pull-to-refresh sends both
 * requests again.
 */
package ldq.musicguitartunerdome.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.CommonActivity;
import ldq.musicguitartunerdome.activity.CommonDetailaActivity;
import ldq.musicguitartunerdome.activity.FingeringActivity;
import ldq.musicguitartunerdome.activity.QinGuanActivity;
import ldq.musicguitartunerdome.adapter.FindAdapter;
import ldq.musicguitartunerdome.base.BaseFragment;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.ActivityBean;
import ldq.musicguitartunerdome.bean.CarouselsResult;
import ldq.musicguitartunerdome.bean.CommonBean;
import ldq.musicguitartunerdome.bean.FindResult;
import ldq.musicguitartunerdome.custom.GlideImageLoader;
import ldq.musicguitartunerdome.util.SPUtils;

import okhttp3.Call;
import okhttp3.Response;

public class FindFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private Banner banner;
    private LinearLayout ll_mine;
    private TextView tv_fingering; //指法
    private TextView tv_shop; //商城
    private TextView tv_qinguan; //琴馆
    private TextView tv_recommend; //推荐
    private TextView tv_activity; //活动
    private RecyclerView rvRecommend; //推荐列表
    private RecyclerView rvActivity; //活动列表
    private FindAdapter aAdapter; //推荐列表适配器
    private FindAdapter aAdapter2; //活动列表适配器
    /**
     * Image URLs given to the banner, rebuilt from cResult on each successful carousel reply; a
     * URL's index matches the index of its bean in cResult, and the banner click relies on that.
     */
    private ArrayList<String> list_path; //轮播图
    /**
     * Set from the network callback in getActivityList and read in updateListUI after the handler
     * message arrives, because that message carries no payload.
     */
    private FindResult result; //活动列表对象
    private List<FindResult.DataBean> rList; //推荐列表
    private List<FindResult.DataBean> aList; //活动列表
    private CarouselsResult cResult; //首页轮播图对象
    /**
     * Created in initDataList, so isLogin only works after initData has run.
     */
    private SPUtils sp;

    @Override
    public int getLayoutFile() {
        return R.layout.fragment_find;
    }

    @Override
    public void initView() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_view);
        banner = (Banner) findViewById(R.id.banner);
        ll_mine = (LinearLayout) findViewById(R.id.ll_mine);
        tv_fingering = (TextView) findViewById(R.id.tv_fingering);
        tv_shop = (TextView) findViewById(R.id.tv_shop);
        tv_qinguan = (TextView) findViewById(R.id.tv_qinguan);
        tv_recommend = (TextView) findViewById(R.id.tv_recommend);
        tv_activity = (TextView) findViewById(R.id.tv_activity);
        rvRecommend = (RecyclerView) findViewById(R.id.rv_recommend);
        rvActivity = (RecyclerView) findViewById(R.id.rv_activity);
    }

    @Override
    public void initEvent() {
        swipeRefreshLayout.setColorSchemeResources(R.color.dv_title_bg, R.color.dv_title_bg, R.color.dv_title_bg);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The fragment itself is the click listener, so every view registered here is dispatched
        // by view id in onClick; ll_mine has no case there, so its clicks fall through the switch.
        ll_mine.setOnClickListener(this);
        tv_shop.setOnClickListener(this);
        tv_qinguan.setOnClickListener(this);
        tv_recommend.setOnClickListener(this);
        tv_activity.setOnClickListener(this);
        tv_fingering.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Must exist before initBanner, because the failure path of its request calls setBanner
        // with this list.
        list_path = new ArrayList<>();
        initBanner(); //轮播图
        initDataList(); //活动列表
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_shop: //商城
                openTaobaoShopping();
                break;
            case R.id.tv_qinguan: //琴馆
                startActivity(QinGuanActivity.class);
                break;
            case R.id.tv_fingering: //指法
                startActivity(FingeringActivity.class);
                break;
            case R.id.tv_recommend: //推荐
                // Recommend and activity open the same CommonActivity and differ only by the flag
                // extra, 2 here and 1 below.
                startActivity(new Intent(context, CommonActivity.class)
                        .putExtra("flag", 2));
                break;
            case R.id.tv_activity: //活动
                startActivity(new Intent(context, CommonActivity.class)
                        .putExtra("flag", 1));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void openTaobaoShopping(){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://shop.example/"));
        startActivity(intent);
    }

    /**
     * 判断是否登录账号
     */
    public Boolean isLogin() {
        // An empty token, which is also the default when none is stored, counts as logged out; any
        // other string counts as logged in.
        String token = (String) sp.get("token", "");
        if ("".equals(token)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 轮播图
     */
    private void initBanner() {
        //构建对象
        CommonBean jsonBean = new CommonBean();
        // The request body filters on the condition "type = ?" with value 2, lists index in
        // order_arr and sets sort to desc; Gson then serializes it to JSON.
        jsonBean.setSort("desc");
        List<CommonBean.KeyArrBean> key_arr = new ArrayList<>();
        CommonBean.KeyArrBean keyArrBean = new CommonBean.KeyArrBean();
        keyArrBean.setKeyword("type = ?");
        keyArrBean.setValue("2");
        key_arr.add(keyArrBean);
        jsonBean.setKey_arr(key_arr);
        List<String> list = new ArrayList<>();
        list.add("index");
        jsonBean.setOrder_arr(list);
        //封装数据
        Gson gson = new Gson();
        final String json = gson.toJson(jsonBean);
        //发送网络请求
        final Message message = new Message();
        // Both callbacks hand off to handler rather than touching views, so all UI work happens on
        // the handler's thread.
        HttpUtil.api().asyncJSONPost(context, "https://tuner.example/api/list/carousels", json, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //失败回调
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //成功回调
                String responseData = response.body().string();
                try {
                    // A body that does not parse lands in the catch and is reported as ERROR_INFO,
                    // just like a network failure.
                    message.obj = gson.fromJson(responseData, CarouselsResult.class);
                    message.what = Url.UPDATE_CAROUSELS;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    message.what = Url.ERROR_INFO;
                    message.obj = e.getMessage();
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * 刷新轮播图列表
     */
    private void updateCarousels(CarouselsResult reply) {
        // The banner is rebuilt only for error_code 0 with message "ok". An empty data list clears
        // list_path but does not call setBanner, so the banner keeps its previous images. cResult
        // is only replaced together with the banner, so a click always finds its own bean.
        if (reply != null && reply.getError_code() == 0 && "ok".equals(reply.getError_msg())) {
            list_path.clear();
            //修改ui
            if (reply.getData().size() > 0) {
                cResult = reply;
                // Example: a reply with three items gives list_path three image URLs in data
                // order, and banner position 1 then maps back to data item 1 of cResult.
                for (int i = 0; i < cResult.getData().size(); i++) {
                    list_path.add(cResult.getData().get(i).getImage());
                }
                setBanner();
            }
        }
    }

    /**
     * Created when the fragment is constructed, so it binds to that thread's looper, and every
     * network result passes through it. ERROR_INFO carries only the error text, which is not used:
     * the banner is rebuilt from whatever list_path holds, which is empty before the first
     * successful reply.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case Url.ERROR_INFO: //失败更新
                    setBanner();
                    break;
                case Url.UPDATE_ACTIVITY_LIST: //更新活动列表界面
                    updateListUI();
                    break;
                case Url.UPDATE_CAROUSELS: //刷新轮播图列表
                    updateCarousels((CarouselsResult) msg.obj);
                    break;
            }
        }
    };

    /**
     * 初始化轮播图
     */
    private void setBanner() {
        // Every banner setting is applied again on each call, so it can be called repeatedly:
        // after each successful carousel reply and after each failure.
        banner.setBannerStyle(BannerConfig.CIRCLE_INDICATOR);  //显示圆形指示器
        //设置图片加载器
        banner.setImageLoader(new GlideImageLoader());
        //设置轮播的动画效果
        banner.setBannerAnimation(Transformer.Default);
        //设置轮播间隔时间
        banner.setDelayTime(3000);
        //设置是否为自动轮播，默认是“是”。
        banner.isAutoPlay(true);
        //设置指示器的位置，居中
        banner.setIndicatorGravity(BannerConfig.CENTER);
        //设置图片集合
        banner.setImages(list_path);
        //设置点击事件
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // position indexes list_path, which was built from cResult in the same order, so
                // the same index selects the clicked bean.
                goToURL(cResult.getData().get(position));
            }
        });
        //banner设置方法全部调用完毕时最后调用
        banner.start();
    }

    /**
     * 前往URL
     */
    private void goToURL(final CarouselsResult.DataBean model) {
        // action_type 1 opens the content detail screen with flag 3 plus the item's id and title.
        // Type 2 opens the item's URL in whatever app handles ACTION_VIEW. Any other value makes
        // the click do nothing.
        if (model.getAction_type() >= 1 && model.getAction_type() <= 2) {
            if (model.getAction_type() == 1) { //content
                startActivity(new Intent(context, CommonDetailaActivity.class)
                        .putExtra("flag", 3)
                        .putExtra("id", model.getId())
                        .putExtra("title", model.getTitle()));
            } else { //url
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(model.getUrl()));
                startActivity(intent);
            }

        }
    }

    /**
     * 初始化列表
     */
    private void initDataList() {
        rvRecommend.setLayoutManager(new LinearLayoutManager(context));
        rvActivity.setLayoutManager(new LinearLayoutManager(context));
        //设置数据
        rList = new ArrayList<>();
        aList = new ArrayList<>();
        // Until the server answers, each list shows three placeholder rows; all six entries are
        // the same DataBean instance with id 0.
        FindResult.DataBean dataBean = new FindResult.DataBean();
        dataBean.setId(0);
        for (int i = 0; i < 3; i++) {
            rList.add(dataBean);
            aList.add(dataBean);
        }
        aAdapter = new FindAdapter(context);
        aAdapter2 = new FindAdapter(context);
        rvRecommend.setAdapter(aAdapter);
        rvActivity.setAdapter(aAdapter2);
        aAdapter.setList(rList);
        aAdapter2.setList(aList);
        // sp is created here, during initData, not in initView.
        sp = new SPUtils(getContext(), 0);
        // The fetch starts only after both adapters hold their placeholder lists, so updateListUI
        // always finds them set.
        getActivityList();
    }

    /**
     * 获取活动列表
     */
    private void getActivityList() {
        ActivityBean jsonBean = new ActivityBean();
        jsonBean.setRow(0);
        //封装数据
        Gson gson = new Gson();
        final String json = gson.toJson(jsonBean);
        //发送网络请求
        final Message message = new Message();
        // The parsed reply is stored in the result field. A failed request sends nothing, so the
        // lists keep their current rows.
        HttpUtil.api().asyncJSONPost(context, "https://tuner.example/api/activitylist", json,
                new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //失败回调
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        //成功回调
                        String responseData = response.body().string();
                        try {
                            // If parsing throws, no message is sent and result keeps its previous
                            // value.
                            result = gson.fromJson(responseData, FindResult.class);
                            message.what = Url.UPDATE_ACTIVITY_LIST;
                            handler.sendMessage(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 更新活动列表UI
     */
    private void updateListUI() {
        // Rows are split by type: 2 goes to the recommended list, 1 to the activity list, and any
        // other type is dropped. Example: types [2, 1, 2, 3] give two recommended rows and one
        // activity row. A missing or empty data list changes nothing, so the placeholders or
        // earlier rows stay.
        if (result != null && result.getData() != null && result.getData().size() > 0) {
            rList.clear();
            aList.clear();
            for (int i = 0; i < result.getData().size(); i++) {
                if (result.getData().get(i).getType() == 2) {
                    rList.add(result.getData().get(i));
                } else if (result.getData().get(i).getType() == 1) {
                    aList.add(result.getData().get(i));
                }
            }
            // Each adapter is attached again and given its list only when that list has rows after
            // filtering.
            if (rList != null && rList.size() > 0) {
                rvRecommend.setAdapter(aAdapter);
                aAdapter.setList(rList);
            }
            if (aList != null && aList.size() > 0) {
                rvActivity.setAdapter(aAdapter2);
                aAdapter2.setList(aList);
            }
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is hidden at once rather than when the responses arrive; both requests are
        // then sent again and update the screen through handler.
        swipeRefreshLayout.setRefreshing(false);
        initBanner(); //轮播图
        getActivityList(); //活动列表
    }

}
