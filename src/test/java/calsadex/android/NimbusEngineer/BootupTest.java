/*
 * Drives the bootup screen from splash through landing and two permission prompts to the sign-in
 * screen, and checks that refusing a permission leaves the user on bootup with an alert. The first
 * test uses one hosted activity in order: the flipper shows child 0 shortly after launch and child
 * 1 after further settling, then sign-in taps and permission answers alternate until the third tap
 * opens sign-in. A second bootup, started for sign-out, checks that a tap made right after
 * creation still requests the sign-in activity for a result.
 */
package calsadex.android.NimbusEngineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BootupTest extends HostedTest {

    @Test
    public void splashThenLandingThenSignInScreenOncePermissionsAreGranted() {
        Activity_Bootup bootup = host.launch(Activity_Bootup.class, new Intent(Intent.ACTION_MAIN), -1);
        host.settle(200);
        ViewFlipper flipper = bootup.findViewById(R.id.viewFlipper);
        assertEquals("splash", 0, flipper.getDisplayedChild());
        host.settle(1500);
        assertEquals("landing", 1, flipper.getDisplayedChild());

        // The first tap is expected to raise the phone state request and the second the location
        // one, so each tap is paired with one answer before the next.
        assertTrue(host.click("signinButton"));
        assertTrue("phone state asked", host.answerPermission(true));
        host.click("signinButton");
        assertTrue("location asked", host.answerPermission(true));
        host.click("signinButton");
        host.settle(300);

        assertTrue(host.top() instanceof Activity_SignIn);
        assertNotNull(host.top().findViewById(R.id.username));
        assertTrue(host.top().findViewById(R.id.password) instanceof EditText);
        assertNotNull(host.top().findViewById(R.id.server));

        // Built with Robolectric instead of through host, so the activity is only created and no
        // time is settled before the click.
        Activity_Bootup signedOut = Robolectric.buildActivity(Activity_Bootup.class, new Intent().putExtra(Activity_Bootup.EXTRA_SIGNOUT, true)).create().get();
        assertTrue("a tap before the service connects", signedOut.findViewById(R.id.signinButton).performClick());
        assertEquals(Activity_SignIn.class.getName(), shadowOf(signedOut).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void deniedPermissionShowsTheAppsAlert() {
        host.launch(Activity_Bootup.class, new Intent(Intent.ACTION_MAIN), -1);
        // Settling 1500 ms reaches the landing screen, as the first test shows.
        host.settle(1500);
        host.click("signinButton");
        assertTrue(host.answerPermission(false));
        host.settle(100);
        assertNotNull(host.dialog());
        assertNotNull(AppHost.find(host.root(), "READ_PHONE_STATE permission is required to authenticate the app with Nimbus, please login again and grant permission."));
        assertTrue(host.top() instanceof Activity_Bootup);
    }
}
