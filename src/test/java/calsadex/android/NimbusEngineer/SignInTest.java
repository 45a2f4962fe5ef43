/*
 * Tests sign-in and what follows it: developer mode, the sites list and its filter, site details,
 * alerts with an update install, and sessions kept across restarts. Each test works through the
 * shared host's UI helpers against the stub server. Checks rest on the server's recorded calls,
 * kept as status-and-path strings, and on the app's shared preferences and data files. Several
 * tests wait for a second engineer user-data fetch, made by background work after sign-in, before
 * the alerts they check appear.
 */
package calsadex.android.NimbusEngineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import calsadex.android.NimbusCore.ServiceNimbusCore;
import stubs.NimbusServer;

/** Sign in, developer mode, the sites list, site details, alerts and staying signed in. */
public class SignInTest extends HostedTest {

    private List<String> calls() {
        // Unlike the servicing helper, this keeps each path whole, API prefix included, so entries
        // read like "200 /api/v1/app/signin".
        List<String> calls = new ArrayList<>();
        for (NimbusServer.Call call : host.server.calls())
            calls.add(call.status() + " " + call.path());
        return calls;
    }

    /** Signs in and waits for both user data fetches (sign-in, then background work) and an alert. */
    private void signInAndAwaitAlert(String username, String password) {
        host.signIn(username, password);
        // Waits up to 5 s for two successful user-data fetches, then up to 3 s for a dialog. The
        // waits' results are not checked, so a timeout shows up in a later assertion.
        host.settleUntil(() -> calls().stream().filter("200 /api/v1/user-data/engineer"::equals).count() >= 2, 5000);
        host.settleUntil(() -> host.dialog() != null, 3000);
    }

    private static int timerThreads() {
        // Counts threads named with the "Timer-" prefix that java.util.Timer gives its threads.
        // The count covers the whole JVM, so it is only useful before and after a step.
        return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private List<String> siteNames() {
        ListView list = host.top().findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((calsadex.android.NimbusEngineer.Database.Site) list.getAdapter().getItem(i)).Name);
        return names;
    }

    @Test
    public void wrongPasswordShowsTheServersReasonThenTheLandingScreen() {
        host.signIn("alice", "wrong");
        // The failure dialog shows the server's reason. Its details view starts hidden, and each
        // moreInfo click toggles it.
        assertTrue(message().contains("Incorrect username or password"));
        View details = host.root().findViewById(R.id.errorDetails);
        assertEquals(View.GONE, details.getVisibility());
        host.click("moreInfo");
        assertEquals(View.VISIBLE, details.getVisibility());
        host.click("moreInfo");
        assertEquals(View.GONE, details.getVisibility());
        host.click("Ok");
        host.settle(200);
        // Dismissing the failure returns to the boot screen with its flipper on child 1. No
        // user-data fetch was made.
        assertTrue(host.top() instanceof Activity_Bootup);
        assertEquals(1, ((ViewFlipper) host.top().findViewById(R.id.viewFlipper)).getDisplayedChild());
        assertFalse(calls().contains("200 /api/v1/user-data/engineer"));
    }

    @Test
    public void signInGathersTheDetailsThenShowsTheSites() {
        host.signIn("alice", "alice-pass-1");
        assertTrue(host.top() instanceof Activity_Sites);
        assertTrue(calls().contains("200 /api/v1/app/signin"));
        assertTrue(calls().contains("200 /api/v1/user-data/engineer"));
        // A successful sign-in stores the auth key in the "Nimbus" preferences. The restart tests
        // later rely on this key.
        assertNotNull(host.app.getSharedPreferences("Nimbus", Context.MODE_PRIVATE).getString("authKey", null));
    }

    @Test
    public void developerSignInTogglesDeveloperModeAndOffersEveryServer() {
        host.signIn("developer", "DEVELOPER_PASSWORD");
        assertTrue(message().contains("Developer mode toggled"));
        host.click("Ok");
        host.settle(1000);
        // Only one dialog shows. Signing in again afterwards fetches both server lists, shows the
        // server row and offers every known server.
        assertNull("no second dialog", host.dialog());
        host.click("signinButton");
        host.settle(1000);
        assertTrue(host.top() instanceof Activity_SignIn);
        assertTrue(calls().contains("200 /dev-servers.json"));
        assertTrue(calls().contains("200 /app-servers.json"));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.serverRow).getVisibility());
        Spinner servers = host.top().findViewById(R.id.server);
        assertEquals(host.service.getServers().length, servers.getCount());
        assertTrue(servers.getCount() > 1);
    }

    @Test
    public void sitesListInServiceOrderWithNextVisitFilterAndSignedInDetails() {
        signInAndAwaitAlert("alice", "alice-pass-1");
        host.click("Ok");
        host.settle(1200);
        // Sites come in service order. The first row is due in 24 hours and the third in 40 days.
        assertEquals(List.of("Harbourside Tower - Emergency Lighting", "Northgate Hospital - Block A", "Riverside Office", "Old Mill Warehouse"), siteNames());
        assertEquals("Due in 24 hours", text(R.id.desc));
        assertEquals("Due in 40 days", ((TextView) ((ListView) host.top().findViewById(R.id.listView)).getChildAt(2).findViewById(R.id.desc)).getText().toString());
        assertEquals("Alice Turner (Local)", text(R.id.details));
        // the background work fetched the user data again
        assertEquals(2, calls().stream().filter("200 /api/v1/user-data/engineer"::equals).count());

        // The filter ignores case and matches the words separately. "harbourside" also keeps a
        // site whose name lacks that word, so fields other than the name are searched.
        host.type("filterText", "NORTHGATE block");
        host.settle(100);
        assertEquals(List.of("Northgate Hospital - Block A"), siteNames());
        host.type("filterText", "harbourside");
        host.settle(100);
        assertEquals(List.of("Harbourside Tower - Emergency Lighting", "Riverside Office"), siteNames());

        host.click("Riverside Office");
        host.settle(1200);
        assertTrue(host.top() instanceof Activity_Site_Details);
        assertTrue(text(R.id.siteDetails).contains("Riverside Office"));
    }

    @Test
    public void siteDetailsOfASiteNotInService() {
        signInAndAwaitAlert("alice", "alice-pass-1");
        host.click("Ok");
        host.click("Harbourside Tower - Emergency Lighting");
        host.settle(1200);
        assertEquals("Harbourside Tower - Emergency Lighting\nHarbourside Properties Ltd", text(R.id.siteDetails));
        assertEquals("Nimbus EM Lighting", text(R.id.panelDetails));
        assertEquals("Not in Service", text(R.id.serviceDetails));
        assertEquals("Start Service", text(R.id.serviceButton));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.viewButton).getVisibility());
        // A new intent naming a site the service does not know finishes the details screen.
        host.stack.get(host.stack.size() - 1).newIntent(new Intent().putExtra(Activity_Site_Details.EXTRA_SITE_ID, 4242));
        assertTrue("a site the service doesn't know closes the screen", host.top().isFinishing());
    }

    /**
     * Bob's two alerts show on the sites list. An update alert first means the closing sign-in screen took the other
     * with it; both show again after the next user data fetch, here a restart's.
     */
    @Test
    public void alertsShowOnTheSitesListAndAnUpdateIsDownloadedAndInstalled() {
        signInAndAwaitAlert("bob", "bob-pass-2");
        // An update alert showing first means the closing sign-in screen took the other alert with
        // it. After a restart, the next user-data fetch brings both alerts back.
        if (message().startsWith("There is an update")) {
            host.restart();
            host.await("Ok", 3000);
        }
        assertTrue(message().startsWith("Nimbus maintenance tonight"));
        assertTrue(host.top() instanceof Activity_Sites);
        // paused and resumed without a stop (a partial overlay): the screen keeps one timer thread
        int timers = timerThreads();
        // Pausing and resuming without a stop must not start another timer thread, so the count
        // stays the same.
        host.stack.get(host.stack.size() - 1).pause().resume();
        host.settle(300);
        assertEquals(timers, timerThreads());
        host.click("Ok");
        host.await("Yes", 3000);
        assertEquals("There is an update available, do you wish to update now?", message());
        host.click("Yes");
        host.settle(1500);
        assertNull(host.dialog());
        assertTrue(calls().contains("200 /downloads/nimbus-engineer-update.apk"));
        // The first outside launch installs the downloaded package. Its type marks an APK, and the
        // file it points to is not empty.
        android.content.Intent installer = host.externalStarts().get(0);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(new File(installer.getData().getPath()).length() > 0);
    }

    @Test
    public void savedKeysAndSitesSurviveARestart() throws Exception {
        host.signIn("alice", "alice-pass-1");
        host.stopApp();
        // the next user data fetch asks for the changes since the stored last update
        host.app.getSharedPreferences("Nimbus", Context.MODE_PRIVATE).edit()
                .putLong("userdata_lastupdate", ServiceNimbusCore.getDateFromJSONString("2026-12-01 08:30:00").getTime()).commit();
        // There is exactly one enc_data_ file, and read as ISO-8859-1 bytes it does not contain a
        // site name in plain text.
        File[] data = host.app.getFilesDir().listFiles((dir, name) -> name.startsWith("enc_data_"));
        assertEquals(1, data.length);
        assertFalse(new String(Files.readAllBytes(data[0].toPath()), StandardCharsets.ISO_8859_1).contains("Riverside"));

        int before = host.server.calls().size();
        host.restart();
        host.settle(1500);
        assertTrue(host.top() instanceof Activity_Sites);
        assertEquals(4, siteNames().size());
        assertEquals(List.of("2026-12-01 08:30:00"), host.server.calls().get(before).params().get("last_update"));
    }

    @Test
    public void anExpiredKeyIsRefreshedAndARefusedRefreshAsksToSignInAgain() {
        host.signIn("alice", "alice-pass-1");
        host.server.expireAuthKeys("alice");
        host.restart();
        host.settle(7000);
        List<String> calls = calls();
        // The last three calls show the order of recovery: the fetch gets 401, the key is
        // refreshed, and the fetch is retried with success. No user-data error is left afterwards.
        assertEquals(List.of("401 /api/v1/user-data/engineer", "200 /api/v1/app/refresh", "200 /api/v1/user-data/engineer"), calls.subList(calls.size() - 3, calls.size()));
        assertFalse(host.service.getUserDataUpdateError());

        host.server.expireAuthKeys("alice");
        // When the refresh is refused too, the app asks the user to sign in again. Ok then returns
        // to the boot screen's child 1.
        host.server.setRefreshAllowed("alice", false);
        host.restart();
        host.await("We have failed to authenticate you on Nimbus, please re-authenticate.", 10000);
        assertTrue(calls().contains("401 /api/v1/app/refresh"));
        assertEquals("We have failed to authenticate you on Nimbus, please re-authenticate.", message());
        host.click("Ok");
        host.settle(300);
        assertTrue(host.top() instanceof Activity_Bootup);
        assertEquals(1, ((ViewFlipper) host.top().findViewById(R.id.viewFlipper)).getDisplayedChild());
    }
}
