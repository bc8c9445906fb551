/*
 * Checks the tune tab of HomeActivity, opened by tapping rb_btn2, for its header picture, share
 * button and help button. The header is matched by comparing its centre pixel with the centre
 * pixels of every type-1 carousel image fetched from the backend. Each button's intent is taken
 * with nextScreen. The help intent is then used to build RuleActivity, whose title and WebView URL
 * are checked.
 */
package ldq.musicguitartunerdome.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.FlutterShareActivity;
import ldq.musicguitartunerdome.activity.HomeActivity;
import ldq.musicguitartunerdome.activity.RuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 调音 tab's header picture, share and help. */
public class TuneUpFragmentTest extends AppTest {

    @Test
    public void tuneTabHeaderShareAndHelp() throws IOException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.rb_btn2).performClick();

        // the header shows one of the carousel pictures of type 1
        ImageView header = home.findViewById(R.id.iv_top_bg);
        // The picture loads asynchronously, so the test polls until a drawable is set.
        waitUntil(() -> header.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) header.getDrawable()).getBitmap();
        Set<Integer> headers = new HashSet<>();
        // Fetches the carousels filtered on type 1; each entry under data carries an image URL
        // that is downloaded below.
        String list = post("api/list/carousels", "{\"key_arr\":[{\"keyword\":\"type = ?\",\"value\":\"1\"}]}", null);
        for (JsonElement carousel : new JsonParser().parse(list).getAsJsonObject().getAsJsonArray("data")) {
            BufferedImage picture = ImageIO.read(new URL(carousel.getAsJsonObject().get("image").getAsString()));
            // OR-ing in 0xff000000 forces the alpha byte to ff, so the value from an opaque image
            // compares equal to Bitmap.getPixel's ARGB int.
            headers.add(picture.getRGB(picture.getWidth() / 2, picture.getHeight() / 2) | 0xff000000);
        }
        // Only centre pixels are compared, and the header passes if it matches any one of the
        // carousel images.
        assertTrue(headers.contains(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));

        home.findViewById(R.id.iv_share).performClick();
        Intent share = nextScreen();
        assertEquals(FlutterShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(2, share.getIntExtra("sid", 0));
        // mid defaults to -1 here, so a missing extra fails rather than passing as 0.
        assertEquals(0, share.getIntExtra("mid", -1));

        home.findViewById(R.id.iv_help).performClick();
        Intent help = nextScreen();
        assertEquals(3, help.getIntExtra("flag", 0));
        // The captured help intent builds RuleActivity, so flag 3 is what decides the title and
        // the page loaded.
        RuleActivity rule = Robolectric.buildActivity(RuleActivity.class, help).setup().get();
        assertEquals("调音教程", ((TextView) rule.findViewById(R.id.tv_title)).getText().toString());
        // The expected URL carries id=3, the same value as the flag that the help button sends.
        assertEquals("https://app.example/static/views/?id=3&type=1", shadowOf((WebView) rule.findViewById(R.id.rtv_rlue)).getLastLoadedUrl());
    }

    /** The next screen started, past the permission dialogs that HomeActivity opens at start. */
    private Intent nextScreen() {
        Intent next;
        do {
            next = nextStarted();
        } while (next.getComponent() == null);
        return next;
    }
}
