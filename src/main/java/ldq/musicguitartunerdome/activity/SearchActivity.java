/*
 * Song search screen with three panes: recommended songs fetched once in initData, a history list
 * read from SharedPreferences, and live results for the typed text. Each text change cancels the
 * pending delayRun and, for non-empty text, reposts it 1500 ms later, and that runnable then posts
 * a name query. Both network callbacks parse the reply into a SearchResult and send a message to
 * handler. The message's arg1 tells the two apart, 0 for the recommended list and 1 for search
 * results, so adapters are updated on the handler's thread. onDestroy drops the pending search and
 * any queued messages.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.adapter.SearchAdapter;
import ldq.musicguitartunerdome.adapter.SearchHistoryAdapter;
import ldq.musicguitartunerdome.adapter.SearchHttpAdapter;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.SearchResult;
import ldq.musicguitartunerdome.bean.SongBean;
import ldq.musicguitartunerdome.widget.AutoLineFeedLayoutManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SearchActivity extends BaseActivity {

    private RecyclerView rv_search;
    private RecyclerView rv_search_history;
    private RecyclerView rv_search_http;
    private EditText et_search;
    private ImageView iv_back;
    private TextView btn_clear;

    private SearchAdapter searchAdapter;
    /**
     * Holds the recommended songs; each SearchResult field is filled by its own callback before
     * the matching message is sent.
     */
    private SearchResult result;
    private SearchHttpAdapter searchHttpAdapter;
    private LinearLayout ll_search_history;
    private LinearLayout ll_search;
    private LinearLayout ll_history;

    /**
     * Holds the results of the typed search, read by updateSearchUI.
     */
    private SearchResult searchResult;

    /**
     * Last text seen by the watcher; getDataList reads it when the delay expires.
     */
    private String editString;

    @Override
    public void initSetting() {
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.nav_bg_color),true);
    }

    @Override
    public void initView() {
        iv_back = findViewById(R.id.iv_back);
        rv_search = findViewById(R.id.rv_search);
        rv_search_history = findViewById(R.id.rv_search_history);
        rv_search_http = findViewById(R.id.rv_search_http);
        et_search = findViewById(R.id.et_search);
        btn_clear = findViewById(R.id.btn_clear);
        ll_search_history = findViewById(R.id.ll_search_history);
        ll_search = findViewById(R.id.ll_search);
        ll_history = findViewById(R.id.ll_history);
    }

    @Override
    public void initEvent() {
        iv_back.setOnClickListener(this);
        btn_clear.setOnClickListener(this);

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (delayRun != null) {
                    //每次editText有变化的时候，则移除上次发出的延迟线程
                    handler.removeCallbacks(delayRun);
                }

                editString = editable.toString();

                // Empty text shows history and hides results without any request; since the
                // pending search was removed above, clearing the field also cancels an unsent
                // search.
                if (!"".equals(editString)) {
                    ll_search_history.setVisibility(View.GONE);
                    ll_search.setVisibility(View.VISIBLE);
                    //延迟1500ms，如果不再输入字符，则执行该线程的run方法
                    handler.postDelayed(delayRun, 1500);
                }else{
                    ll_search_history.setVisibility(View.VISIBLE);
                    ll_search.setVisibility(View.GONE);
                }

            }
        });

    }

    @Override
    public void initData() {

        result = new SearchResult();

        AutoLineFeedLayoutManager manager = new AutoLineFeedLayoutManager(this, true);
        rv_search.setLayoutManager(manager);
        searchAdapter = new SearchAdapter(this);
        rv_search.addItemDecoration(new SpaceItemDecoration(10));
        rv_search.setAdapter(searchAdapter);

        // Builds a filter of recommend = 1 with seven string preloads, which Gson serializes as
        // the request body.
        SongBean songBean = new SongBean();
        SongBean.KeyArrBean keyArrBean = new SongBean.KeyArrBean();
        keyArrBean.setKeyword(" recommend = ?");
        keyArrBean.setValue("1");
        List<SongBean.KeyArrBean> keyArrBeans = new ArrayList<>();
        keyArrBeans.add(keyArrBean);
        songBean.setKey_arr(keyArrBeans);
        songBean.setPreloads(new String[]{"OneString", "TwoString", "ThreeString", "FourString", "FiveString", "SixString", "SevenString"});

        Gson gson = new Gson();
        String json = gson.toJson(songBean);

        // arg1 stays 0, which handleMessage routes to updateListUI.
        Message message = new Message();

        HttpUtil.api().asyncJSONPost(this, "https://app.example/api/list/songs", json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // If parsing fails, the error is printed and no message is sent, so the list keeps
                // its current contents; onFailure does nothing at all.
                String json = response.body().string();
                try {
                    result = gson.fromJson(json, SearchResult.class);
                    message.what = Url.UPDATE_SONG_LIST;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


        updateHistory();

        rv_search_http.setLayoutManager(new LinearLayoutManager(this));
        searchHttpAdapter = new SearchHttpAdapter(this);
        rv_search_http.setAdapter(searchHttpAdapter);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_clear:

                // Blanks all five history slots; updateHistory then finds slot 0 empty and hides
                // the history section.
                SharedPreferences sp = getSharedPreferences("MusicGuitarTuner", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("search_history4", "");
                editor.putString("search_history3", "");
                editor.putString("search_history2", "");
                editor.putString("search_history1", "");
                editor.putString("search_history0", "");
                editor.apply();

                updateHistory();
                break;
        }

    }

    @Override
    public int getLayoutFile() {
        return R.layout.activity_search;
    }

    /**
     * Created as a field on the main thread, so handleMessage runs there; arg1 of 1 means a typed
     * search and any other value means the recommended list.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Url.UPDATE_SONG_LIST) {
                if (msg.arg1 == 1) {
                    updateSearchUI();
                } else {
                    updateListUI();
                }
            }

        }
    };

    private void updateListUI() {

        if (null != result.getData()) {
            searchAdapter.setList(result.getData());
        }
    }

    private void updateSearchUI() {

        if (null != searchResult) {
            searchHttpAdapter.setList(searchResult.getData());
        }
    }

    /**
     * 延迟线程，看是否还有下一个字符输入
     */
    private Runnable delayRun = new Runnable() {

        @Override
        public void run() {
            //在这里调用服务器的接口，获取数据
            getDataList();
        }
    };

    /**
     * Adds space pixels below each item and no other offset; initData uses 10.
     */
    class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpaceItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = space;
        }
    }

    public interface InputListener {
        public void input(String name);
    }

    /**
     * Setting the text fires the TextWatcher, so choosing a history entry starts the same delayed
     * search as typing.
     */
    private InputListener inputListener = new InputListener() {
        @Override
        public void input(String name) {
            et_search.setText(name);
        }
    };

    /**
     * Wraps the text for a name like match, turning "abc" into "%abc%", and sets arg1 to 1 so the
     * reply reaches updateSearchUI.
     */
    private void getDataList() {

        SongBean songBean = new SongBean();
        SongBean.KeyArrBean keyArrBean = new SongBean.KeyArrBean();
        keyArrBean.setKeyword("name like ?");
        keyArrBean.setValue("%" + editString.toString() + "%");
        List<SongBean.KeyArrBean> keyArrBeans = new ArrayList<>();
        keyArrBeans.add(keyArrBean);
        songBean.setKey_arr(keyArrBeans);
        songBean.setPreloads(new String[]{"OneString", "TwoString", "ThreeString", "FourString", "FiveString", "SixString", "SevenString"});

        Gson gson = new Gson();
        String json = gson.toJson(songBean);

        Message message = new Message();

        HttpUtil.api().asyncJSONPost(this, "https://app.example/api/list/songs", json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String json = response.body().string();
                try {
                    searchResult = gson.fromJson(json, SearchResult.class);
                    message.what = Url.UPDATE_SONG_LIST;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Builds a new adapter on each call and reads search_history0 up to search_history4, stopping
     * at the first empty slot. For example, with slots 0 and 1 set and slot 2 empty, it shows two
     * rows and never reads slots 3 and 4. The section is shown when slot 0 has text and hidden
     * when slot 0 is empty.
     */
    public void updateHistory() {

        rv_search_history.setLayoutManager(new LinearLayoutManager(this));
        SearchHistoryAdapter adapter = new SearchHistoryAdapter(this, inputListener);
        rv_search_history.setAdapter(adapter);

        List<String> data = new ArrayList<>();
        SharedPreferences sp = getSharedPreferences("MusicGuitarTuner", Context.MODE_PRIVATE);

        for (int i = 0; i < 5; i++) {
            String name = sp.getString("search_history" + i, "");

            if (!name.equals("")) {

                data.add(name);
                ll_history.setVisibility(View.VISIBLE);

            } else {

                if (i == 0) {
                    ll_history.setVisibility(View.GONE);
                }

                break;
            }

        }

        adapter.setList(data);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads history each time the screen comes back into view.
        updateHistory();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (delayRun != null) {
            //每次editText有变化的时候，则移除上次发出的延迟线程
            handler.removeCallbacks(delayRun);
        }
        // Also clears queued network-result messages, so none reach the views after destroy.
        handler.removeCallbacksAndMessages(null);
    }
}
