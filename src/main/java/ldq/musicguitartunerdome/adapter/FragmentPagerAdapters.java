/*
 * Serves a fixed list of fragments to a ViewPager by position; the page count is the list size, so
 * the list must not be null.
 */
package ldq.musicguitartunerdome.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 首页 ViewPager 的页面
 */
public class FragmentPagerAdapters extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;

    public FragmentPagerAdapters(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance; FragmentPagerAdapter calls this only for a page it has not
        // yet added.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
