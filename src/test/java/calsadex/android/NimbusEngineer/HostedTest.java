package calsadex.android.NimbusEngineer;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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

    /** Clicks by id name or text (it must be there), then lets the app run a little. */
    protected void click(String key) {
        assertTrue(key, host.click(key));
        host.settle(100);
    }

    /** The text of the view with that id on the screen or dialog on top. */
    protected String text(int id) {
        return ((TextView) host.root().findViewById(id)).getText().toString();
    }

    /** The message of the dialog on top: an AlertDialog's own (else its title), or the app's error_dialog one. */
    protected String message() {
        TextView message = host.root().findViewById(android.R.id.message);
        if (message == null)
            message = host.root().findViewById(R.id.message);
        if (message == null || message.getText().length() == 0)
            message = host.root().findViewById(host.app.getResources().getIdentifier("alertTitle", "id", "android"));
        return message.getText().toString();
    }
}
