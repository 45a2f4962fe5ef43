/*
 * Drives the engineer app through servicing a site under Robolectric, using the shared host from
 * HostedTest. Each test signs in, opens a site's details screen and then clicks through dialogs
 * and screens by their text or view id. Results are checked on screen and also against the stub
 * server's records: its recorded calls, which engineer holds each site, queued events and ended
 * service records. The private helpers read the recorded calls in list order, take the latest call
 * to a path, count list rows and count image spans, and each assertion is built on these.
 */
package calsadex.android.NimbusEngineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calsadex.android.NimbusCore.ServiceNimbusCore;
import calsadex.android.NimbusCore.UI.TextViewWithImages;
import calsadex.android.NimbusEngineer.Database.TocEntry;
import stubs.NimbusServer;

/** Servicing a site: start, view, end, the site details while it runs and the service screen. */
public class ServicingTest extends HostedTest {

    /** Signed in as user (the server's alerts taken as seen), the site's details on screen. */
    private void details(String user, String password, int siteId) {
        host.signInToService(user, password);
        // The loop has no body because each getNextAlert call takes one alert, and the loop stops
        // at the first null. No alert is left to open a dialog over the details screen and catch
        // the clicks that follow.
        while (host.service.getNextAlert() != null)
            ;
        // The site id goes in as an extra, and the details screen uses it to choose which of the
        // signed-in user's sites to show.
        Intent intent = new Intent(host.app, Activity_Site_Details.class).putExtra(Activity_Site_Details.EXTRA_SITE_ID, siteId);
        host.launch(Activity_Site_Details.class, intent, -1);
        // Gives the details screen time to finish starting before any test clicks on it.
        host.settle(200);
    }

    /**
     * Waits up to 5000 ms for an activity of the class to reach the top. If another activity is on
     * top, the cast throws ClassCastException. If nothing is on top, it returns null, and the test
     * fails at that point or at the first use of the result.
     */
    private <T extends Activity> T await(Class<T> cls) {
        host.settleUntil(() -> cls.isInstance(host.top()), 5000);
        return cls.cast(host.top());
    }

    private void type(String text) {
        // Writes into whichever view has focus in the top window, so the caller must first open
        // the dialog whose text box takes focus. With no focused view, setText throws
        // NullPointerException.
        TextView box = (TextView) host.root().findFocus();
        box.setText(text);
    }

    private NimbusServer.Call lastCall(String path) {
        // Overwrites the result on each match, so it returns the latest call whose path ends with
        // the suffix, or null if there was none. For example, after two starts the second start's
        // parameters are read.
        NimbusServer.Call last = null;
        for (NimbusServer.Call call : host.server.calls())
            if (call.path().endsWith(path))
                last = call;
        return last;
    }

    private List<String> paths() {
        // Each entry is the status, a space and the path with the API prefix removed, such as "200
        // /service/end". Tests compare these entries with indexOf to check the order of calls.
        List<String> paths = new ArrayList<>();
        for (NimbusServer.Call call : host.server.calls())
            paths.add(call.status() + " " + call.path().replace(NimbusServer.API_PATH, ""));
        return paths;
    }

    private int rows() {
        // Counts adapter items, not visible child views. The count is the number of devices left
        // after the current filter, whether or not they fit on screen.
        return ((ListView) host.top().findViewById(R.id.tocListView)).getAdapter().getCount();
    }

    private int imageSpans(TextView view) {
        // Counts image spans across the whole text. The cast assumes the view holds Spanned text,
        // which is the case when it shows images inline.
        return ((Spanned) view.getText()).getSpans(0, view.length(), ImageSpan.class).length;
    }

    /** Starts a service not yet in service mode from the site details, with the visit whose name starts so (null: none offered). */
    private Activity_Service startService(String visit) {
        click("serviceButton");
        // A null visit skips the picker, for sites that offer no visit list. The trailing * lets
        // click match the visit by the start of its name.
        if (visit != null) {
            click(visit + "*");
            click("Ok");
        }
        click("Service mode");
        return await(Activity_Service.class);
    }

    @Test
    public void startPicksAVisitRegistersAndShowsTheSitesDevicesThenTheDetailsWhileItRuns() {
        details("alice", "alice-pass-1", 1001);
        // Pressing Ok before any visit is chosen shows a validation message and starts nothing.
        click("serviceButton");
        click("Ok");
        assertEquals("Please select a visit", message());
        click("OK");
        click("Annual 3 hour duration test*");
        click("Ok");
        assertEquals("This visit has already been completed, are you sure you wish to start this visit?", message());
        click("No");
        assertNull(host.dialog());
        click("serviceButton");
        click("Monthly flick test*");
        click("Ok");
        assertTrue(message().startsWith("This equipment is not in Service mode."));
        click("Service mode");
        Activity_Service service = await(Activity_Service.class);

        // The start call carries the site's service id, a visit_schedule value for the chosen
        // visit and a push token. Afterwards the server lists user 101 as the engineer of site
        // 1001.
        NimbusServer.Call start = lastCall("/service/start");
        assertEquals(200, start.status());
        assertEquals("d_7001", start.params().get("id").get(0));
        assertEquals("0", start.params().get("visit_schedule").get(0));
        assertTrue(start.params().get("gcm_id").get(0).startsWith("LIVE_FCM_SENDER_ID:"));
        assertEquals(Integer.valueOf(101), host.server.serviceEngineerId(1001));

        // the el task of a 30 minute visit names the MCBs of the devices in this service
        assertEquals("30 minute flick test: switch off the test keys on the MCBs listed", text(R.id.message));
        // The task dialog lists the three devices that belong to this service.
        assertEquals(3, ((ListView) host.root().findViewById(R.id.listView)).getAdapter().getCount());
        click("Ok");
        // Gives the service screen time, after the task dialog closes, to fill its device list and
        // timer.
        host.settle(1100);
        assertEquals(5, rows());
        assertTrue(text(R.id.timer).endsWith("minutes of test remaining"));
        assertNotNull(AppHost.find(host.root(), "Asset 1"));

        // an event that auto-passes a device brings the Device Tested help
        host.server.queueEvent(1001, Map.of("panel", 0, "loop", 0, "address", 1, "address_type", "A", "event_grp", "TEST", "event_desc", "Lamp test"));
        click("refreshButton");
        host.settle(1500);
        assertNotNull(AppHost.find(host.root(), "Device Tested"));
        assertEquals(3, imageSpans((TextViewWithImages) host.root().findViewById(R.id.message)));
        assertTrue(host.server.pendingEvents(1001).isEmpty());
        click("Close");

        host.top().onBackPressed();
        host.settle(300);
        assertEquals("Resume Service", text(R.id.serviceButton));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.endButton).getVisibility());
        assertEquals(View.GONE, host.top().findViewById(R.id.viewButton).getVisibility());
        // Two of the five devices are tested by now, and 2 / 5 gives the 40% shown.
        assertEquals("40% (2 of 5)", text(R.id.testingDetails));
        assertNotNull(AppHost.find(host.root(), "Tested 2 of 5"));
        click("serviceButton");
        // Resuming opens a new service screen instead of bringing back the one that was left with
        // back.
        assertTrue(await(Activity_Service.class) != service);

        // the back end sends the site without a service id: the update goes through, the running service keeps its own
        host.server.setField(1001, 0, "service_id", null);
        List<Integer> answers = new ArrayList<>();
        // The handler gets arg1 of the details gathering's reply on the main looper. A single
        // reply of 1 shows the update went through even though the server sent a null service_id.
        host.service.gatherDetails(new Handler(Looper.getMainLooper(), m -> answers.add(m.arg1)), 0);
        assertTrue(host.settleUntil(() -> !answers.isEmpty(), 5000));
        assertEquals(List.of(1), answers);
        assertEquals("d_7001", host.service.getSite(1001).Service_Id);
    }

    @Test
    public void aServiceRunByAnotherIsTakenOverOnYesAndASiteWithoutDeviceSaysWhy() {
        // Site 1004 has neither a gateway nor a mobile visit, so service cannot start and the app
        // says why.
        details("alice", "alice-pass-1", 1004);
        click("serviceButton");
        assertTrue(message().startsWith("There is no Gateway or Mobile visit active for this equipment"));
        click("ok");

        host.launch(Activity_Site_Details.class, new Intent().putExtra(Activity_Site_Details.EXTRA_SITE_ID, 1002), -1);
        host.settle(200);
        click("serviceButton");
        // The visit already held by the other engineer is left out, so only two visits are
        // offered.
        assertEquals(2, ((ListView) host.root().findViewById(R.id.listView)).getAdapter().getCount());   // not Bob's own visit
        click("Unscheduled Visit");
        click("Ok");
        host.settle(1500);
        assertTrue(message().startsWith("Northgate Hospital - Block A is already being serviced by Bob Singh"));
        // Refusing the takeover leaves engineer 102 in charge on the server.
        click("No");
        assertEquals(Integer.valueOf(102), host.server.serviceEngineerId(1002));

        click("serviceButton");
        click("Unscheduled Visit");
        click("Ok");
        host.settle(1500);
        // Accepting the takeover resends the start with confirm set to 1. The server then moves
        // the site to engineer 101 and records the other service as ended by that takeover.
        click("Yes");
        await(Activity_Service.class);
        assertEquals("1", lastCall("/service/start").params().get("confirm").get(0));
        assertEquals(Integer.valueOf(101), host.server.serviceEngineerId(1002));
        assertEquals("taken over by 101", host.server.endedServices().get(0).endedBy());
    }

    @Test
    public void viewOnlyWarnsThenShowsTheSiteWithoutAServiceAndEndsLocally() {
        details("alice", "alice-pass-1", 1001);
        click("viewButton");
        assertTrue(message().startsWith("View equipment will not register you for notifications or allow testing"));
        click("View");
        await(Activity_Service.class);
        // A view-only session uses /service/view and never calls start. The server does not mark
        // the site active, and the timer and events button stay hidden.
        host.settle(1100);
        assertEquals(200, lastCall("/service/view").status());
        assertNull(lastCall("/service/start"));
        assertFalse(host.server.isServiceActive(1001));
        assertEquals(5, rows());
        assertEquals(View.GONE, host.top().findViewById(R.id.timer).getVisibility());
        assertEquals(View.GONE, host.top().findViewById(R.id.eventsButton).getVisibility());

        host.top().onBackPressed();
        host.settle(300);
        // With only a view running, the details screen hides the start button. Pressing end closes
        // the screens locally, with no /service/end call, and clears the site's started flag.
        assertEquals(View.GONE, host.top().findViewById(R.id.serviceButton).getVisibility());
        click("endButton");
        assertNull(host.top());
        assertNull(lastCall("/service/end"));
        assertFalse(host.service.getSite(1001).getServiceStarted());
    }

    @Test
    public void endStepsThroughTheSitesTasksRefusingAShortRequiredAnswer() {
        details("alice", "alice-pass-1", 1003);
        startService("Annual service");
        host.top().onBackPressed();
        host.settle(300);
        click("endButton");
        // A one-character answer fails the field's two-character minimum, so Next shows the
        // message instead of moving on.
        type("J");
        click("Next");
        assertEquals("This field is required, please enter at least 2 characters", message());
        click("OK");
        type("Jo Bloggs");
        click("Next");
        // The second button reads Cancel on the first step and Previous on the later steps. Going
        // back keeps the text already typed in that step.
        assertEquals("Previous", text(android.R.id.button2));
        click("Previous");
        assertEquals("Jo Bloggs", ((TextView) host.root().findFocus()).getText().toString());
        assertEquals("Cancel", text(android.R.id.button2));
        click("Next");
        click("Next");
        // On the last step the first button becomes End Visit, and stepping back turns it into
        // Next again.
        assertEquals("End Visit", text(android.R.id.button1));
        click("Previous");
        assertEquals("Next", text(android.R.id.button1));
        click("Next");
        type("Logbook left with reception");
        click("End Visit");
        host.settle(1500);

        // After the end the details screen is gone, whether or not any activity is left.
        assertTrue(host.top() == null || !(host.top() instanceof Activity_Site_Details));
        NimbusServer.ServiceRecord ended = host.server.endedServices().get(0);
        assertEquals("Logbook left with reception", ended.comments());
        // The server record keeps the chosen visit's id. Task answers are keyed by task id, and
        // each task keeps its own fields, such as comments or a P result.
        assertEquals(Integer.valueOf(9006), ended.visitId());
        assertEquals("Jo Bloggs", ended.taskResults().get(323).get("comments"));
        assertEquals("P", ended.taskResults().get(324).get("result"));
        assertFalse(host.server.isServiceActive(1003));
    }

    @Test
    public void plainEndSendsTheCommentAndTheReportChoice() {
        details("bob", "bob-pass-2", 1005);
        startService(null);
        host.top().onBackPressed();
        host.settle(300);
        click("endButton");
        // Untested devices lead to the plain end dialog, with a comment box and a choice to send a
        // report.
        assertTrue(text(R.id.message).startsWith("There are some devices which haven't been tested"));
        ((TextView) host.root().findViewById(R.id.commentText)).setText("Yard gate seized");
        click("serviceReport");
        click("Yes");
        host.settle(1500);
        NimbusServer.ServiceRecord ended = host.server.endedServices().get(0);
        assertEquals("Yard gate seized", ended.comments());
        assertTrue(ended.sendReport());
        // A site without visit tasks ends with no task results.
        assertTrue(ended.taskResults().isEmpty());
        // the push registration was dropped: the next one gets a new token
        String token = lastCall("/service/start").params().get("gcm_id").get(0);
        assertFalse(token.equals(com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult()));
    }

    @Test
    public void autoPassEndUploadsTheUntestedDevicesAsPassedThenEnds() {
        details("alice", "alice-pass-1", 1001);
        click("serviceButton");
        click("Annual 3 hour duration test*");
        click("Ok");
        // Yes accepts restarting the completed three-hour visit, and Service mode then starts it.
        click("Yes");
        click("Service mode");
        await(Activity_Service.class);
        assertEquals("3 hour duration test: fittings not failed are auto passed at the end", text(R.id.message));
        click("Ok");
        host.top().onBackPressed();
        host.settle(300);
        click("endButton");
        click("Next");
        click("Next");
        // The count in the question is the number of untested devices, here all 5, because nothing
        // was tested during this visit.
        assertEquals("Are you sure you want to auto pass 5 devices and end the servicing of this equipment?",
                ((TextView) AppHost.find(host.root(), "Are you sure*")).getText().toString());
        click("End Visit");
        host.settle(2500);

        // Each untested device is uploaded as tested "P" with the comment "Auto passed". The
        // tested upload comes before the end call, and afterwards the server no longer treats the
        // site as active.
        List<NimbusServer.TestResult> results = host.server.testResults(1001);
        assertEquals(5, results.size());
        for (NimbusServer.TestResult result : results)
            assertEquals("P Auto passed", result.fields().get("tested") + " " + result.fields().get("comments"));
        List<String> paths = paths();
        assertTrue(paths.indexOf("200 /service/tested") < paths.indexOf("200 /service/end"));
        assertFalse(host.server.isServiceActive(1001));
    }

    @Test
    public void serviceScreenFiltersSortsRefreshesAndOpensItsScreens() {
        details("alice", "alice-pass-1", 1003);
        Activity_Service service = startService("Annual service");
        assertEquals(6, rows());

        // with the keyboard up, every helper button puts its token in the filter box
        host.keyboard(true);
        host.settle(100);
        View helper = service.findViewById(R.id.filterHelper);
        assertEquals(View.VISIBLE, helper.getVisibility());
        LinearLayout helpers = (LinearLayout) ((android.view.ViewGroup) helper).getChildAt(0);
        List<String> seen = new ArrayList<>();
        // Each button replaces the filter text with its token, not adds to it. The row count after
        // each click is recorded beside the token, for example "{untested}=6" because nothing is
        // tested yet.
        for (int i = 0; i < helpers.getChildCount(); i++) {
            helpers.getChildAt(i).performClick();
            host.settle(50);
            seen.add(text(R.id.filterText) + "=" + rows());
        }
        assertEquals(List.of("{passed}=0", "{failed}=0", "{tested}=0", "{untested}=6", "{advisory}=0", "{nobarcode}=5",
                "has_image=0", "asset=1", "imported=5", "user_created=1", "mcp=1", "detector=2", "sounder=1",
                "beacon=0", "input=0", "output=1"), seen);
        ((TextView) service.findViewById(R.id.filterText)).setText("first floor");
        host.settle(50);
        assertEquals(4, rows());
        click("clearButton");
        assertEquals(6, rows());

        // sort orders: most recent tested at top or bottom (untested last either way), TOC order
        TocEntry older = host.service.getSite(1003).getDevice(22004), newer = host.service.getSite(1003).getDevice(22002);
        older.setTested(host.service.getSite(1003), "P", "ok");
        older.TestedDate = new java.util.Date(System.currentTimeMillis() - 60000);
        newer.setTested(host.service.getSite(1003), "F", "damaged");
        List<String> firsts = new ArrayList<>();
        for (String order : new String[]{"TOC Order", "Most recent tested at top", "Most recent tested at bottom"}) {
            click("menuButton");
            click("Sort order");
            click(order);
            ListView list = service.findViewById(R.id.tocListView);
            firsts.add(((TocEntry) list.getAdapter().getItem(0)).Entry.desc + "/" + ((TocEntry) list.getAdapter().getItem(1)).Entry.desc);
        }
        assertEquals(List.of("2kg CO2 extinguisher/Front door call point", "Staff kitchen/First floor landing sounder",
                "First floor landing sounder/Staff kitchen"), firsts);

        // the refresh icon spins while the call runs; the events it brings show in a popup and are receipted
        for (String type : new String[]{"D", "M"})
            host.server.queueEvent(1003, Map.of("protocol_number", 6, "loop", 9, "address_type", type, "event_grp", "FAULT", "desc", "", "panel_desc", "Panel 6"));
        ImageButton refresh = service.findViewById(R.id.refreshButton);
        // While the test holds the server object's lock, the refresh is seen as in progress and
        // its icon is still animating. After the lock is released and 1600 ms pass, the animation
        // has been cleared.
        synchronized (host.server) {
            click("refreshButton");
            host.settleUntil(() -> host.service.getCurrentAPICall() == ServiceNimbusCore.APICallType.ServiceNotifications, 1000);
            host.settle(1100);
            assertNotNull(refresh.getAnimation());
        }
        host.settle(1600);
        assertNull(refresh.getAnimation());
        // The badge shows 3, so one event besides the two queued here reaches the popup.
        assertEquals("3", text(R.id.eventsButton));
        click("eventsButton");
        assertNotNull(AppHost.find(host.root(), "FAULT Panel 1 - 00.00.00"));
        // protocol 6 names sensors (address type M) as such
        assertNotNull(AppHost.find(host.root(), "FAULT Panel 6 - 09.00.00"));
        assertNotNull(AppHost.find(host.root(), "FAULT Panel 6 - Sensor - 09.00.00"));
        click("Ok");
        // Closing the popup receipts the events. The server's queue is then empty, and the receipt
        // call lists each notification as a numbered parameter.
        assertTrue(host.server.pendingEvents(1003).isEmpty());
        assertEquals("[880003]", lastCall("/service/notifications-receipt").params().get("notification_0").toString());

        // a failed refresh shows the error icon until one succeeds
        host.setNetwork(false);
        click("refreshButton");
        host.settle(1200);
        assertEquals("refresh_errorbutton", AppHost.resourceName(shadowOf(refresh.getDrawable()).getCreatedFromResId()));
        host.setNetwork(true);
        click("refreshButton");
        host.settle(1200);
        assertEquals("refreshbutton", AppHost.resourceName(shadowOf(refresh.getDrawable()).getCreatedFromResId()));

        click("menuButton");
        click("Help");
        TextViewWithImages help = (TextViewWithImages) ((android.view.ViewGroup) host.root().findViewById(android.R.id.custom)).getChildAt(0);
        // The help dialog's text shows six inline images.
        assertEquals(6, imageSpans(help));
        click("Close");
        click("menuButton");
        click("Add attachment");
        assertTrue(await(Activity_Attachment.class) instanceof Activity_Attachment);
        host.top().onBackPressed();
        host.settle(300);
        // The add button opens the add-asset screen. The attachment screen is reached from the
        // menu, after going back from it.
        click("addButton");
        assertTrue(await(Activity_Add_Asset.class) instanceof Activity_Add_Asset);
    }
}
