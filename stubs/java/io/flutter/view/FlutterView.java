// Stands in for io.flutter.view.FlutterView of the Flutter engine (not rebuilt here). There is no Dart VM: the
// view shows the name of its route (or container) as plain text and is the messenger of its page, delivering
// MethodChannel and EventChannel traffic in process, so a caller (a test) can play the Dart side.
package io.flutter.view;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class FlutterView extends FrameLayout implements BinaryMessenger, PluginRegistry {
    private static final String TAG = "FlutterView";

    private final Map<String, MethodChannel.MethodCallHandler> javaHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    // Java's calls that wait for a Dart handler on their channel
    private final Map<String, List<PendingCall>> pending = new HashMap<>();

    public FlutterView(Context context, String route) {
        super(context);
        TextView text = new TextView(context);
        text.setText(route);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            javaHandlers.remove(channel);
        } else {
            javaHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.MethodCallHandler dart = dartHandlers.get(channel);
        if (dart == null) {
            List<PendingCall> calls = pending.get(channel);
            if (calls == null) {
                calls = new ArrayList<>();
                pending.put(channel, calls);
            }
            calls.add(new PendingCall(call, callback));
        } else {
            // The Dart handler runs at once on the calling thread, so the callback may be answered
            // before invokeMethod returns. The engine posts the call and delivers the reply later.
            dart.onMethodCall(call, callback != null ? callback : IGNORED);
        }
    }

    @Override
    public void dartInvoke(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = javaHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            // the engine answers a failing handler with an error reply
            Log.e(TAG, "Failed to handle method call " + method + " on " + channel, e);
            result.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    @Override
    public boolean dartListen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        // A second listen goes straight to onListen with no onCancel in between, whereas the
        // engine's EventChannel cancels the active stream first.
        handler.onListen(arguments, events);
        return true;
    }

    @Override
    public void dartCancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        // onCancel runs even when nothing is listening, whereas the engine answers such a cancel
        // with an error and does not call the handler.
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    @Override
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
            return;
        }
        dartHandlers.put(channel, handler);
        List<PendingCall> calls = pending.remove(channel);
        if (calls != null) {
            for (PendingCall c : calls) {
                handler.onMethodCall(c.call, c.callback != null ? c.callback : IGNORED);
            }
        }
    }

    /** The page is gone: every handler and waiting call is dropped. */
    public void destroy() {
        javaHandlers.clear();
        streamHandlers.clear();
        dartHandlers.clear();
        pending.clear();
    }

    private static final class PendingCall {
        final MethodCall call;
        final MethodChannel.Result callback;

        PendingCall(MethodCall call, MethodChannel.Result callback) {
            this.call = call;
            this.callback = callback;
        }
    }

    // the answer to a call whose Java caller gave no callback
    private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    };
}
