/*
 * Reads a JSON array of city names from the assets into CityBean objects and lists them in a
 * RecyclerView. As the user types, the list narrows to names that contain the search text.
 * allCities holds the full list once it is loaded; showCities is the list handed to the adapter. A
 * tap returns the name at that index in showCities, so the two lists must always describe the same
 * rows.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.adapter.SearchCityAdapter;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.bean.CityBean;

/**
 * 选择城市: lists the cities shipped in assets/cities.json, filtered by the search box. A tap
 * returns RESULT_OK with the extra "city". The caller passes its current city as "city".
 */
public class LocationActivity extends BaseActivity implements SearchCityAdapter.OnItemClickListener {

    private TextView tv_back, tv_current_city;
    private EditText et_search;
    private RecyclerView rv_city;
    private SearchCityAdapter adapter;
    /**
     * The full list from readCities; it is never filtered, so clearing the search brings back
     * every city.
     */
    private List<CityBean> allCities = new ArrayList<>();
    //当前显示的(过滤后的)城市
    private List<CityBean> showCities = new ArrayList<>();

    @Override
    public int getLayoutFile() {
        return R.layout.activity_location;
    }

    @Override
    public void initSetting() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.nav_bg_color), true);
    }

    @Override
    public void initView() {
        tv_back = findViewById(R.id.tv_back);
        tv_current_city = findViewById(R.id.tv_current_city);
        et_search = findViewById(R.id.et_search);
        rv_city = findViewById(R.id.rv_city);
    }

    @Override
    public void initEvent() {
        tv_back.setOnClickListener(this);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString().trim());
            }
        });
    }

    @Override
    public void initData() {
        String city = getIntent().getStringExtra("city");
        // A missing extra shows the label with an empty city instead of the text null.
        tv_current_city.setText("当前城市：" + (city == null ? "" : city));

        allCities = readCities();
        // Starts as a separate copy of allCities, so every city shows until the first search.
        showCities = new ArrayList<>(allCities);
        rv_city.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SearchCityAdapter(this, showCities);
        adapter.setOnItemClickListener(this);
        rv_city.setAdapter(adapter);
    }

    private List<CityBean> readCities() {
        List<CityBean> list = new ArrayList<>();
        // Try-with-resources closes the reader. On an IOException the list returned holds whatever
        // was added before it, and is empty if the file could not be opened.
        try (Reader reader = new InputStreamReader(getAssets().open("cities.json"), "UTF-8")) {
            // The TypeToken keeps the generic element type, so Gson builds a List of String from a
            // flat array of strings.
            List<String> names = new Gson().fromJson(reader, new TypeToken<List<String>>() {
            }.getType());
            for (String name : names) {
                list.add(new CityBean(name));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Rebuilds showCities from allCities on every text change and hands the new list to the
     * adapter. An empty key keeps all cities; otherwise a name is kept when it contains the key as
     * a substring, e.g. key 州 keeps every name with that character.
     */
    private void filter(String key) {
        showCities = new ArrayList<>();
        for (CityBean bean : allCities) {
            if ("".equals(key) || (bean.getCity() != null && bean.getCity().contains(key))) {
                showCities.add(bean);
            }
        }
        adapter.setList(showCities);
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes showCities, the list last given to the adapter, so the returned name is
        // the row that was tapped.
        setResult(RESULT_OK, new Intent().putExtra("city", showCities.get(position).getCity()));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }
}
