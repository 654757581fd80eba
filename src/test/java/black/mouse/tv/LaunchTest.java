package black.mouse.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launcherIntentOpensHomeWithProtectionOn() {
        Intent launcher = Screens.launcher();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Screens.start(launcher).get();
        assertEquals("Protection on · Android TV / Google TV", Screens.text(activity.getWindow().getDecorView(), R.id.home_status));
        assertNotNull(activity.findViewById(R.id.web_content));
    }

    /** An application whose bundled assets cannot be read. */
    public static final class BrokenAssets extends Application {
        @Override public AssetManager getAssets() {
            throw new IllegalStateException("assets unreadable");
        }
    }

    @Test @Config(application = BrokenAssets.class)
    public void unreadableFiltersOfferRetry() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Screens.launcher()).setup().get();
        View retry = activity.findViewById(R.id.filter_retry);
        Screens.awaitMain(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("Filters could not load. Choose Retry.", Screens.text(retry.getRootView(), R.id.home_status));
        assertNull(activity.findViewById(R.id.web_content));
    }
}
