/*
 * Builds a bottom tab bar at run time and switches fragments inside one shared container when a
 * tab is tapped. A subclass passes parallel lists of fragments, labels, selected and normal icons,
 * plus two colours, to set. set finds the tab row, creates one icon-over-label cell per label and
 * selects tab 0. Each tap resets every cell to its normal look. select then highlights the tapped
 * cell and hides the previous fragment while adding or showing the new one.
 */
package ldq.musicguitartunerdome.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ldq.musicguitartunerdome.R;

public abstract class BaseFragmentActivity extends BaseActivity {

    /**
     * Filled in creation order, so index i in this list and in ivList always belongs to tab i.
     */
    private List<TextView> tvList = new ArrayList<>();
    private List<ImageView> ivList = new ArrayList<>();
    private List<Fragment> fragmentList = new ArrayList<>();
    private List<Integer> selectImageList = new ArrayList<>();//选中
    private List<Integer> normalImageList = new ArrayList<>();//正常
    private List<String> textList = new ArrayList<>();
    private LinearLayout ll_tab;
    /**
     * Unboxed when passed to setTextColor, so a null colour throws NullPointerException.
     */
    private Integer selectColor, normalColor;//颜色
    /**
     * Null until the first select, which is why the add branch checks it before hiding.
     */
    private Fragment currentFragment;
    private FragmentTransaction transaction;

    @Override
    public int getLayoutFile() {
        return R.layout.activity_base_fragment;
    }

    /**
     * Arrays.asList wraps each array as a fixed-size list backed by that array.
     */
    public void set(Fragment[] fragments, String[] texts, Integer[] selectImage, Integer[] normalImages,
                    Integer selectColor, Integer normalColor) {
        set(Arrays.asList(fragments), Arrays.asList(texts), Arrays.asList(selectImage), Arrays.asList(normalImages),
                selectColor, normalColor);

    }

    public void set(List<Fragment> fragmentList, List<String> textList, List<Integer> selectImageList, List<Integer> normalImageList,
                    Integer selectColor, Integer normalColor) {
        // The lookup needs the activity layout to be set already; otherwise ll_tab is null and
        // addTag fails.
        ll_tab = findViewById(R.id.ll_tab);
        this.fragmentList = fragmentList;
        this.textList = textList;
        this.selectImageList = selectImageList;
        this.normalImageList = normalImageList;
        this.selectColor = selectColor;
        this.normalColor = normalColor;
        addTag();
        // Needs at least one tab; with empty lists, ivList.get(0) throws
        // IndexOutOfBoundsException.
        select(0);
    }

    //添加标签
    private void addTag() {
        // The tab count comes from textList alone, so every other list must hold at least that
        // many entries.
        for (int i = 0; i < textList.size(); i++) {
            LinearLayout ll = new LinearLayout(this);
            // Zero width with weight 1 splits the row evenly, e.g. four tabs each take a quarter.
            ll.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setGravity(Gravity.CENTER);
            ll.addView(addImageView(i));
            ll.addView(addTextView(i));
            // The anonymous listener can only capture an effectively final copy of the loop index.
            final int finalI = i;
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing every tab first leaves only the tapped one highlighted.
                    reset();
                    select(finalI);
                }
            });
            ll_tab.addView(ll);
        }
    }

    //添加文字
    private TextView addTextView(int position) {
        TextView tv = new TextView(this);
        String text = textList.get(position);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setText(text);
        // getDimension already returns pixels, so the PX unit keeps the size from being scaled a
        // second time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.bottom_nav_text_size));
        tv.setTextColor(normalColor);
        tvList.add(tv);
        return tv;
    }

    //添加图片
    private ImageView addImageView(int position) {
        ImageView iv = new ImageView(this);
        iv.setImageResource(normalImageList.get(position));
        iv.setLayoutParams(new LinearLayout.LayoutParams((int) getDimensForR(R.dimen.dp_24),
                (int) getDimensForR(R.dimen.dp_24)));
        ivList.add(iv);
        return iv;
    }

    //重置
    private void reset() {
        for (int i = 0; i < textList.size(); i++) {
            ivList.get(i).setImageResource(normalImageList.get(i));
            tvList.get(i).setTextColor(normalColor);
        }
    }

    //选中
    public void select(int position) {
        // A transaction can be committed only once, so each selection starts a new one.
        transaction = getSupportFragmentManager().beginTransaction();
        ivList.get(position).setImageResource(selectImageList.get(position));
        tvList.get(position).setTextColor(selectColor);
        // A fragment is added on its first visit and merely hidden or shown afterwards, so each
        // instance and its state stay alive across tab switches.
        if (!fragmentList.get(position).isAdded()) {
            if (currentFragment != null)
                transaction.hide(currentFragment);
            transaction.add(R.id.fl_container, fragmentList.get(position), fragmentList.get(position).getClass().getName());
        } else {
            // Tapping the current tab hides and then shows the same fragment in one transaction,
            // so it stays visible.
            transaction.hide(currentFragment).show(fragmentList.get(position));
        }
        currentFragment = fragmentList.get(position);
        // commit schedules the transaction instead of running it at once.
        transaction.commit();
    }
}
