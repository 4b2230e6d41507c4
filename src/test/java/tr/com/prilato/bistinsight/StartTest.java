package tr.com.prilato.bistinsight;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start (the README's way to start it): Robolectric launches the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherStartsMainActivityWithItsScreen() {
        MainActivity activity = Screens.start();
        for (String words : new String[] { "Refresh", "Account", "Contact", "Admin", "App update" }) assertNotNull(words, Screens.find(activity, words));
    }
}
