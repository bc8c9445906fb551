// Stands in for io.flutter.Log of the Flutter engine (not rebuilt here): the engine's log goes to android.util.Log.
package io.flutter;

public final class Log {

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
