/*
 * Builds one QuDiaoFragment per classify id, passing the id as the int argument flag, and pages
 * them in a ViewPager under a RadioGroup of tabs. Tab and page are linked both ways. Checking a
 * tab moves the pager, and swiping to a page checks the tab with the same index. This needs the
 * group's direct children to be the buttons, in the same order as CLASSIFY_IDS.
 */
package ldq.musicguitartunerdome.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.adapter.FragmentPagerAdapters;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.fragment.QuDiaoFragment;

/**
 * 按曲目定弦: one QuDiaoFragment page per song category (argument "flag" = classify id 1..3). The
 * category buttons and the pages stay in step; the search button opens SearchActivity.
 */
public class SongListActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    //分类id, 与 rg_tab 中按钮的顺序一致
    private static final int[] CLASSIFY_IDS = {1, 2, 3};

    private TextView tv_back, tv_search;
    private RadioGroup rg_tab;
    private ViewPager viewPager;

    @Override
    public int getLayoutFile() {
        return R.layout.activity_song_list;
    }

    @Override
    public void initSetting() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.nav_bg_color), true);
    }

    @Override
    public void initView() {
        tv_back = findViewById(R.id.tv_back);
        tv_search = findViewById(R.id.tv_search);
        rg_tab = findViewById(R.id.rg_tab);
        viewPager = findViewById(R.id.viewpager);

        ArrayList<Fragment> fragmentList = new ArrayList<>();
        for (int id : CLASSIFY_IDS) {
            QuDiaoFragment fragment = new QuDiaoFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", id);
            fragment.setArguments(bundle);
            fragmentList.add(fragment);
        }
        viewPager.setAdapter(new FragmentPagerAdapters(getSupportFragmentManager(), fragmentList));
        // The limit equals the page count, so pages away from the current one are kept alive
        // instead of being destroyed and rebuilt when the user swipes back.
        viewPager.setOffscreenPageLimit(CLASSIFY_IDS.length);
        // Checks the first tab to match page 0, which the pager shows first.
        rg_tab.check(rg_tab.getChildAt(0).getId());
    }

    @Override
    public void initEvent() {
        tv_back.setOnClickListener(this);
        tv_search.setOnClickListener(this);
        rg_tab.setOnCheckedChangeListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                rg_tab.check(rg_tab.getChildAt(position).getId());
            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Turns the checked id into a child index. The index is -1 when the id is not one of the
        // group's children, and that case is ignored.
        int index = group.indexOfChild(group.findViewById(checkedId));
        // Skipping the move when the pager is already on that page breaks the loop in which
        // onPageSelected checks the tab and fires this method again. false switches pages without
        // a scroll animation.
        if (index >= 0 && viewPager.getCurrentItem() != index) {
            viewPager.setCurrentItem(index, false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_search:
                startActivity(SearchActivity.class);
                break;
        }
    }
}
