package ldq.musicguitartunerdome;

import com.taobao.idlefish.flutterboost.FlutterBoostPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import static org.junit.Assert.fail;

/**
 * Plays the Dart page of a Flutter container through its messenger: keeps what boost says the
 * container shows, listens on the page's event channel and calls the page's native methods.
 */
public class Dart implements MethodChannel.Result {
    public final List<Object> events = new ArrayList<>();
    /** The arguments of boost's last didShowPageContainer: {pageName, params}. */
    public Map<?, ?> shown;
    /** What the last call answered. */
    public Object answer;

    private final BinaryMessenger messenger;
    private final String methods;

    /** methods / events: the page's method and event channel names (events may be null). */
    public Dart(BinaryMessenger messenger, String methods, String events) {
        this.messenger = messenger;
        this.methods = methods;
        messenger.setDartHandler(FlutterBoostPlugin.CHANNEL, (call, result) -> {
            if ("didShowPageContainer".equals(call.method)) {
                shown = (Map<?, ?>) call.arguments;
            }
        });
        if (events != null && !messenger.dartListen(events, null, this.events::add)) {
            fail("no event channel " + events);
        }
    }

    public Dart call(String method, Object arguments) {
        messenger.dartInvoke(methods, method, arguments, this);
        return this;
    }

    /** A page's open request to boost: "openPage" {url}; answers whether a page was opened. */
    public boolean openPage(String url) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        messenger.dartInvoke(FlutterBoostPlugin.CHANNEL, "openPage", args, this);
        return (Boolean) answer;
    }

    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Override
    public void success(Object result) {
        answer = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        fail("native side failed: " + errorMessage + "\n" + errorDetails);
    }

    @Override
    public void notImplemented() {
        fail("no native handler on " + methods);
    }
}
