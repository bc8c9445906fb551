/*
 * Checks that the Flutter index page is shown in two places: as HomeActivity's resumed
 * FlutterFragment tab, and inside HomeFragment placed in the test-only Host activity. Each test
 * reads what the page was asked to show, either through a Dart helper built on the page's
 * messenger or from the view itself. It then sends the page's class-tuner call over the native_get
 * and native_post channels. Finally it hands its activity to opensTheClassTuner, which skips
 * started intents until AncientActivity and checks the pending bottom-slide transition on that
 * activity.
 */
package ldq.musicguitartunerdome.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.flutter.plugin.common.BinaryMessenger;
import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.Dart;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.AncientActivity;
import ldq.musicguitartunerdome.activity.HomeActivity;

import static ldq.musicguitartunerdome.Dart.args;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Flutter home page: HomeActivity's first tab and the older HomeFragment. */
public class FlutterHomeTest extends AppTest {

    @Test
    public void homeTabShowsTheIndexPageAndOpensTheClassTuner() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A one-slot array lets the lambda below store the fragment it finds, since a lambda may
        // only read effectively final locals.
        FlutterFragment[] tab = new FlutterFragment[1];
        waitUntil(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                // Only a resumed FlutterFragment is taken; waitUntil keeps polling until one is,
                // so the view is not read before the tab is live.
                if (f instanceof FlutterFragment && f.isResumed()) {
                    tab[0] = (FlutterFragment) f;
                }
            }
            return tab[0] != null;
        });
        Dart dart = new Dart(tab[0].getBoostFlutterView(), "com.guidedow.app/native_get", "com.guidedow.app/native_post");
        assertEquals("gf://indexPage", dart.shown.get("pageName"));
        // No login happens in this test, so the expected params carry uid "0" and an empty token.
        assertEquals(args("tag", "flutter", "uid", "0", "token", "", "device", "android"), dart.shown.get("params"));
        // Dart answers the page's call without a value
        tab[0].getBoostFlutterView().setDartHandler("com.guidedow.app/native_get", (call, result) -> result.success(null));

        // The call arrives as if it came from Dart; anything the page sends back on native_get is
        // answered by the handler set just above.
        dart.call("mc://showClassTuner", null);
        opensTheClassTuner(home);
    }

    @Test
    public void homeFragmentShowsTheIndexPageWhereACallerHostsIt() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        HomeFragment page = (HomeFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The page name is read from a TextView as flutterView's first child, which is how this
        // test sees the shown page.
        assertEquals("gf://indexPage", ((TextView) ((ViewGroup) page.flutterView).getChildAt(0)).getText().toString());

        BinaryMessenger messenger = (BinaryMessenger) page.flutterView;
        String[] askedDart = new String[1];
        // The assertion right after shows the handler receives the page's earlier call as soon as
        // it is set, so a call made before any handler exists is not lost.
        messenger.setDartHandler("com.guidedow.app/native_get", (call, result) -> askedDart[0] = call.method);
        assertEquals("mc://showClassTuner", askedDart[0]);

        new Dart(messenger, "com.guidedow.app/native_get", "com.guidedow.app/native_post").call("mc://showClassTuner", null);
        opensTheClassTuner(host);
    }

    private void opensTheClassTuner(Activity from) {
        Intent started;
        // Intents started by other code, such as during HomeActivity's start-up, are skipped until
        // one names AncientActivity.
        do {
            started = nextStarted();
        } while (!AncientActivity.class.getName().equals(started.getComponent().getClassName()));
        // The transition is read from the activity that started the tuner, so each test passes its
        // own host here.
        assertEquals(R.anim.ancient_bottom_in, shadowOf(from).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.ancient_bottom_out, shadowOf(from).getPendingTransitionExitAnimationResourceId());
    }

    /** A caller of HomeFragment: nothing in the app hosts it. */
    public static class Host extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // commitNow attaches HomeFragment synchronously, so findFragmentById finds it as soon
            // as setup returns.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, HomeFragment.newInstance()).commitNow();
        }
    }
}
