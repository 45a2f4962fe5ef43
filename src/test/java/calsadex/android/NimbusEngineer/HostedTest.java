package calsadex.android.NimbusEngineer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test gets the stand-in server and the app's service, and stops both afterwards. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    protected AppHost host = new AppHost();

    @Before
    public void startHost() {
        host.startServer();
        host.startService();
    }

    @After
    public void stopHost() {
        host.stop();
    }
}
