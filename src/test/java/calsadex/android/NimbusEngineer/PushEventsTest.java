/*
 * Checks how the app's service handles pushed back-end events, and the notifications and alarms
 * tied to servicing a site. Each test signs in through the sites screen. event() asks the host's
 * server to queue an event on a site and builds the RemoteMessage that carries it. That message is
 * handed either to the messaging service through host.deliver or straight to
 * host.service.onMessageReceived. Results are read from the site's TocEntry devices, the
 * NotificationManager shadow, the receipts the server records and the AlarmManager shadow.
 * Time-dependent rules are driven through the offset of Joda's DateTimeUtils clock.
 */
package calsadex.android.NimbusEngineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import calsadex.android.NimbusCore.ServiceNimbusCore;
import calsadex.android.NimbusEngineer.Database.Site;
import calsadex.android.NimbusEngineer.Database.TocEntry;

/** Jobs 14 and 15: push events, the token, the ongoing notification, the EM-lighting reminder, connectivity. */
public class PushEventsTest extends HostedTest {
    /**
     * Set in signIn from the app context.
     */
    NotificationManager notifications;
    /**
     * The alarm shadow lets tests peek at the next scheduled alarm without waiting for it to go
     * off.
     */
    ShadowAlarmManager alarms;

    @Before
    public void signIn() {
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        host.openSites("alice", "alice-pass-1");
    }

    /** The back end raises an event on a site (fields as key, value pairs) and pushes it. */
    RemoteMessage event(int siteId, String... fields) {
        // Fields come as alternating key and value arguments. An odd count would make the last key
        // read past the array and throw.
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2)
            map.put(fields[i], fields[i + 1]);
        // The server's push data, which includes the event_id the tests read back, is overlaid
        // with the fields. A field given here therefore wins over the server's value for the same
        // key.
        Map<String, String> data = host.server.pushMessageData(host.server.queueEvent(siteId, map));
        data.putAll(map);
        return new RemoteMessage("LIVE_FCM_SENDER_ID", data);
    }

    String notificationText(int notificationId) {
        Notification shown = shadowOf(notifications).getNotification(notificationId);
        // Returns null when no notification with that id is shown, so tests can assert its
        // absence.
        return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Counts the receipt calls the app posts for events it handles. An unchanged count shows that
     * a message was ignored.
     */
    long receipts() {
        return host.server.calls().stream().filter(c -> c.path().endsWith("/service/notifications-receipt")).count();
    }

    @Test
    public void pushedEventsPassAndFailDevicesWithNotificationAndReceipt() {
        host.startServicing(1001, "Monthly flick test");
        // Devices 20001 and 20003 are the ones that events at addresses 1 and 3 change below.
        TocEntry lamp = host.service.getSite(1001).getDevice(20001), downlight = host.service.getSite(1001).getDevice(20003);

        // Firebase starts ServiceMessaging for the message: it arrives before the bind completes
        RemoteMessage pass = event(1001, "address", "1", "address_type", "A", "event_grp", "TEST", "event_desc", "Lamp lit");
        host.deliver(messaging -> messaging.onMessageReceived(pass));
        host.settleUntil(() -> host.server.pendingEvents(1001).isEmpty(), 5000);
        // A TEST event passes the matched device with the comment "Auto Passed". It also shows a
        // notification whose id is the event id and whose text is the event group.
        assertEquals("P", lamp.Tested);
        assertEquals("Auto Passed", lamp.Comments);
        assertEquals("TEST", notificationText(Integer.parseInt(pass.getData().get("event_id"))));
        // The ongoing notification (id 1) then counts the upload of the new result.
        assertTrue(host.settleUntil(() -> notificationText(1).startsWith("1 uploads, 0 pending"), 5000));

        host.deliver(messaging -> messaging.onMessageReceived(event(1001, "address", "3", "address_type", "A", "event_grp", "FAULT", "event_desc", "Lamp failed")));
        host.settleUntil(() -> host.server.pendingEvents(1001).isEmpty(), 5000);
        // A FAULT event fails the device and keeps the event description as its comment.
        assertEquals("F", downlight.Tested);
        assertEquals("Lamp failed", downlight.Comments);

        // any other message is only logged
        long before = receipts();
        int shown = notifications.getActiveNotifications().length;
        host.deliver(messaging -> messaging.onMessageReceived(event(1001, "type", "PING", "address", "4", "address_type", "A")));
        host.settle(500);
        assertEquals(before, receipts());
        assertEquals(shown, notifications.getActiveNotifications().length);
        // Device 20004 sits at address 4, so a PING there would have tested it had it been treated
        // as an event.
        assertNull(host.service.getSite(1001).getDevice(20004).Tested);

        host.deliver(messaging -> messaging.onNewToken("token-renewed-1"));
        // The renewed token reaches the server for the signed-in user, and is read back by user id
        // 101.
        assertTrue(host.settleUntil(() -> "token-renewed-1".equals(host.server.gcmToken(101)), 5000));
    }

    @Test
    public void eventMatchingSettingsAndHoldOff() {
        // Device 20004 starts with a stored pass but no test date, which the last check below
        // relies on.
        host.server.setField(1001, 20004, "tested", "P");
        host.startServicing(1001, "Monthly flick test");
        Site site = host.service.getSite(1001);
        TocEntry lamp = site.getDevice(20001), downlight = site.getDevice(20003);

        // matched on panel, loop, address, address type (and sub-address); others are kept as site events
        host.service.onMessageReceived(event(1001, "address", "1", "address_type", "D", "event_grp", "TEST"));
        host.service.onMessageReceived(event(1001, "address", "1", "sub_address", "2", "address_type", "A", "event_grp", "TEST"));
        assertEquals(2, site.Events.size());
        assertNull("unmatched", lamp.Tested);
        // the domain counts for the protocols that carry one
        host.service.onMessageReceived(event(1001, "address", "1", "address_type", "A", "protocol_number", "9", "domain", "3", "event_grp", "TEST"));
        assertNull("other domain", lamp.Tested);

        // faults only when auto fail is enabled; no notification with the setting off
        host.service.mDisableAutoFail = true;
        host.service.onMessageReceived(event(1001, "address", "1", "address_type", "A", "event_grp", "FAULT", "event_desc", "Lamp failed"));
        assertNull("auto fail disabled", lamp.Tested);
        // The notification setting is checked only by the absence of the per-event notification,
        // whose id is the event id.
        host.service.mNotifications = false;
        RemoteMessage pass = event(1001, "address", "1", "address_type", "A", "event_grp", "TEST");
        host.service.onMessageReceived(pass);
        assertNull("notification setting off", notificationText(Integer.parseInt(pass.getData().get("event_id"))));

        // with auto fail enabled, an engineer's result holds for the hold-off minutes (5 here) against faults and passes
        host.service.mDisableAutoFail = false;
        downlight.setTested(site, "P", "Checked by hand");
        // Worked hold-off with 5 minutes: a fault 5 minutes 30 seconds after the hand result
        // leaves the pass, while one at 6 minutes 30 seconds fails the device. The offset moves
        // only Joda's clock, not System.currentTimeMillis.
        DateTimeUtils.setCurrentMillisOffset(5 * 60000 + 30000);
        host.service.onMessageReceived(event(1001, "address", "3", "address_type", "A", "event_grp", "FAULT", "event_desc", "Lamp failed"));
        assertEquals("P", downlight.Tested);
        DateTimeUtils.setCurrentMillisOffset(6 * 60000 + 30000);
        host.service.onMessageReceived(event(1001, "address", "3", "address_type", "A", "event_grp", "FAULT", "event_desc", "Lamp failed"));
        assertEquals("F", downlight.Tested);
        // a result the server holds without its date does not hold off faults
        host.service.onMessageReceived(event(1001, "address", "4", "address_type", "A", "event_grp", "FAULT", "event_desc", "Lamp failed"));
        assertEquals("F", site.getDevice(20004).Tested);
    }

    @Test
    public void connectivityChangeWakesTheServiceToResendTheToken() {
        // With the network off the token cannot reach the server.
        host.setNetwork(false);
        host.deliver(messaging -> messaging.onNewToken("token-offline-1"));
        host.settle(1000);
        assertFalse("token-offline-1".equals(host.server.gcmToken(101)));
        host.setNetwork(true);
        // Turning the network back on must wake the service, which then sends the token it held
        // from the offline time.
        assertTrue(host.settleUntil(() -> "token-offline-1".equals(host.server.gcmToken(101)), 5000));
    }

    @Test
    public void servicingNotificationAndEmLightingReminder() {
        host.startServicing(1001, "Monthly flick test");
        Site site = host.service.getSite(1001);
        // Id 1 is the ongoing servicing notification. Its title joins the site name and the
        // protocol, and its text starts with the upload and pending counts.
        Notification ongoing = shadowOf(notifications).getNotification(1);
        assertEquals("Servicing Harbourside Tower - Emergency Lighting", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notificationText(1).startsWith("0 uploads, 0 pending."));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // a 30 minute visit: the alarm goes 10 minutes before its end, then 5 minutes before
        long end = site.ActiveVisit.Type * 60000L + startOf(site);
        assertEquals(end - 10 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
        // Firing the due alarm shows the reminder under notification id 1001 and schedules the
        // next reminder.
        assertTrue(host.fireAlarm());
        assertEquals("EM Lighting Test finishes in 10 minutes", notificationText(1001));
        assertEquals(end - 5 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertTrue(host.fireAlarm());
        assertEquals("EM Lighting Test finishes in 5 minutes", notificationText(1001));
        // Joda's clock is reset to the system clock so the reminder times below use the same clock
        // as System.currentTimeMillis in reminderFor.
        DateTimeUtils.setCurrentMillisSystem();

        // reminder times for a visit started a while ago
        reminderFor(site, 22);
        assertEquals("EM Lighting Test finishes in 8 minutes", notificationText(1001));
        assertEquals(startOf(site) + 25 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
        reminderFor(site, 27);
        assertEquals("EM Lighting Test finishes in 3 minutes", notificationText(1001));
        assertEquals(startOf(site) + 30 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
        reminderFor(site, 35);
        assertNull("end passed", alarms.peekNextScheduledAlarm());
        // With firmware_number 2 no alarm is scheduled, and with 256 one is, as these two calls
        // show.
        site.Protocol.firmware_number = 2;
        reminderFor(site, 0);
        assertNull("not EM lighting", alarms.peekNextScheduledAlarm());
        site.Protocol.firmware_number = 256;
        reminderFor(site, 0);
        assertNotNull(alarms.peekNextScheduledAlarm());

        // a second site whose visit ended 3 minutes ago leaves the alarm on this one's reminder
        host.startServicing(1003, "Annual service");
        host.service.getSite(1003).Protocol.firmware_number = 256;
        reminderFor(host.service.getSite(1003), 123);
        reminderFor(site, 0);
        assertEquals(startOf(site) + 20 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // signing out removes the ongoing notification and cancels the reminder
        host.service.signOut();
        assertNull(shadowOf(notifications).getNotification(1));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /**
     * Parses the site's start string, which is in server time, and shifts it to local time, the
     * clock the alarm trigger times use. A parse failure becomes an AssertionError, so the tests
     * need not declare ParseException.
     */
    long startOf(Site site) {
        try {
            return host.service.AdjustToLocalTime(ServiceNimbusCore.getDateFromJSONString(site.Service_Start)).getTime();
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sets the start to minutesAgo before now, shifted to server time as the app stores it, then
     * has the service recompute its reminder. startOf reverses this shift.
     */
    void reminderFor(Site site, int minutesAgo) {
        site.Service_Start = ServiceNimbusCore.getJSONStringFromDate(host.service.AdjustToServerTime(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
        host.service.updateReminder(true, false);
    }
}
