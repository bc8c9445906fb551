/*
 * Shows one paged list: recent activities (flag 1), recommended articles (flag 2) or the user's
 * collections (flag 3), chosen by the "flag" extra. initData picks the adapter, attaches the
 * scroll listener and asks for page 1. Each request posts JSON through HttpUtil, and its callback
 * runs off the main thread: list replies are stored in result, collection replies travel in the
 * message's obj, and both reach handler. handler refreshes the adapter on the main thread, with
 * page 1 replacing the list and later pages appended. Scrolling to the last row asks for the next
 * page, pull-to-refresh starts again from page 1, and collection rows can toggle their collected
 * state or open CommonDetailaActivity.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.adapter.ActivityAdapter;
import ldq.musicguitartunerdome.adapter.CollectAdapter;
import ldq.musicguitartunerdome.adapter.RecommendAdapter;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.ActivityBean;
import ldq.musicguitartunerdome.bean.BaseResult;
import ldq.musicguitartunerdome.bean.CollectBean;
import ldq.musicguitartunerdome.bean.CollectResult;
import ldq.musicguitartunerdome.bean.CommonBean;
import ldq.musicguitartunerdome.bean.FindResult;
import ldq.musicguitartunerdome.util.SPUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 活动等列表页
 */

public class CommonActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ImageView iv_back;
    private TextView tv_title;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rv_common;

    /**
     * Created with the activity; the same instance lays out rv_common and is used by
     * updateBtnStatus and onRefresh.
     */
    private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    private int flag;//1 活动,2 推荐,3,收藏
    private RecommendAdapter rAdapter;
    private ActivityAdapter aAdapter;
    private CollectAdapter adapter;
    /**
     * Latest activity or article page, replaced by each reply; stays null for flag 3.
     */
    private FindResult result;
    /**
     * Collection list shown on screen; for flags 1 and 2 it stays null.
     */
    private CollectResult collectResult;

    /**
     * Last page requested: raised before a scroll request, lowered again when that request fails,
     * and set back to 1 on refresh.
     */
    private int page = 1;
    /**
     * Page size sent with every request; the % 10 tests in the scroll listener assume full pages
     * of this size.
     */
    private int row = 10;
    /**
     * Adapter position of the collection icon tapped last, read by updateBtnStatus when the toggle
     * reply arrives.
     */
    private int index;
    /**
     * Reply to the last collect toggle; its data is the text "true" when the item is now
     * collected.
     */
    private BaseResult baseResult;

    /**
     * Network replies are handled here on the main thread. 1 is a collect toggle result, 6 a list
     * page with its page number in arg1, and 4 a collection page with the reply in obj and its page
     * number in arg1. 3 carries the failure text in obj (and the failed list page in arg1), and 12
     * means the login has expired.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Url.UPDATE_UI:
                    updateBtnStatus();
                    break;
                case Url.UPDATE_ACTIVITY_LIST:
                    // arg1 carries the page number that was requested, so updateListUI knows
                    // whether to replace or append.
                    int pageIndex = msg.arg1;
                    updateListUI(pageIndex);
                    break;
                case Url.UPDATE_COLLECT:
                    updateCollectUI((CollectResult) msg.obj, msg.arg1);
                    break;
                case Url.ERROR_INFO:
                    showToast((String) msg.obj);
                    // a failed list page is asked for again by the next scroll
                    if (msg.arg1 == page) {
                        // Example: a scroll request for page 3 fails while page is 3, so page
                        // drops to 2 and the next scroll asks for page 3 again.
                        page--;
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    break;
                case Url.LOGIN_OVERDUE:
                    showToast(CommonActivity.this.getResources().getString(R.string.login_overdue));
                    reLogin();
                    break;
            }
        }
    };

    @Override
    public void initSetting() {
        setStatusBar();
    }

    @Override
    public int getLayoutFile() {
        return R.layout.activity_common;
    }

    @Override
    public void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_view);
        rv_common = (RecyclerView) findViewById(R.id.rv_common);
        rv_common.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void initEvent() {
        iv_back.setOnClickListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.dv_title_bg, R.color.dv_title_bg, R.color.dv_title_bg);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void onDestroy() {
        // 移除所有的message
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void initData() {
        // Defaults to 1, so a missing extra shows recent activities.
        flag = intent.getIntExtra("flag", 1);
        if (flag == 1) {
            tv_title.setText("近期活动");
            initActivityAdapter();
        } else if (flag == 2) {
            tv_title.setText("推荐文章");
            initRecommendAdapter();
        } else if (flag == 3) {
            tv_title.setText("我的收藏");
            initCollectAdapter();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private void initRecommendAdapter() {
        // An empty result exists before the first reply, so the scroll listener and onRefresh can
        // read it.
        result = new FindResult();
        rAdapter = new RecommendAdapter(this);
        rv_common.setAdapter(rAdapter);
        setOnScrollListener();
        getDataList(page);

    }

    private void initActivityAdapter() {
        result = new FindResult();
        aAdapter = new ActivityAdapter(this);
        rv_common.setAdapter(aAdapter);
        setOnScrollListener();
        getDataList(page);
    }

    private void initCollectAdapter() {
        collectResult = new CollectResult();
        // The adapter is built on collectResult's list; after the page 1 reply, updateCollectUI
        // swaps collectResult and calls setList.
        adapter = new CollectAdapter(this, collectResult.getData());
        rv_common.setAdapter(adapter);
        setOnScrollListener();
        // Taps go to ClickListener, which either toggles the collection or opens the detail page.
        adapter.setOnItemClickListener(ClickListener);
        getCollectList(page);
    }

    private void setOnScrollListener() {
        rv_common.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Stays -1 when the layout manager is none of the three handled types.
                int lastVisibleItemPosition = -1;
                // 当前状态为停止滑动 状态SCROLL_STATE_IDLE时
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    // GridLayoutManager extends LinearLayoutManager, so it must be tested first.
                    if (layoutManager instanceof GridLayoutManager) {
                        lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                    } else if (layoutManager instanceof LinearLayoutManager) {
                        lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                        StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                        // A staggered grid reports one last position per span; findMax keeps the
                        // largest.
                        int[] lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                        staggeredGridLayoutManager.findLastVisibleItemPositions(lastPositions);
                        lastVisibleItemPosition = findMax(lastPositions);
                    }
                    // 判断是否到底部
                    if (lastVisibleItemPosition == recyclerView.getLayoutManager().getItemCount() - 1) {
                        //加载更多功能的代码
                        if (flag == 3) {//收藏
                            // collectResult holds every collection shown, since later pages are
                            // added to its list. A multiple of 10 means more may follow, and 17
                            // ends loading. An empty list also passes, since 0 % 10 is 0.
                            // page is raised before the request is sent.
                            if ((collectResult.getData().size()) % 10 == 0) {
                                // Example: after one full page (10 items) page 2 is requested;
                                // with 17 shown, 17 % 10 is 7 and nothing more is asked for.
                                getCollectList(++page);
                            }
                        } else {//推荐或者活动
                            // Each reply replaces result, so this is the size of the latest page.
                            if ((result.getData().size()) % 10 == 0) {
                                // A page of 10 suggests more may follow; a shorter page ends
                                // loading until the next refresh.
                                getDataList(++page);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a page request sorted "desc" on id, filtered by two keyword clauses: type equal to
     * the screen's flag and enable equal to "1".
     */
    private void getDataList(int pageNum) {
        String flag_ = String.valueOf(flag);
        ActivityBean bean = new ActivityBean();
        bean.setPage(pageNum);
        bean.setRow(row);
        bean.setSort("desc");
        ActivityBean.KeyArrBean typeBean = new ActivityBean.KeyArrBean();
        ActivityBean.KeyArrBean isselectBean = new ActivityBean.KeyArrBean();
        typeBean.setKeyword("type = ?");
        typeBean.setValue(flag_);
        isselectBean.setKeyword("enable = ?");
        isselectBean.setValue("1");
        List<ActivityBean.KeyArrBean> key_arr = new ArrayList<ActivityBean.KeyArrBean>();
        key_arr.add(typeBean);
        key_arr.add(isselectBean);
        List<String> order_arr = new ArrayList<>();
        order_arr.add("id");
        bean.setOrder_arr(order_arr);
        bean.setKey_arr(key_arr);
        final Gson gson = new Gson();
        String para = gson.toJson(bean);
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(this, "https://tuner.example/api/list/activitys", para, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                // The page number rides along so that ERROR_INFO can roll page back only for this
                // request.
                message.arg1 = pageNum;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    // Stored before posting; updateListUI reads it on the main thread.
                    CommonActivity.this.result = gson.fromJson(result, FindResult.class);
                    message.what = Url.UPDATE_ACTIVITY_LIST;
                    message.arg1 = pageNum;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    // A reply that fails to parse is only logged and sends no message.
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * A null or empty page leaves the adapter unchanged; only the refresh spinner is stopped.
     */
    private void updateListUI(int pageIndex) {
        //设置推荐界面的ui
        if (result != null && (result.getData() != null && result.getData().size() > 0)) {
            if (flag == 1) {//活动
                if (pageIndex == 1) {
                    aAdapter.setList(result.getData());
                } else {
                    aAdapter.addList(result.getData());
                }
            } else if (flag == 2) {//推荐
                if (pageIndex == 1) {
                    rAdapter.setList(result.getData());
                } else {
                    rAdapter.addList(result.getData());
                }
            }
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    //获取收藏列表
    private void getCollectList(int pageNum) {
        // The collection request carries just page and row.
        CommonBean bean = new CommonBean();
        bean.setPage(pageNum);
        bean.setRow(row);
        final Gson gson = new Gson();
        String para = gson.toJson(bean);
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(this, "https://tuner.example/user/mycollections", para, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                message.arg1 = pageNum;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    // updateCollectUI takes page 1 as collectResult and adds later pages to it.
                    message.obj = gson.fromJson(result, CollectResult.class);
                    message.what = Url.UPDATE_COLLECT;
                    message.arg1 = pageNum;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * An empty or null reply leaves the shown list unchanged and only stops the spinner.
     */
    private void updateCollectUI(CollectResult reply, int pageIndex) {
        //设置收藏界面的ui
        if (reply != null && (reply.getData() != null && reply.getData().size() > 0)) {
            if (pageIndex == 1) {
                collectResult = reply;
                adapter.setList(collectResult.getData());
            } else {
                // the adapter holds collectResult's list, so this adds to it
                adapter.addList(reply.getData());
            }
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * 根据是否选中跳转不同的接口
     *
     * @param v
     * @param id
     * @param type
     */
    private void collectOrCancel(View v, final int id, int type) {
        // Non-positive ids are ignored without any message.
        if (id > 0) {
            SPUtils sp = new SPUtils(this, 0);
            // A stored id of 0 (the default) or less means no user is logged in, so no request is
            // made.
            int userId = (int) sp.get("id", 0);
            if (userId <= 0) {
                showToast("请先登录");
            } else {
                CollectBean bean = new CollectBean();
                // The item's own type is sent back, so the server toggles the matching kind of
                // collection.
                bean.setAct_id(id);
                bean.setType(type);
                final Gson gson = new Gson();
                String para = gson.toJson(bean);
                final Message message = new Message();
                HttpUtil.api().asyncJSONPost(this, "https://tuner.example/user/addcollection", para, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        message.what = Url.ERROR_INFO;
                        message.obj = e.getMessage();
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String result = response.body().string();
                        if (CommonActivity.this.getResources().getString(R.string.login_overdue_return).equals(result)) {
                            message.what = Url.LOGIN_OVERDUE;
                            handler.sendMessage(message);
                        } else {
                            try {
                                baseResult = gson.fromJson(result, BaseResult.class);
                                message.what = Url.UPDATE_UI;
                                handler.sendMessage(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Acts only when the toggle reply has non-null data, error_code 0 and "ok"; other replies
     * change nothing and show nothing.
     */
    public void updateBtnStatus() {
        if (baseResult.getData() != null && baseResult.getError_code() == 0 && "ok".equals(baseResult.getError_msg())) {
            // index 是适配器中的位置，不是可见子视图的下标
            View view = linearLayoutManager.findViewByPosition(index);
            // Null when the tapped row has scrolled off screen; the icon and the toast are then
            // skipped.
            if (view == null) {
                return;
            }
            ImageView iv = (ImageView) view.findViewById(R.id.iv_collection);
            if ("true".equals(baseResult.getData())) {
                showToast("已收藏");
                iv.setImageResource(R.mipmap.icon_collection);
            } else {
                showToast("已取消");
                iv.setImageResource(R.mipmap.icon_collection_cancel);
            }
        }
    }

    /**
     * The detail page saves a collection with its own type: 1 for an article (flag 2), 2 for an
     * activity (flag 1), 3 for a tuning page (flags 5 and 7). This gives the page's flag back.
     */
    private int flagOfType(int type) {
        // Any type other than 1 or 2 maps to 5; for example, type 2 opens the detail page as an
        // activity (flag 1).
        return type == 1 ? 2 : type == 2 ? 1 : 5;
    }

    private CollectAdapter.OnItemClickListener ClickListener = new CollectAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, final int position) {
            switch (view.getId()) {
                case R.id.iv_collection:
                    // Remembered so that updateBtnStatus can find this row's icon when the reply
                    // arrives.
                    index = position;
                    collectOrCancel(view, collectResult.getData().get(position).getAct_id(), collectResult.getData().get(position).getType());
                    break;
                default:
                    // Opens the detail page with the item's act_id, name, describe and image; the
                    // flag comes from flagOfType.
                    CommonActivity.this.startActivity(new Intent(CommonActivity.this, CommonDetailaActivity.class)
                            .putExtra("flag", flagOfType(collectResult.getData().get(position).getType()))
                            .putExtra("id", collectResult.getData().get(position).getAct_id())
                            .putExtra("title", collectResult.getData().get(position).getName())
                            .putExtra("description", collectResult.getData().get(position).getDescribe())
                            .putExtra("thumbnail", collectResult.getData().get(position).getImage()));
            }
        }

        @Override
        public void onItemLongClick(View view) {

        }
    };

    @Override
    public void onRefresh() {
        // handler turns the spinner off once the page 1 reply or an error arrives.
        swipeRefreshLayout.setRefreshing(true);
        // Detaches the current rows before the list is reloaded from page 1.
        linearLayoutManager.removeAllViews();
        // Reset first, so the reply is treated as page 1 and replaces the adapter list.
        page = 1;
        if (flag == 1) {//活动
            result.getData().clear();
            getDataList(page);
        } else if (flag == 2) {//推荐
            result.getData().clear();
            getDataList(page);
        } else if (flag == 3) {//收藏
            // Clears the list collectResult holds before page 1 is fetched again.
            collectResult.getData().clear();
            getCollectList(page);
        }
    }

    private void reLogin() {
        // Clears every stored preference and opens the login screen; this screen stays open.
        SPUtils sp = new SPUtils(this, 0);
        sp.clear();
        startActivity(LoginActivity.class);
    }

    /**
     * Returns the largest span position, e.g. [4, 7, 5] gives 7; it expects at least one span.
     */
    private int findMax(int[] lastPositions) {
        int max = lastPositions[0];
        for (int value : lastPositions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    //重写状态栏的颜色
    protected void setStatusBar() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.nav_bg_color), true);
    }
}
