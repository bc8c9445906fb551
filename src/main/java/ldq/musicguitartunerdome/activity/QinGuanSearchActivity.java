/*
 * Runs a search screen for violin shops: it shows a recommended list, lets the user search by
 * name, and keeps a short search history. When the data is set up, it posts a JSON query asking
 * for recommend = 1 and shows the parsed items in rv_search. Typing switches the screen from the
 * history panel to the search-results panel. Pressing Enter posts a name query whose results go to
 * rv_search_http. Both HTTP callbacks store the parsed result in a field and send a message to
 * handler, which updates the matching adapter on the thread that owns handler, using arg1 to tell
 * the two replies apart. History is read from SharedPreferences keys "qg_search_history" plus an
 * index.
 */
package ldq.musicguitartunerdome.activity;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import ldq.musicguitartunerdome.adapter.QinGuanSearchAdapter;
import ldq.musicguitartunerdome.adapter.QinGuanSearchHistoryAdapter;
import ldq.musicguitartunerdome.adapter.QinGuanSearchHttpAdapter;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.QinGuanDetailResult;
import ldq.musicguitartunerdome.bean.SongBean;
import ldq.musicguitartunerdome.widget.AutoLineFeedLayoutManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Relies on BaseActivity to set the layout from getLayoutFile, call the init methods and send
 * clicks to onClick.
 */
public class QinGuanSearchActivity extends BaseActivity {
    private ImageView iv_back;
    private RecyclerView rv_search, rv_search_history;
    private RecyclerView rv_search_http;
    private EditText et_search;
    private QinGuanSearchAdapter searchAdapter;
    private QinGuanSearchHistoryAdapter searchHistoryAdapter;
    private QinGuanSearchHttpAdapter searchHttpAdapter;
    /**
     * Holds the recommended list; it starts as an empty object in initData and is replaced by the
     * parsed response, so updateListUI must still check getData for null.
     */
    private QinGuanDetailResult result;
    /**
     * Kept in step with et_search by afterTextChanged, and used by getDataList to build the name
     * pattern.
     */
    private String editString = "";
    private TextView btn_clear;
    private LinearLayout ll_search_history;
    private LinearLayout ll_search;
    private LinearLayout ll_history;

    /**
     * Stays null until the first search reply is parsed, which is why updateSearchUI checks it.
     */
    private QinGuanDetailResult searchResult;

    @Override
    public int getLayoutFile() {
        return R.layout.qinguan_search;
    }

    @Override
    public void initSetting() {
        StatusBarCompat.setStatusBarColor(QinGuanSearchActivity.this,
                getResources().getColor(R.color.nav_bg_color), true);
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
                // Text from any source fires this, including a tap on a history item through
                // inputListener, so the panels switch whether the user typed or picked from
                // history.
                editString = editable.toString();
                if (!"".equals(editString)) {
                    ll_search_history.setVisibility(View.GONE);
                    ll_search.setVisibility(View.VISIBLE);
                } else {
                    ll_search_history.setVisibility(View.VISIBLE);
                    ll_search.setVisibility(View.GONE);
                }
            }
        });
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // A null keyEvent is passed for IME action buttons that have no key event;
                // returning false then leaves them to the default handling.
                if (keyEvent != null && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode()) {
                    // Enter sends both a down and an up event and both are consumed, but only the
                    // down event searches, so one key press posts one request.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        getDataList();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Runs from handler; if the reply has no data array, the adapter keeps its previous list.
     */
    private void updateListUI() {
        if (result.getData() != null) {
            searchAdapter.setList(result.getData());
        }
    }

    /**
     * Runs from handler when arg1 is 1; a reply with null data is passed to setList as it is.
     */
    private void updateSearchUI() {
        if (searchResult != null) {
            searchHttpAdapter.setList(searchResult.getData());
        }
    }

    @Override
    public void initData() {
        result = new QinGuanDetailResult();

        AutoLineFeedLayoutManager layoutManager = new AutoLineFeedLayoutManager(this, true);
        rv_search.setLayoutManager(layoutManager);

        searchAdapter = new QinGuanSearchAdapter(QinGuanSearchActivity.this);
        // Adds 10 pixels below each recommended item and no space on the other sides.
        rv_search.addItemDecoration(new SpaceItemDecoration(10));
        rv_search.setAdapter(searchAdapter);

        SongBean songBean = new SongBean();
        SongBean.KeyArrBean keyArr1 = new SongBean.KeyArrBean();
        // Each KeyArrBean pairs a condition with "?" and the value for it; Gson writes the list as
        // key_arr in the request body.
        keyArr1.setKeyword(" recommend = ?");
        keyArr1.setValue("1");

        List<SongBean.KeyArrBean> list = new ArrayList<>();
        list.add(keyArr1);
        songBean.setKey_arr(list);
        Gson gson = new Gson();
        String json = gson.toJson(songBean);
        // The Message is made before the request and filled in the callback, so each request sends
        // at most one message.
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(QinGuanSearchActivity.this, "https://api.example/api/list/violin_shops", json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // HTTP callbacks do not touch views here; the result is passed to the UI only
                // through handler.
                String string = response.body().string();
                try {
                    result = gson.fromJson(string, QinGuanDetailResult.class);
                    message.what = Url.UPDATE_QINGUAN_LIST;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Called here and again in onResume, so the history is read fresh each time the screen
        // comes back.
        updateHistory();
        rv_search_http.setLayoutManager(new LinearLayoutManager(this));
        searchHttpAdapter = new QinGuanSearchHttpAdapter(this);
        rv_search_http.setAdapter(searchHttpAdapter);
    }

    /**
     * Created with no Looper argument, so it is bound to the thread that builds the activity. It
     * sends messages with arg1 == 1 to the search panel; any other value, including the default 0,
     * goes to the recommended list.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Url.UPDATE_QINGUAN_LIST:
                    if (msg.arg1 == 1) {
                        updateSearchUI();
                    } else {
                        updateListUI();
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_clear:
                // Writes empty strings instead of removing the keys; because updateHistory stops
                // at the first empty key, the list comes out empty and the header is hidden.
                SharedPreferences mySharedPreferences = getSharedPreferences("MusicGuitarTuner", MODE_PRIVATE);
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putString("qg_search_history4", "");
                editor.putString("qg_search_history3", "");
                editor.putString("qg_search_history2", "");
                editor.putString("qg_search_history1", "");
                editor.putString("qg_search_history0", "");
                editor.apply();
                updateHistory();
                break;
        }
    }

    private void getDataList() {
        SongBean songBean = new SongBean();
        SongBean.KeyArrBean keyArr1 = new SongBean.KeyArrBean();
        SongBean.KeyArrBean keyArr2 = new SongBean.KeyArrBean();
        SongBean.KeyArrBean keyArr3 = new SongBean.KeyArrBean();
        keyArr1.setKeyword("name like ?");
        // Surrounds the typed text with % signs, so typing "viol" sends "%viol%" and matches any
        // name that contains it.
        keyArr1.setValue("%" + editString.toString() + "%");
        // These two fixed conditions are sent with every search next to the name condition.
        keyArr2.setKeyword("enable = ?");
        keyArr2.setValue("1");
        keyArr3.setKeyword("status = ?");
        keyArr3.setValue("5");

        List<SongBean.KeyArrBean> list = new ArrayList<>();
        list.add(keyArr1);
        list.add(keyArr2);
        list.add(keyArr3);
        songBean.setKey_arr(list);
        Gson gson = new Gson();
        String json = gson.toJson(songBean);
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(QinGuanSearchActivity.this, "https://api.example/api/list/violin_shops", json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String string = response.body().string();
                try {
                    searchResult = gson.fromJson(string, QinGuanDetailResult.class);
                    message.what = Url.UPDATE_QINGUAN_LIST;
                    // Marks the reply as a search result so handler sends it to updateSearchUI
                    // rather than the recommended list.
                    message.arg1 = 1;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a new adapter on every call. It then reads keys 0 to 9 in order and stops at the
     * first empty one. For example, if keys 0 and 1 are set and key 2 is empty, two entries are
     * shown and ll_history is visible; if key 0 is empty, ll_history is hidden and the list is
     * empty.
     */
    public void updateHistory() {
        rv_search_history.setLayoutManager(new LinearLayoutManager(this));
        searchHistoryAdapter = new QinGuanSearchHistoryAdapter(this, inputListener);
        rv_search_history.setAdapter(searchHistoryAdapter);

        List<String> list = new ArrayList<>();
        SharedPreferences qg_search_history = getSharedPreferences("MusicGuitarTuner", MODE_PRIVATE);
        for (int i = 0; i < 10; i++) {
            String string = qg_search_history.getString("qg_search_history" + i, "");
            if (!string.equals("")) {
                list.add(string);
                ll_history.setVisibility(View.VISIBLE);
            } else {
                if (i == 0) {
                    ll_history.setVisibility(View.GONE);
                }
                break;
            }
        }
        searchHistoryAdapter.setList(list);

    }

    @Override
    protected void onResume() {
        super.onResume();
        updateHistory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes messages still queued, so a reply already posted cannot update adapters after
        // the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Lets the history adapter hand a chosen entry back to this activity.
     */
    public interface InputListener {
        void input(String string);
    }

    private InputListener inputListener = new InputListener() {
        @Override
        public void input(String string) {
            // Only fills the search box; the text watcher then shows the search panel, but no
            // request is sent until Enter is pressed.
            et_search.setText(string);
        }
    };

    class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpaceItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Sets only the bottom offset; the other sides keep whatever values the RecyclerView
            // passes in.
            outRect.bottom = space;
        }
    }

}
