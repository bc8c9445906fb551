package ldq.musicguitartunerdome.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.githang.statusbar.StatusBarCompat;
import com.taobao.idlefish.flutterboost.containers.BoostFlutterFragment;

import io.flutter.Log;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.AncientActivity;

public class FlutterFragment extends BoostFlutterFragment {
    /**
     * Static, so every instance shares it; each onListen overwrites it with the newest sink.
     */
    public static EventChannel.EventSink eventSinks;
    public MethodChannel channel;
    private String getName = "com.guidedow.app/native_get";
    private String postName = "com.guidedow.app/native_post";
    public EventChannel eventChannel = null;
    public final String FLUTTER_CLASS_TUNER_URL = "mc://showClassTuner";//调音器指令

    @Override
    public void setArguments(@Nullable Bundle args) {
        // Null arguments are replaced with a bundle holding an empty tag, so getContainerParams
        // can always read a tag.
        if (args == null) {
            args = new Bundle();
            args.putString("tag", "");
        }
        super.setArguments(args);
    }

    public void setTabTag(String tag) {
        Bundle args = new Bundle();
        args.putString("tag", tag);
        // Calls super directly and skips the null handling above, since this bundle is never null.
        super.setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStatusBar();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // The view built by FlutterBoost is nested in the container FrameLayout of the inflated
        // layout, and that layout is what the fragment returns.
        View flutterView = super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout fl = (FrameLayout) view.findViewById(R.id.container);
        fl.addView(flutterView);
        // Both channels use the Boost Flutter view as their messenger, so they can only be created
        // after super.onCreateView has built it.
        channel = new MethodChannel(this.getBoostFlutterView(), getName);
        channel.setMethodCallHandler(((call, result) -> {
            // Only the tuner command is handled: it opens AncientActivity with a bottom slide
            // animation and replies with null. Any other method name is answered as not
            // implemented.
            if (call.method.equals(FLUTTER_CLASS_TUNER_URL)) {
                startActivity(new Intent(FlutterFragment.this.getActivity(), AncientActivity.class));
                getActivity().overridePendingTransition(R.anim.ancient_bottom_in, R.anim.ancient_bottom_out);
                result.success(null);
            } else {
                result.notImplemented();
            }
        }));

        eventChannel = new EventChannel(this.getBoostFlutterView(), postName);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSinks = events;
            }

            @Override
            public void onCancel(Object arguments) {

            }
        });

        // Sends the same tuner command name to the Flutter side once the view is created; a
        // successful reply is only logged.
        channel.invokeMethod(FLUTTER_CLASS_TUNER_URL, null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                Log.i("debug", String.valueOf(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
        return view;
    }


    @Override
    public void destroyContainer() {
    }

    @Override
    public String getContainerName() {
        return "gf://indexPage";
    }

    @Override
    public void onRegisterPlugins(PluginRegistry registry) {
        GeneratedPluginRegistrant.registerWith(registry);
    }

    @Override
    public Map getContainerParams() {
        // The Flutter page gets the tab tag plus uid 0, an empty token and the device name
        // android.
        Map<String, String> params = new HashMap<>();
        String tag = getArguments().getString("tag");
        params.put("tag", tag);
        params.put("uid", "0");
        params.put("token", "");
        params.put("device", "android");
        return params;
    }

    public static FlutterFragment instance(String tag) {
        FlutterFragment fragment = new FlutterFragment();
        fragment.setTabTag(tag);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status bar color is applied on every resume as well as in onCreate.
        this.setStatusBar();
    }

    protected void setStatusBar() {
        StatusBarCompat.setStatusBarColor(this.getActivity(), this.getResources().getColor(R.color.nav_bg_color), true);
    }
}
