/*
 * Drives the app's overflow-menu jobs against a signed-in session, using the host set up by
 * HostedTest. Each test first opens the sites list with one user's credentials and closes the
 * alert that arrives with the user data. The helper menu() clicks the menu button and then an item
 * by its text, and returns the message of the dialog that opens. toastAfterSending() and devices()
 * build on menu() to read the outcome of a mailed log and the Bluetooth device list. The tests
 * check the mail GreenMail captures, the calls the host's server records, the About text, and how
 * the readers connect and report tags.
 */
package calsadex.android.NimbusEngineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothStatusCodes;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

/** Jobs 16 and 17: send debug log, clear cache, About and the Bluetooth readers. */
public class MenuJobsTest extends HostedTest {
    /**
     * Addresses of the two simulated readers: BLE for the low-energy one and SPP for the paired
     * serial one. List rows and toasts are compared against them.
     */
    static final String BLE = "00:1E:C0:00:00:01", SPP = "00:07:80:00:00:02";

    @Before
    public void signIn() {
        host.openSites("alice", "alice-pass-1");
        dismissAlert();
    }

    /** Closes the server's alert, shown once user data arrives. */
    void dismissAlert() {
        // Waits up to two seconds for a dialog and cancels it if one appears. If none appears the
        // method still settles, so a sign-in without the alert does not fail here.
        if (host.settleUntil(() -> host.dialog() != null, 2000))
            host.dialog().cancel();
        host.settle(100);
    }

    /** Picks a menu item and returns the message of the dialog it opens. */
    String menu(String item) {
        // Both clicks are asserted, so a missing menu button or item fails at once, with the item
        // text as the message. The 200 ms settle lets the dialog show before its message view is
        // looked up by id name.
        assertTrue(host.click("menuButton"));
        assertTrue(item, host.click(item));
        host.settle(200);
        return ((TextView) AppHost.find(host.root(), "message")).getText().toString();
    }

    /**
     * Counts toasts before sending, so the wait below ends only on a new toast and not on one left
     * over from an earlier send. If no new toast arrives within 10 seconds, whatever the latest
     * toast is gets returned, and the caller's check fails on it.
     */
    String toastAfterSending(String description) {
        int toasts = ShadowToast.shownToastCount();
        menu("Send debug log");
        ((EditText) AppHost.find(host.root(), "EditText")).setText(description);
        host.click("Send");
        host.settleUntil(() -> ShadowToast.shownToastCount() > toasts, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Builds one string per row: the row text, plus " connected" when its CheckedTextView is
     * checked. For example, a checked row "LCS RFID (BLE address)" becomes "LCS RFID (BLE address)
     * connected". Only the child views the ListView currently holds are read.
     */
    List<String> devices() {
        List<String> rows = new ArrayList<>();
        ListView list = (ListView) AppHost.find(host.root(), "devices");
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((CheckedTextView) list.getChildAt(i)).getText() + (((CheckedTextView) list.getChildAt(i)).isChecked() ? " connected" : ""));
        return rows;
    }

    @Test
    public void debugLogIsMailedWithTheDayLogs() throws Exception {
        // Starting mail first lets the app's SMTP send reach GreenMail. The first Send, with an
        // empty description, is refused with a prompt. Only after Ok and typing a description does
        // a send produce the success toast.
        GreenMail mail = host.startMail();
        menu("Send debug log");
        host.click("Send");
        assertEquals("Please describe the app error you are experiencing.", ((TextView) AppHost.find(host.root(), "message")).getText().toString());
        host.click("Ok");
        host.settle(100);
        ((EditText) AppHost.find(host.root(), "EditText")).setText("The sites list is slow");
        host.click("Send");
        assertTrue(host.settleUntil(() -> ShadowToast.shownToastCount() > 0, 10000));
        assertEquals("Email was sent successfully.", ShadowToast.getTextOfLatestToast());

        // The captured message is multipart. Part 0 is the text body with the description and the
        // user's name and id. Part 1 is the filtered logcat dump. Part 2 is a zip whose first
        // entry is a day log named yyyy_MM_dd.log.
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("Nimbus Engineer - 1.0", sent.getSubject());
        assertEquals("mobileapp@app.example", sent.getAllRecipients()[0].toString());
        assertEquals("alice.turner@example.com", sent.getFrom()[0].toString());
        Multipart parts = (Multipart) sent.getContent();
        String body = parts.getBodyPart(0).getContent().toString();
        // Carriage returns are stripped because the mail body arrives with CRLF line ends.
        assertTrue(body, body.replace("\r", "").startsWith("The engineer wrote: The sites list is slow\n\nAlice Turner(101)"));
        // the logcat dump keeps the app's tags only
        assertEquals("debug_log.txt", parts.getBodyPart(1).getFileName());
        String log = parts.getBodyPart(1).getContent().toString();
        assertTrue(log.contains("I/NimbusService: BEGIN Nimbus Service Thread"));
        assertFalse(log.contains("/LifecycleMonitor:"));
        assertEquals("logs.zip", parts.getBodyPart(2).getFileName());
        ZipInputStream zip = new ZipInputStream(parts.getBodyPart(2).getInputStream());
        ZipEntry day = zip.getNextEntry();
        assertTrue(day.getName().matches("\\d{4}_\\d\\d_\\d\\d\\.log"));
        assertTrue(new String(zip.readAllBytes()).contains(" I/NimbusService Call: EngineerUserData"));

        // With the mail server stopped, the second send cannot connect, and the error toast
        // carries the exception class and its message.
        mail.stop();
        assertTrue(toastAfterSending("Again").startsWith("There was a problem sending the email (com.sun.mail.util.MailConnectException: Couldn't connect to host"));
    }

    @Test
    public void clearCacheFetchesUserDataAgainAndAboutShowsVersionAndId() {
        // Counts user-data fetches before the dialog. This shows that No causes no new fetch,
        // while Yes raises the count.
        long fetches = host.server.calls().stream().filter(c -> c.path().endsWith("/user-data/engineer")).count();
        assertEquals("Are you sure you want to clear the cache, you will lose all your data?", menu("Clear cache"));
        host.click("No");
        host.settle(500);
        assertEquals(fetches, host.server.calls().stream().filter(c -> c.path().endsWith("/user-data/engineer")).count());
        menu("Clear cache");
        host.click("Yes");
        assertTrue(host.settleUntil(() -> host.server.calls().stream().filter(c -> c.path().endsWith("/user-data/engineer")).count() > fetches, 5000));
        // reduce((a, b) -> b) picks the last matching call. A missing last_update parameter on it
        // marks a request for all user data after the cache is cleared.
        assertNull("all user data", host.server.calls().stream().filter(c -> c.path().endsWith("/user-data/engineer"))
                .reduce((a, b) -> b).get().params().get("last_update"));
        dismissAlert();

        // String.format turns %n into the platform line separator, so the string matches the
        // two-line About text.
        assertEquals(String.format("Version: 1.0 %nApp UniqueId: 5f3a9c2e71b04d68"), menu("About"));
    }

    @Test
    public void bleReaderTagsOpenTheirDeviceAndTheBarcodeButtonTriggersIt() {
        // The first two menu attempts check the gates in order: permissions are asked for before
        // Bluetooth is found to be off. Only with permissions granted and Bluetooth enabled does
        // the menu report support and connect the advertised reader.
        host.startServicing(1001, "Monthly flick test");
        assertEquals("Please grant Bluetooth permissions, this is required for Bluetooth Low Energy which RFID uses.", menu("Bluetooth devices"));
        host.dialog().cancel();
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        assertEquals("Please enable your Bluetooth!", menu("Bluetooth devices"));
        host.dialog().cancel();

        host.bluetooth(true);
        host.reader("LCS RFID", BLE, true);
        assertEquals("Your device supports Nimbus RFID devices.", menu("Bluetooth devices"));
        assertTrue(host.settleUntil(() -> ("Connected to bluetooth device: LCS RFID [" + BLE + "]").equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(List.of("LCS RFID (" + BLE + ") connected"), devices());
        host.dialog().cancel();

        // lines may come in pieces; only "T: " lines carry a tag
        host.readerSends("OK\r\n", "T: EL", "0001 \r");
        // The tag EL0001 arrives split over three writes and completes at the \r. Device details
        // then open for device 20001, and going back leaves the tag in the filter box.
        assertTrue(host.top() instanceof Activity_Device_Details);
        assertEquals(20001, host.top().getIntent().getIntExtra(Activity_Device_Details.EXTRA_DEVICE_ID, 0));
        host.top().onBackPressed();
        host.settle(300);
        assertEquals("EL0001", ((TextView) host.top().findViewById(R.id.filterText)).getText().toString());

        // The barcode button makes the app write the trigger "r:01\r" to the reader. readerSends
        // returns what the reader had been sent, then delivers the tag reply.
        host.click("barcodeButton");
        assertEquals("r:01\r", host.readerSends("T: EL0099\n"));
        assertEquals("EL0099", ((TextView) host.top().findViewById(R.id.filterText)).getText().toString());
        assertTrue(host.top() instanceof Activity_Service);

        // a trigger the radio refuses does not hold back the next one (each write is a new value)
        byte[] sent = shadowOf(host.readerGatt).getLatestWrittenBytes();
        shadowOf(host.readerGatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        host.click("barcodeButton");
        shadowOf(host.readerGatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        host.click("barcodeButton");
        assertNotSame(sent, shadowOf(host.readerGatt).getLatestWrittenBytes());
    }

    @Test
    public void pairedSppReaderConnectsAndIsListedWithAFoundBleReader() {
        host.bluetooth(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        host.reader("AS550D-0140", SPP, false);
        host.startServicing(1001, "Monthly flick test");
        assertTrue(host.settleUntil(() -> "Connected to bluetooth device: AS550D-0140".equals(ShadowToast.getTextOfLatestToast()), 5000));
        host.reader("LCS RFID", BLE, true);
        menu("Bluetooth devices");
        // Waits for both rows; containsAll then checks them in any order.
        host.settleUntil(() -> devices().size() == 2, 3000);
        assertTrue(devices().containsAll(List.of("AS550D-0140 (" + SPP + ") connected", "LCS RFID (" + BLE + ")")));
    }
}
