package black.mouse.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launcherIntentOpensHomeWithProtectionOn() {
        Intent launcher = Screens.launcher();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Screens.start(launcher).get();
        assertEquals("Protection on · Android TV / Google TV", Screens.text(activity.getWindow().getDecorView(), R.id.home_status));
        assertNotNull(activity.findViewById(R.id.web_content));
    }
}
