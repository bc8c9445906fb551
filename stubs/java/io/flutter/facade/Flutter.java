// Stands in for io.flutter.facade.Flutter of the Flutter engine (old add-to-app API, not rebuilt here):
// createView gives a plain FlutterView showing the route, whose messenger carries channel traffic in process.
package io.flutter.facade;

import android.app.Activity;
import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;

import io.flutter.view.FlutterView;

public final class Flutter {

    /**
     * The view lives as long as the given lifecycle: when it is destroyed the view drops its
     * channel handlers, as the engine does when its view is destroyed.
     */
    public static FlutterView createView(Activity activity, Lifecycle lifecycle, String initialRoute) {
        final FlutterView view = new FlutterView(activity, initialRoute);
        lifecycle.addObserver((GenericLifecycleObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                view.destroy();
            }
        });
        return view;
    }
}
