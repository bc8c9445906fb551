/*
 * Base for the app's screens. onCreate reports app start to the push agent, then calls init, which
 * sets the subclass layout and caches the launching Intent. It then calls the abstract hooks
 * initSetting, initView, initEvent and initData in that order. The class also offers one reusable
 * centered toast, soft-keyboard helpers, resource lookups and status-bar styling through
 * ImmersionBar. An optional right-swipe-to-close gesture is fed from dispatchTouchEvent. onResume
 * and onPause report to the analytics agent, and onDestroy releases the immersion bar.
 */
package ldq.musicguitartunerdome.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.gyf.barlibrary.ImmersionBar;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener,
                                        GestureDetector.OnGestureListener,View.OnTouchListener{
    /**
     * Set in init from getIntent, so it stays null until onCreate has run.
     */
    public Intent intent;
    public ImmersionBar immersionBar;

    /**
     * One Toast is kept, so a new message replaces the shown text instead of queuing another
     * toast.
     */
    private Toast toast = null;

    //实现左滑关闭
    private GestureDetector mGesture;
    //触发最小距离设置
    private final int MIN_DISTANCE = 30;
    /**
     * A closing fling must move more than MIN_DISTANCE pixels to the right with less than
     * MIDDLE_DISTANCE pixels of vertical drift. A MIN_VELOCITY of 0 accepts any nonzero horizontal
     * speed.
     */
    private final int MIDDLE_DISTANCE = 150;
    private final int MIN_VELOCITY = 0;

    /**
     * Defaults to false, and while it is false every touch path skips the detector, so mGesture
     * may stay null.
     */
    private Boolean isUseLeftSlideExit = false;

    protected void init() {
        setContentView(getLayoutFile());

        if (isUseLeftSlideExit) {
            mGesture = new GestureDetector(this, this);
        }

        showLog("class");

        intent = getIntent();
    }

    @LayoutRes
    public abstract int getLayoutFile();//配置布局文件

    public abstract void initSetting();//设置

    public abstract void initView();//初始化view

    public abstract void initEvent();//初始化事件

    public abstract void initData();//初始化数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
        // init must come first because it calls setContentView, which lets initView and the later
        // hooks find their views.
        init();
        initSetting();
        initView();
        initEvent();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bar is set only once initImmersionBar has run, hence the null check.
        if (immersionBar != null){
            immersionBar.destroy();
    }
    }

    public void startActivity(Class<?> clazz) {
        startActivity(new Intent(this, clazz));
    }

    public void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        // Gravity is set again on every call, so the reused toast stays centered.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showLog(String text) {
        Log.d("ClassName:" + this.getClass().getName(), text);
    }

    /*********
     * 加强之沉浸式状态栏
     ***********/
    public void initImmersionBar(){
        // Builds the bar once per activity. Later calls reuse it, and initImmersionBarForTopBar
        // styles it further and calls init again.
        if (immersionBar == null) {
            immersionBar = ImmersionBar.with(this);
            immersionBar
                    .navigationBarWithKitkatEnable(false)
                    .init();
        }
    }

    protected void initImmersionBarForTopBar(View topbar){
        initImmersionBarForTopBar(topbar,true);
    }
    protected void initImmersionBarForTopBar(View topbar,boolean isDarkFont){
        initImmersionBar();

        //黑色字体
        float darkAlpah = 0f;
        // A dark font is paired with 0.2 as the second argument, a light font with 0.
        if (isDarkFont) darkAlpah = 0.2f;
        immersionBar.titleBar(topbar).statusBarDarkFont(isDarkFont, darkAlpah).init();
    }

    public void initImmersionBarColor(@ColorInt int Color) {
        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(Color);
        }
    }

    /**
     * 隐藏键盘
     */
    public void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(this.getWindow().peekDecorView().getWindowToken(), 0);
        }
    }

    /**
     * 显示键盘
     */
    public void showSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    @NonNull
    public String getStringForR(@StringRes int resId, Object... formatArgs) throws Resources.NotFoundException{
        return getResources().getString(resId,formatArgs);
    }

    @NonNull
    public float getDimensForR(@DimenRes int resId) throws Resources.NotFoundException{
        return getResources().getDimension(resId);
    }

    @NonNull
    public int getColorForR(@ColorRes int resId) throws Resources.NotFoundException{
        return getResources().getColor(resId);
    }

    public Context getContext(){
        return this;
    }

    //打开或者关闭左滑关闭页面的功能
    //true使用  false不使用(默认)
    public void setIsLeftSlideExit(Boolean isUseLeftSlideExit) {
        // Builds a fresh detector on every call, even when the feature is turned off; it is then
        // simply never consulted.
        this.isUseLeftSlideExit = isUseLeftSlideExit;
        mGesture = new GestureDetector(this, this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // 向右滑动且满足滑动条件时关闭页面
        if (isUseLeftSlideExit) {
            // Example: a start x of 100, an end x of 140 and a y change of 20 pass every check and
            // close the screen. An end x of 125 fails the 30-pixel distance check.
            if (((e2.getX() - e1.getX()) > MIN_DISTANCE) && Math.abs(velocityX) > MIN_VELOCITY && Math.abs(e2.getY() - e1.getY()) < MIDDLE_DISTANCE) {
                finish();
            } else if (((e1.getX() - e2.getX()) > MIDDLE_DISTANCE) && Math.abs(velocityX) > MIN_VELOCITY) {
                Math.abs(e2.getY() - e1.getY());
            }
        }

        // Returning false leaves the fling unconsumed, so normal touch handling goes on.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isUseLeftSlideExit) {
            return mGesture.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch reaches the detector before normal dispatch, so the swipe works even over
        // child views that consume touches. The detector's result is ignored.
        if (isUseLeftSlideExit)
            mGesture.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
