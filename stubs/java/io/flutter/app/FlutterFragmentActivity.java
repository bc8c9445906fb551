// Stands in for io.flutter.app.FlutterFragmentActivity of the Flutter engine (v1 embedding, not rebuilt here):
// a support FragmentActivity; the subclass places the Flutter view itself (io.flutter.facade.Flutter.createView).
package io.flutter.app;

import android.support.v4.app.FragmentActivity;

public class FlutterFragmentActivity extends FragmentActivity {
}
