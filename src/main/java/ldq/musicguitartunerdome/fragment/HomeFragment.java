package ldq.musicguitartunerdome.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.facade.Flutter;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.AncientActivity;
import ldq.musicguitartunerdome.base.BaseFragment;

public class HomeFragment extends BaseFragment {
    private FrameLayout container;
    /**
     * Static weak reference to the latest instance, set in initView, so other code can reach it
     * without keeping the fragment alive.
     */
    public static WeakReference<HomeFragment> sRef;
    public MethodChannel channel;
    public static EventChannel.EventSink eventSinks;
    private String getName = "com.guidedow.app/native_get";
    private String postName = "com.guidedow.app/native_post";
    public EventChannel eventChannel = null;
    public View flutterView;
    public final String FLUTTER_CLASS_TUNER_URL = "mc://showClassTuner"; //调音器指令

    /**
     * The arguments are an empty bundle.
     */
    public static HomeFragment newInstance() {
        //实例化Fragment的方法
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 显示相应页面
     */
    public void replaceFragment(Fragment fragment) {
        // Replaces whatever fragment sits in R.id.container, the same view that holds the Flutter
        // view, and commits the transaction.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    @Override
    public int getLayoutFile() {
        return R.layout.fragment_home;
    }

    @Override
    public void initView() {
        container = (FrameLayout) findViewById(R.id.container);
        //Flutter界面
        sRef = new WeakReference<>(this);
        // The Flutter view is tied to this fragment's lifecycle and shown in container; the
        // BinaryMessenger casts below rely on the view that createView returns.
        flutterView = Flutter.createView(getActivity(), getLifecycle(), "gf://indexPage");
        container.addView(flutterView);
        channel = new MethodChannel((BinaryMessenger) flutterView, getName);
        channel.setMethodCallHandler(((call, result) -> {
            if (call.method.equals(FLUTTER_CLASS_TUNER_URL)) {
                // context is cast to Activity so the bottom slide transition can be set after the
                // launch.
                context.startActivity(new Intent(context, AncientActivity.class));
                ((Activity) context).overridePendingTransition(R.anim.ancient_bottom_in, R.anim.ancient_bottom_out);
            }
        }));
        eventChannel = new EventChannel((BinaryMessenger) flutterView, postName);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // A separate static field from FlutterFragment.eventSinks; the latest onListen
                // wins.
                eventSinks = events;
            }

            @Override
            public void onCancel(Object arguments) {

            }
        });
        // Sends the tuner command name to Flutter once after setup and ignores any reply.
        channel.invokeMethod(FLUTTER_CLASS_TUNER_URL, null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {

            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
