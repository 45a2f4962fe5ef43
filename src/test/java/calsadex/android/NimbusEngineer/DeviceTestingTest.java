/*
 * Exercises device testing on a site served by NimbusServer: passing and failing tasks against a
 * weight tolerance, photos and dB levels, barcodes, date columns, find-device commands, batched
 * result uploads, asset editing and attachments. Each test calls serviceRunning, which signs in,
 * drains queued alerts, starts the service on one site and waits for its device list before
 * opening the service screen. Tests then drive the UI by text or key through click, type and scan.
 * They read outcomes either from the in-memory TocEntry and Site objects or from what the server
 * recorded, through stored and storedAsset. The scanned code travels in a system property that
 * stop clears after every test.
 */
package calsadex.android.NimbusEngineer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import calsadex.android.NimbusCore.NimbusData.ServiceTask;
import calsadex.android.NimbusEngineer.Database.CollectionItem;
import calsadex.android.NimbusEngineer.Database.Site;
import calsadex.android.NimbusEngineer.Database.TocEntry;
import stubs.NimbusServer;

/** Testing devices, uploading results, assets and attachments (jobs 10 to 13) against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTestingTest extends HostedTest {
    /**
     * The service the host runs; tests also call it directly to start a service, read alerts and
     * save an attachment.
     */
    ServiceNimbus ns;
    /**
     * Set by serviceRunning and shared by the helpers and assertions for the site under test.
     */
    Site site;

    @Before
    public void start() {
        ns = host.service;
    }

    @After
    public void stop() {
        // scan sets this property before each scanner tap; clearing it keeps one test's code from
        // reaching the next.
        System.clearProperty("stubs.camera.code");
    }

    /**
     * Waits at most 5000 ms for the condition and fails the test instead of hanging if it never
     * holds.
     */
    private void until(BooleanSupplier done) {
        assertTrue("timed out", host.settleUntil(done, 5000));
    }

    /** Signed in as alice with a service running on the site (taking it over if another engineer runs it). */
    private void serviceRunning(int siteId) {
        host.signInToService("alice", "alice-pass-1");
        // The empty loop discards queued alerts, one per call, until none is left, so later
        // message checks see only this test's dialogs.
        while (ns.getNextAlert() != null)
            ;
        site = ns.getSite(siteId);
        // The final true is the argument that allows the takeover; site.Toc being set is then
        // taken as the sign that the device list has loaded.
        ns.serviceStart(null, 0, site, "token-1", null, true);
        until(() -> site.Toc != null);
        host.launch(Activity_Service.class, new Intent(host.app, Activity_Service.class).putExtra(Activity_Service.EXTRA_SITE_ID, siteId), -1);
        host.settle(300);
        // Any dialog raised as the service screen opens is cancelled so the next click reaches the
        // screen itself.
        closeDialogs();
    }

    /** The details of the device whose row in the site's service screen shows desc. */
    private Activity_Device_Details open(int siteId, String desc) {
        serviceRunning(siteId);
        click(desc);
        until(() -> host.top() instanceof Activity_Device_Details);
        return (Activity_Device_Details) host.top();
    }

    private void closeDialogs() {
        while (host.dialog() != null) {
            // Cancelling makes no dialog choice; settling lets a following dialog appear before
            // the loop checks again.
            host.dialog().cancel();
            host.settle(50);
        }
    }

    /**
     * Throws ClassCastException if the view found for the key is not an EditText.
     */
    private void type(String key, String text) {
        ((EditText) AppHost.find(host.root(), key, true)).setText(text);
    }

    private void picture() throws Exception {
        // Fails the test if no camera or gallery request was waiting; the settle lets the screen
        // take in the picture.
        assertTrue(host.answerPicture());
        host.settle(100);
    }

    private void scan(String button, String code) {
        // Set before the click so the scan started by the button returns this code; an empty code
        // acts as a cancelled scan.
        System.setProperty("stubs.camera.code", code);
        click(button);
    }

    /**
     * Keeps the last matching record, so after several uploads the newest is checked; null until
     * one arrives, which the until waits rely on.
     */
    private NimbusServer.TestResult stored(int deviceId) {
        NimbusServer.TestResult last = null;
        for (NimbusServer.TestResult r : host.server.testResults())
            if (r.deviceId() == deviceId)
                last = r;
        return last;
    }

    /**
     * Job 10: a device's tasks, the weight task refused out of tolerance and passed with an advisory within it; a second
     * weight task is checked and stored with its own weight.
     */
    @Test
    public void passesTasksWithTheWeightWithinTolerance() {
        TocEntry co2 = open(1003, "2kg CO2 extinguisher").mDevice;
        ServiceTask spare = new ServiceTask();
        spare.id = 325;
        spare.type = 3;
        spare.asset_type = "CO2";
        spare.tolerence = 10.0;
        // The extra weight task is appended after the screen opened, with its own 10% tolerance,
        // and is expected to appear as a further task for this device.
        site.Tasks = Arrays.copyOf(site.Tasks, site.Tasks.length + 1);
        site.Tasks[site.Tasks.length - 1] = spare;
        click("passButton");
        // Task 1 passes on a reason and confirmation alone, with no weight typed.
        assertEquals("Pass Task 1?", message());
        click("Passed, no advisories");
        click("Yes");
        click("Ok");
        type("weight", "4.0");
        click("passButton");
        // The message gives 20.0% for 4.0, which fits a reference of 5.0 (|4.0 - 5.0| / 5.0 =
        // 0.2); 4.6 is then 8% off and 5.2 is 4% off, both inside 10%.
        assertTrue(message(), message().startsWith("Weight is 20.0% different than the reference weight, it must be within 10.0%"));
        click("Ok");
        type("weight", "4.6");
        click("passButton");
        // An advisory reason gives the task result "A"; the reason and the typed comment are
        // gathered into the device comments checked at the end.
        click("Device obstructed");
        click("Yes");
        type("commentText", "behind the door");
        click("Ok");
        // Focus moves on to the new task's empty weight field, so it is reached through findFocus
        // rather than by key.
        EditText second = (EditText) host.root().findFocus();
        assertEquals("", second.getText().toString());
        second.setText("4.0");
        click("passButton");
        assertTrue(message(), message().startsWith("Weight is 20.0% different"));
        click("Ok");
        second.setText("5.2");
        click("passButton");
        click("Passed, no advisories");
        click("Yes");
        click("Ok");
        // After the last task the screen returns to the service list; one advisory is enough to
        // make the device "A".
        assertTrue(host.top() instanceof Activity_Service);
        assertEquals(5.2, co2.TaskResults.get(325).weight, 0);
        assertEquals("A", co2.Tested);
        assertEquals("Device obstructed\nbehind the door\n", co2.Comments);
        assertEquals("P", co2.TaskResults.get(321).result);
        assertEquals("A", co2.TaskResults.get(322).result);
        assertEquals(4.6, co2.TaskResults.get(322).weight, 0);
    }

    /**
     * The weight rules: a weight that is no number is refused for any result; a fail out of tolerance is taken and fails
     * the device. A photo taken and cleared before the result goes up as its removal.
     */
    @Test
    public void failsARequiredWeightTaskOutOfTolerance() throws Exception {
        TocEntry co2 = open(1003, "2kg CO2 extinguisher").mDevice;
        click("cameraButton");
        picture();
        // Clearing a photo taken before any result is later uploaded as remove_image with no photo
        // bytes.
        click("clearButton");
        // Task 1 is marked unable with a reason, which is stored as "U".
        click("unableButton");
        click("Area occupied");
        click("Yes");
        click("Ok");
        // A weight that does not parse is refused before the fail question is even asked.
        type("weight", "heavy");
        click("failedButton");
        assertEquals("Invalid weight", message());
        click("Ok");
        // 3.0 is 40% under the 5.0 reference, yet a fail out of tolerance is accepted.
        type("weight", "3.0");
        click("failedButton");
        assertEquals("Fail Task 2?", message());
        click("Device damaged");
        click("Yes");
        click("Ok");
        // One failed required task fails the whole device, and the comment names the failed task.
        assertEquals("F", co2.Tested);
        assertEquals("Required tasks failed: Task 2", co2.Comments);
        assertEquals("U", co2.TaskResults.get(321).result);
        assertEquals(3.0, co2.TaskResults.get(322).weight, 0);
        // UploadedVersion catching up with Version is taken as the device having nothing left to
        // upload.
        until(() -> co2.UploadedVersion == co2.Version && stored(22006) != null);
        assertEquals("F", stored(22006).fields().get("tested"));
        assertEquals("true", stored(22006).fields().get("remove_image"));
        assertNull(stored(22006).photo());
    }

    /** Job 11: the result, its tasks, dB level and photo reach the stand-in; the uploaded version and the notification catch up. */
    @Test
    public void uploadsTheResultWithItsPhoto() throws Exception {
        TocEntry sounder = open(1003, "First floor landing sounder").mDevice;
        click("cameraButton");
        picture();
        click("splButton");
        type("EditText", "82.5");
        click("OK");
        click("passButton");
        click("Passed, no advisories");
        click("Yes");
        type("commentText", "loud");
        click("Ok");
        // Waits both for the server's record and for the device's uploaded version to reach its
        // version.
        until(() -> stored(22004) != null && sounder.UploadedVersion == sounder.Version);
        NimbusServer.TestResult result = stored(22004);
        assertEquals("P", result.fields().get("tested"));
        // The device comment is the summary, while the typed comment joins the reason on the task.
        assertEquals("All tasks passed", result.fields().get("comments"));
        assertEquals(82.5, Double.parseDouble(result.fields().get("db_level")), 0.001);
        assertEquals("P", result.tasks().get(321).get("result"));
        assertEquals("Passed, no advisories\nloud", result.tasks().get(321).get("comments"));
        // The uploaded photo must equal the bytes of the file behind the device's ImageUri.
        assertArrayEquals(Files.readAllBytes(new File(Uri.parse(sounder.ImageUri).getPath()).toPath()), result.photo());
        assertEquals(0, site.pendingUploads());
        // Notification id 1 is read as the ongoing service notification, whose text reports the
        // pending count.
        Notification ongoing = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertTrue(ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(" uploads, 0 pending."));
    }

    /** Photos from the gallery, view and clear; a dB level refused, then one taken; previous and next to the ends of the list, the photo, dB row and level following the device. */
    @Test
    public void photoDbLevelAndPreviousNext() throws Exception {
        Activity_Device_Details details = open(1003, "First floor landing sounder");
        TocEntry sounder = details.mDevice;
        click("pickButton");
        picture();
        // The photo opens in an external viewer as a JPEG view intent, the last external start
        // recorded.
        click("photoButton");
        Intent view = host.externalStarts().get(host.externalStarts().size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        click("clearButton");
        assertNull(sounder.ImageUri);
        assertEquals(View.GONE, details.findViewById(R.id.photoButton).getVisibility());
        click("pickButton");
        picture();
        assertNotNull(sounder.ImageUri);
        // Two picks with a clear between them leave two entries in UploadImageUri.
        assertEquals(2, sounder.UploadImageUri.size());

        click("splButton");
        type("EditText", "loud");
        click("OK");
        // Text that is not a level is refused with a format message and leaves DBLevel at 0.
        assertEquals("Please enter a db level in the format N.N", message());
        closeDialogs();
        assertEquals(0, sounder.DBLevel, 0);
        click("splButton");
        type("EditText", "82.5");
        click("OK");
        site.getDevice(22006).DeviceType = 10;

        // The views follow the device shown: on the relay the photo button and the dB row are
        // hidden.
        click("nextButton");
        assertEquals("Fire door holder relay", details.mDevice.Entry.desc);
        assertEquals(View.GONE, details.findViewById(R.id.photoButton).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.splRow).getVisibility());
        click("nextButton");
        // Past the last device, next shows a message, and prev then returns to the sounder with
        // its views visible again.
        assertEquals("There are no more devices.", message());
        closeDialogs();
        click("prevButton");
        assertEquals(View.VISIBLE, details.findViewById(R.id.photoButton).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.splRow).getVisibility());
        // Four more steps back from the sounder reach the CO2 extinguisher at the start of the
        // list, and one more reports that.
        for (int i = 0; i < 4; i++)
            click("prevButton");
        assertEquals("2kg CO2 extinguisher", details.mDevice.Entry.desc);
        assertEquals("a level of 0 shows none", "", text(R.id.spl));
        click("prevButton");
        assertEquals("There are no previous devices.", message());
    }

    /**
     * Device and product codes from the camera scanner: a cancelled scan, a lone product code (uploaded as it is), the code of
     * another device (which shows that device); the codes a device refuses.
     */
    @Test
    public void barcodesFromTheScanner() {
        Activity_Device_Details details = open(1003, "Front door call point");
        TocEntry callPoint = details.mDevice, co2 = site.getDevice(22006);
        // The empty code is a cancelled scan, so no device code is set.
        scan("barcodeButton", "");
        assertNull(callPoint.Code);
        // A product code alone is saved and uploaded without a test result, and its button hides
        // once it is set.
        scan("productBarcodeButton", "PRD-1");
        assertEquals("PRD-1", callPoint.ProductCode);
        assertEquals(View.GONE, details.findViewById(R.id.productBarcodeButton).getVisibility());
        until(() -> stored(22001) != null);
        assertEquals("PRD-1", stored(22001).fields().get("product_code"));
        // A code that belongs to another device switches the screen to that device instead of
        // being assigned here.
        scan("barcodeButton", "EXT-0001");
        assertTrue("the code of another device shows that device", details.mDevice == co2);
        assertNull(callPoint.Code);
        click("passButton");
        click("Passed, no advisories");
        click("Yes");
        click("Ok");
        // PRD-1 is the call point's product code, so this scan selects the call point again; the
        // Task 1 fail prompt shows it is back on its first task.
        scan("productBarcodeButton", "PRD-1");
        assertTrue("the code of another device mid-task shows its first task", details.mDevice == callPoint);
        click("failedButton");
        assertEquals("Fail Task 1?", message());
        closeDialogs();
        scan("barcodeButton", "EXT-0001");
        // Back on the CO2 extinguisher, its own product code can now be set.
        scan("productBarcodeButton", "CO2-P");
        assertEquals("CO2-P", co2.ProductCode);

        // Each refusal is checked on the model by its exception message: a device code clashing
        // with another asset or with its own product code, and a product code clashing with its
        // own device code or another asset.
        refused(() -> co2.setBarCode(site, "PRD-1", ""), "This code is already used by another asset, please scan another code!");
        refused(() -> co2.setBarCode(site, "CO2-P", ""), "This code is used by the product code, please scan another code!");
        refused(() -> co2.setProductBarCode(site, "EXT-0001", ""), "This code is used by the device code, pleas scan another code!");
        refused(() -> callPoint.setProductBarCode(site, "CO2-P", ""), "This code is already used by another asset, please scan another code!");
        // Refused codes leave the earlier values in place.
        assertEquals("EXT-0001", co2.Code);
        assertEquals("PRD-1", callPoint.ProductCode);
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so the throwing setters fit in
     * lambdas.
     */
    interface Action {
        void run() throws Exception;
    }

    /**
     * Passes only if the action throws an Exception with exactly this message; if the action
     * returns normally the test fails.
     */
    private static void refused(Action action, String message) {
        try {
            action.run();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
            return;
        }
        throw new AssertionError("not refused: " + message);
    }

    /** A date column from its picker, and a lone column value upload as they are, without a result. */
    @Test
    public void dateColumnFromThePickerIsUploaded() {
        TocEntry downlight = open(1001, "Corridor downlight by lift").mDevice;
        click("detail");
        // The picker is the platform date picker, found through its android package id.
        assertNotNull("date picker", host.root().findViewById(host.app.getResources().getIdentifier("datePicker", "id", "android")));
        click("OK");
        // The expected value is today as two-digit day, two-digit month and four-digit year, slash
        // separated.
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(new Date());
        assertEquals(today, downlight.TocColumnValues.get("manufactured_date"));
        until(() -> stored(20003) != null);
        assertEquals(today, stored(20003).fields().get("manufactured_date"));
        // The absent tested field shows that the column went up on its own, not as part of a
        // result.
        assertNull(stored(20003).fields().get("tested"));
    }

    /** Find device on the firmware 9 site: progress while the panel is asked, on and off, and the error dialog. */
    @Test
    public void findsADeviceOnTheFirmware9Site() {
        Activity_Device_Details details = open(1002, "Ward 3 corridor");
        click("findButton");
        // The progress dialog title is read from the platform alertTitle view while the panel is
        // asked.
        assertEquals("Finding Device..", ((TextView) host.root().findViewById(host.app.getResources().getIdentifier("alertTitle", "id", "android"))).getText().toString());
        until(() -> host.dialog() == null);
        assertTrue(details.mDevice.findOn);
        click("findButton");
        until(() -> host.dialog() == null);
        assertFalse(details.mDevice.findOn);
        List<NimbusServer.Command> commands = host.server.commands();
        assertEquals(2, commands.size());
        // Turning find on sends command 11 and turning it off sends 12, in that order.
        assertEquals(11, commands.get(0).number());
        assertEquals(12, commands.get(1).number());
        assertEquals("LD1|1|1|3|0|D", commands.get(0).param());
        assertEquals(21003, commands.get(0).deviceId());

        // With Z as the address type the find fails, the error names the address ending in Z, and
        // find stays off.
        details.mDevice.Entry.address_type = "Z";
        click("findButton");
        // Waits for the error dialog, recognised by its details view, not for just any dialog.
        until(() -> host.dialog() != null && host.root().findViewById(R.id.errorDetails) != null);
        String error = ((TextView) host.root().findViewById(R.id.message)).getText().toString();
        assertTrue(error, error.contains("No device at 1|1|1|3|0|Z"));
        assertFalse(details.mDevice.findOn);
    }

    /** devicesTested: batches close past 500 fields, each numbered from test_0_ with its own test_count and service_id. */
    @Test
    public void uploadsInBatchesOfAbout500Fields() throws Exception {
        int port = Uri.parse(host.server.baseUrl()).getPort();
        // The server is restarted on the same port with site 1003 given 130 copies of its first
        // device, ids 22100+i and addresses 10+i, so the results cannot fit in one batch.
        host.server.stop();
        ObjectMapper json = new ObjectMapper().configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        ObjectNode data = (ObjectNode) json.readTree(new File("stubs/nimbus-server.json"));
        for (com.fasterxml.jackson.databind.JsonNode s : data.get("sites")) {
            if (s.get("id").asInt() != 1003)
                continue;
            ArrayNode toc = (ArrayNode) s.get("toc");
            for (int i = 0; i < 130; i++)
                toc.add(((ObjectNode) toc.get(0).deepCopy()).put("id", 22100 + i).put("address", 10 + i));
        }
        host.server = new NimbusServer(new ByteArrayInputStream(json.writeValueAsBytes(data)));
        host.server.start(port);
        serviceRunning(1003);
        List<TocEntry> devices = new ArrayList<>();
        synchronized (ns.Sites) {
            for (Map.Entry<Integer, CollectionItem> e : site.Toc.entrySet()) {
                ((TocEntry) e.getValue()).setTested(site, "P", "ok");
                devices.add((TocEntry) e.getValue());
            }
        }
        until(() -> site.pendingUploads() == 0);
        List<Map<String, List<String>>> batches = new ArrayList<>();
        for (NimbusServer.Call call : host.server.calls())
            if (call.path().endsWith("/service/tested")) {
                assertEquals(200, call.status());
                batches.add(call.params());
            }
        assertEquals(2, batches.size());
        int total = 0;
        for (Map<String, List<String>> batch : batches) {
            // keys starts at 1 and counts each test_N_ field, and last counts those of the final
            // test; for example 501 keys with 5 in the last test gives 496, meeting the rule
            // below.
            int count = Integer.parseInt(batch.get("test_count").get(0)), keys = 1, last = 0;
            assertEquals("d_7003", batch.get("service_id").get(0));
            for (String key : batch.keySet()) {
                if (!key.matches("test_\\d+_.*"))
                    continue;
                int index = Integer.parseInt(key.split("_")[1]);
                // Each indexed key must belong to a test below test_count that also has a device
                // id, so each batch numbers its tests from test_0_.
                assertTrue(key, index < count && batch.containsKey("test_" + index + "_device_id"));
                keys++;
                if (index == count - 1)
                    last++;
            }
            if (batch == batches.get(0))
                assertTrue("closed once past 500: " + keys, keys > 500 && keys - last <= 500);
            total += count;
        }
        // The counts over all batches must add up to the number of devices.
        assertEquals(devices.size(), total);
        Map<Integer, String> tested = new HashMap<>();
        for (NimbusServer.TestResult r : host.server.testResults())
            tested.put(r.deviceId(), r.fields().get("tested"));
        for (TocEntry device : devices) {
            assertEquals("P", tested.get(device.getID()));
            assertEquals(device.Version, device.UploadedVersion);
        }
    }

    /**
     * path returns a missing node instead of null, so an asset without desc simply does not match.
     */
    private com.fasterxml.jackson.databind.JsonNode storedAsset(String desc) {
        for (com.fasterxml.jackson.databind.JsonNode asset : host.server.siteAssets(1003))
            if (desc.equals(asset.path("desc").asText()))
                return asset;
        return null;
    }

    /** Job 12: the form's checks (typed columns kept), then an asset added with the stand-in's id, edited from its details and deleted. */
    @Test
    public void addsEditsAndDeletesAnAsset() {
        serviceRunning(1003);
        click("addButton");
        until(() -> host.top() instanceof Activity_Add_Asset);
        assertTrue(host.select("type", "CO2"));
        host.settle(100);
        // The typed weight column entered before the validation errors must survive them, as the
        // check after saving shows.
        type("detail", "5.0");
        type("desc", "ab");
        click("saveButton");
        // A two-character description is refused because it must be longer than 3.
        assertTrue(message(), message().endsWith("must be > 3 characters"));
        closeDialogs();
        type("desc", "Kitchen CO2 extinguisher");
        type("zone", "x");
        click("saveButton");
        // A zone that is not a number is refused.
        assertTrue(message(), message().endsWith("Zone number, must be a number >= 0"));
        closeDialogs();
        type("zone", "1");
        type("zoneDesc", "Ground floor");
        // EXT-0001 already belongs to the CO2 extinguisher, so the form refuses it.
        scan("barcodeButton", "EXT-0001");
        assertEquals("This code is already used by another asset, please scan another code!", message());
        closeDialogs();
        scan("barcodeButton", "EXT-0002");
        click("saveButton");
        until(() -> host.dialog() != null && message().equals("Add another asset?"));
        click("No");
        // The id is taken from the server's record, and the same id must find the device in the
        // site's table.
        int id = storedAsset("Kitchen CO2 extinguisher").path("id").asInt();
        TocEntry added = site.getDevice(id);
        assertEquals("EXT-0002", added.Code);
        assertEquals("5.0", added.TocColumnValues.get("weight"));
        closeDialogs();
        click("Kitchen CO2 extinguisher");
        until(() -> host.top() instanceof Activity_Device_Details);
        click("editButton");
        until(() -> host.top() instanceof Activity_Add_Asset);
        assertEquals("Edit Asset", ((TextView) host.top().findViewById(R.id.title)).getText().toString());
        type("desc", "Kitchen CO2 (2kg)");
        click("saveButton");
        until(() -> host.top() instanceof Activity_Device_Details);
        assertEquals("Kitchen CO2 (2kg)", site.getDevice(id).Entry.desc);
        // Editing keeps the asset's id on the server instead of adding a new asset.
        assertEquals(id, storedAsset("Kitchen CO2 (2kg)").path("id").asInt());
        click("editButton");
        until(() -> host.top() instanceof Activity_Add_Asset);
        click("deleteButton");
        click("Yes");
        until(() -> host.top() instanceof Activity_Service);
        assertNull(site.getDevice(id));
        assertNull(storedAsset("Kitchen CO2 (2kg)"));
        closeDialogs();
        click("addButton");
        until(() -> host.top() instanceof Activity_Add_Asset);
        // An intent naming a site the service does not know, delivered to the open screen, makes
        // it finish.
        host.stack.get(host.stack.size() - 1).newIntent(new Intent().putExtra(Activity_Add_Asset.EXTRA_SITE_ID, 4242).putExtra(Activity_Add_Asset.EXTRA_DEVICE_ID, 22001));
        assertTrue("a site the service doesn't know closes the screen", host.top().isFinishing());
    }

    /** Job 13: folder, filename and picture checks, then attachments from the camera and (without comments) the gallery reach the stand-in. */
    @Test
    public void uploadsAttachments() throws Exception {
        serviceRunning(1003);
        click("menuButton");
        click("Add attachment");
        until(() -> host.top() instanceof Activity_Attachment);
        Activity_Attachment screen = (Activity_Attachment) host.top();
        // The checks run in order, folder, then filename, then picture, each stopping the save
        // with its own message.
        click("saveButton");
        assertEquals("Please select the folder to add the attachment to", message());
        closeDialogs();
        assertTrue(host.select("folder", "Certificates"));
        type("filename", "");
        click("saveButton");
        assertEquals("Please enter a filename for the attachment", message());
        closeDialogs();
        type("filename", "Extinguisher certificate");
        click("saveButton");
        assertEquals("Please select the image to upload", message());
        closeDialogs();
        click("cameraButton");
        picture();
        // The photo bytes are read before saving so they can be compared with what the server
        // stored.
        byte[] photo = Files.readAllBytes(new File(Uri.parse(screen.mImageUri).getPath()).toPath());
        type("comments", "Annual service");
        click("saveButton");
        until(() -> host.top() instanceof Activity_Service);
        NimbusServer.Attachment stored = host.server.attachments().get(0);
        assertEquals("Certificates", stored.folderName());
        // .jpg is added to the typed filename.
        assertEquals("Extinguisher certificate.jpg", stored.filename());
        assertEquals("Annual service", stored.comments());
        assertArrayEquals(photo, stored.bytes());

        closeDialogs();
        click("menuButton");
        click("Add attachment");
        until(() -> host.top() instanceof Activity_Attachment);
        assertTrue(host.select("folder", "Site Photos"));
        type("filename", "ab");
        click("pickButton");
        picture();
        click("saveButton");
        // Empty comments ask for confirmation instead of blocking the upload.
        assertEquals("Are you sure you want to upload without any comments?", message());
        click("Yes");
        until(() -> host.server.attachments().size() == 2);
        assertEquals("Site Photos/ab.jpg", host.server.attachments().get(1).folderName() + "/" + host.server.attachments().get(1).filename());
        // Called directly with an empty filename, the service returns the error text instead of
        // throwing.
        assertEquals("Filename is required.", ns.saveAttachment(null, 2, site, 1, "ab", "", "file:///none.jpg"));

        ActivityController<Activity_Attachment> before = Robolectric.buildActivity(Activity_Attachment.class,
                new Intent(host.app, Activity_Attachment.class).putExtra(Activity_Attachment.EXTRA_SITE_ID, 1003)).create();
        // The cancelled camera result is delivered right after create, before start, resume and
        // visible.
        before.get().onActivityResult(1, Activity.RESULT_CANCELED, null);
        before.start().resume().visible();
        assertNull("a camera cancelled before the service connects gives no picture", before.get().mImageUri);
    }
}
