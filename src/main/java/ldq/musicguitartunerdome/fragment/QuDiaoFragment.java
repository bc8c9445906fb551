/*
 * Lists the songs of one category in a paged list with pull-to-refresh. The category id comes from
 * the "flag" argument, and with 0 nothing is requested. Each page of ten is posted as JSON; the
 * parsed reply replaces result on a background thread, and handler adds its songs to the adapter
 * on the main thread. Scrolling to the last row requests the next page when the latest reply held
 * at least ten songs, and pulling down starts again from page 1.
 */
package ldq.musicguitartunerdome.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.adapter.SongAdapter;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.SearchResult;
import ldq.musicguitartunerdome.bean.SongBean;

import okhttp3.Call;
import okhttp3.Response;

public class QuDiaoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private SearchResult result;
    private SongAdapter songAdapter;
    /**
     * page is the last requested page. row is the page size sent to the server and matches the 10
     * used to decide whether more pages exist.
     */
    private int  page = 1 , row = 10;
    private SwipeRefreshLayout swipeRefreshLayout;
    //获取传递过来 的值
    int flag = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview,container,false);
        recyclerView = view.findViewById(R.id.rv_song);
        linearLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL,
                false);
        recyclerView.setLayoutManager(linearLayoutManager);
        //  刷新控件相关
        swipeRefreshLayout = view.findViewById(R.id.srl_view);
        swipeRefreshLayout.setColorSchemeResources(R.color.dv_title_bg, R.color.dv_title_bg, R.color.dv_title_bg);
        swipeRefreshLayout.setOnRefreshListener(this);
        initData();
        return view;
    }

    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            flag = bundle.getInt("flag");
        }
        // Without a category, no adapter, scroll listener or request is set up, and onRefresh
        // returns at once.
        if (flag == 0)return;
        result = new SearchResult();
        songAdapter = new SongAdapter(getContext());
        recyclerView.setAdapter(songAdapter);
        //  加上滚动监听以便分页
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Checked only when scrolling comes to rest, so one fling can trigger at most one
                // page load.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisibleItem = -1;
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof GridLayoutManager) {
                        //通过LayoutManager找到当前显示的最后的item的position
                        lastVisibleItem = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                    } else if (layoutManager instanceof LinearLayoutManager) {
                        lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                        StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                        // A staggered grid reports a last position per span, and the largest of
                        // these is the last visible item.
                        int[] lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                        staggeredGridLayoutManager.findLastVisibleItemPositions(lastPositions);
                        lastVisibleItem = findMax(lastPositions);
                    }
                    // 此处进行判断，是否在拉到置底的tab以进行刷新等操作
                    if (lastVisibleItem == recyclerView.getLayoutManager().getItemCount() - 1) {
                        if (result.getData().size() >= 10) {
                            page ++;
                            getDataList(page);
                        }
                    }
                }

            }
        });
        getDataList(page);
    }

    @Override
    public void onRefresh() {
        // With no category there is no list to refresh.
        if (flag == 0) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        swipeRefreshLayout.setRefreshing(true);
        // Views are cleared before the new request, so the list stays empty until page 1 arrives.
        linearLayoutManager.removeAllViews();
        // the adapter keeps page 1's list grown by the later pages: drop it, page 1 comes again
        songAdapter.setList(null);
        page = 1;
        // With the last reply's data emptied, a scroll to the end during the refresh finds fewer
        // than 10 items and requests no extra page.
        result.getData().clear();
        getDataList(page);
    }

    /**
     * Reached only on a transport failure; it stops the spinner and shows a request-failed toast.
     */
    private void updateError() {
        swipeRefreshLayout.setRefreshing(false);
        Toast.makeText(getContext(),"请求失败",Toast.LENGTH_SHORT).show();
    }

    private void getDataList(int page) {
        // The body holds the requested page, the row count, sort desc with order_arr [index], one
        // classify_id condition filled with flag, and preloads naming the seven string fields.
        SongBean songBean = new SongBean();
        songBean.setPage(page);
        songBean.setRow(row);
        songBean.setSort("desc");
        SongBean.KeyArrBean keyArrBean = new SongBean.KeyArrBean();
        keyArrBean.setKeyword(" classify_id = ?");
        keyArrBean.setValue(String.valueOf(flag));
        List<String> list = new ArrayList<>();
        list.add("index");
        songBean.setOrder_arr(list);
        List<SongBean.KeyArrBean> listKeys = new ArrayList<>();
        listKeys.add(keyArrBean);
        songBean.setKey_arr(listKeys);
        songBean.setPreloads(new String[]{"OneString",
                "TwoString", "ThreeString", "FourString", "FiveString", "SixString", "SevenString"});
        Gson gson = new Gson();
        String jsonBody = gson.toJson(songBean);
        Message message = new Message();
        HttpUtil.api().asyncJSONPost(getContext(), "https://tuner.example/api/list/songs", jsonBody, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = Url.ERROR_INFO;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    // Each reply replaces result, so it holds only the latest page, which the
                    // scroll check reads. A body that fails to parse posts no message.
                    result = gson.fromJson(body, SearchResult.class);
                    message.what = Url.UPDATE_SONG_LIST;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void updateListUI(){
        //  获取数据
        if (result != null) {
            if (result.getData() != null) {
                songAdapter.addList(result.getData());
            }
        }
        swipeRefreshLayout.setRefreshing(false);

    }
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the page has left its screen is dropped: no context remains.
            if (!isAdded()) return;
            switch (msg.what){
                case Url.UPDATE_SONG_LIST:
                    updateListUI();
                    break;
                case Url.ERROR_INFO:
                    updateError();
                    break;
            }
        }
    };
    private int findMax(int[] lastPositions) {
        // Starts from the first entry, so the array must hold at least one; for [4, 7, 6] it
        // returns 7.
        int max = lastPositions[0];
        for (int value : lastPositions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

}
