package calsadex.android.NimbusEngineer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.joda.time.DateTimeUtils;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import calsadex.android.NimbusCore.ServiceNimbusCore;
import calsadex.android.NimbusEngineer.Database.ScheduledVisit;
import calsadex.android.NimbusEngineer.Database.Site;
import stubs.AndroidCAStoreProvider;
import stubs.NimbusServer;

/**
 * The Android system's part around the app under Robolectric, shared by the screen driver and the
 * tests: registers the service binder and the AndroidCAStore stand-in, points the app's settings
 * at the local stand-in server, runs the activity stack (starts, results, finishes), grants
 * permissions and finds views by id name or text.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceNimbus service;
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Intent> external = new ArrayList<>();
    private final java.util.Set<Intent> handled = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private Intent permissionRequest, pictureRequest;
    private Activity permissionActivity, pictureActivity;
    private int pictures;
    private int toasts;
    public PrintStream out = System.out;
    public NimbusServer server;
    public GreenMail mail;
    private ServiceMessaging messaging;
    private NetworkInfo network;
    private static final java.util.UUID MLDP = java.util.UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    private static final java.util.UUID MLDP_DATA = java.util.UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    private static final java.util.UUID CONFIG = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    BluetoothGatt readerGatt;
    private final List<ScanResult> adverts = new ArrayList<>();
    private final java.util.Map<ShadowBluetoothLeScanner.ScanParams, Integer> heard = new java.util.IdentityHashMap<>();
    private BluetoothGattCharacteristic readerData;

    /** Starts the stand-in API server on 127.0.0.1 and points the app's settings at it. */
    public String startServer() {
        try {
            server = new NimbusServer(new java.io.File("stubs/nimbus-server.json"));
            String base = server.start(0);
            pointAt(app, base);
            return base;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until done holds, for at most ms; tells whether it holds. */
    public boolean settleUntil(java.util.function.BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            settle(50);
        return done.getAsBoolean();
    }

    /** Signs in and gathers the details through the service, as Activity_Bootup has it do, until the sites are in. */
    public void signInToService(String username, String password) {
        service.signIn(username, password, 0, ServiceNimbusCore.AppType.NimbusEngineer, null, 0);
        service.gatherDetails(null, 0);
        settleUntil(() -> {
            synchronized (service.Sites) {
                return !service.Sites.isEmpty();
            }
        }, 10000);
    }

    /** Signs in as Activity_Bootup does once its permissions are granted, then opens the sites list. */
    public Activity_Sites openSites(String username, String password) {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_FINE_LOCATION);
        signInToService(username, password);
        return launch(Activity_Sites.class, new Intent(app, Activity_Sites.class).putExtra(Activity_Sites.EXTRA_FIRSTRUN, true), -1);
    }

    /** Starts servicing a site's named visit as Activity_Site_Details does, then opens the service screen. */
    public Activity_Service startServicing(int siteId, String visit) {
        Site site = service.getSite(siteId);
        ScheduledVisit selected = null;
        for (ScheduledVisit v : site.Visits)
            if (v.Name.equals(visit))
                selected = v;
        service.serviceStart(null, 1, site, "token-" + siteId, selected);
        settleUntil(() -> site.Toc != null, 10000);
        Activity_Service screen = launch(Activity_Service.class, new Intent(app, Activity_Service.class).putExtra(Activity_Service.EXTRA_SITE_ID, siteId), -1);
        settle(300);
        while (dialog() != null)
            dialog().cancel();
        return screen;
    }

    /** Switches the device's Bluetooth (which has BLE) on or off. */
    public BluetoothAdapter bluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(on);
        return adapter;
    }

    /**
     * Puts a reader near the device: a paired SPP reader (device class palm-size PC/PDA), or a BLE
     * reader advertising, which serves the MLDP data characteristic once connected.
     */
    public BluetoothDevice reader(String name, String address, boolean ble) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        if (!ble) {
            shadowOf(device).setBluetoothClass(org.robolectric.util.ReflectionHelpers.callConstructor(BluetoothClass.class,
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA)));
            java.util.Set<BluetoothDevice> bonded = new java.util.HashSet<>(adapter.getBondedDevices());
            bonded.add(device);
            shadowOf(adapter).setBondedDevices(bonded);
            return device;
        }
        adverts.add(new ScanResult(device, null, -60, 0));
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService mldp = new BluetoothGattService(MLDP, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            readerData = new BluetoothGattCharacteristic(MLDP_DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            readerData.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            mldp.addCharacteristic(readerData);
            shadowOf(gatt).addDiscoverableService(mldp);
            readerGatt = gatt;
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
        return device;
    }

    /** The connected BLE reader notifies text, one notification per piece. Returns what the app last wrote to it. */
    public String readerSends(String... pieces) {
        byte[] written = shadowOf(readerGatt).getLatestWrittenBytes();
        for (String piece : pieces) {
            readerData.setValue(piece.getBytes());
            shadowOf(readerGatt).getGattCallback().onCharacteristicChanged(readerGatt, readerData, piece.getBytes());
        }
        settle(100);
        return written == null ? "" : new String(written);
    }

    /** Starts an SMTP server (GreenMail) on 127.0.0.1 and points Mailer's setting at it. */
    public GreenMail startMail() {
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        return mail;
    }

    /** Ends the app's process: its activities and its service, which saves its data. */
    public void stopApp() {
        while (!stack.isEmpty())
            stack.remove(stack.size() - 1).pause().stop().destroy();
        requestCodes.clear();
        if (messaging != null)
            messaging.onDestroy();
        messaging = null;
        if (service != null) {
            service.mBluetoothBarcodeService.stop();
            service.onDestroy();
        }
        service = null;
    }

    /** Starts the app again as the user does: a new service, then the LAUNCHER activity. */
    public Activity_Bootup restart() {
        stopApp();
        startService();
        return launch(Activity_Bootup.class, new Intent(Intent.ACTION_MAIN), -1);
    }

    /** Stops the app and the stand-in server. */
    public void stop() {
        stopApp();
        if (server != null)
            server.stop();
        if (mail != null)
            mail.stop();
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Hands a push message or a new token to ServiceMessaging as Firebase does: a service not yet
     * running is created first, and the delivery gets there before its bind to ServiceNimbus completes.
     */
    public void deliver(java.util.function.Consumer<ServiceMessaging> delivery) {
        if (messaging == null) {
            org.robolectric.android.controller.ServiceController<ServiceMessaging> controller = Robolectric.buildService(ServiceMessaging.class);
            messaging = controller.get();
            new android.os.Handler(Looper.getMainLooper()).post(() -> delivery.accept(messaging));
            controller.create();
        } else {
            delivery.accept(messaging);
        }
        follow();
    }

    /** Takes the network down or brings it back, and announces the change as the system does. */
    public void setNetwork(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null)
            network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(on ? network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /**
     * Fires the next alarm as AlarmManager does when its time comes: the clock the app reads
     * (Joda time) moves on to the alarm's time, then its PendingIntent is sent.
     */
    public boolean fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm == null)
            return false;
        // the alarm goes off at its time; the clock runs on from there afterwards
        DateTimeUtils.setCurrentMillisFixed(alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        follow();
        DateTimeUtils.setCurrentMillisOffset(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis()));
        return true;
    }

    /** Points the app at the stand-in server at base (its master) and base/api/v1 (its API). */
    public static void pointAt(Context context, String base) {
        context.getSharedPreferences("Nimbus", Context.MODE_PRIVATE).edit()
                .putString("masterServer", base)
                .putString("APIServers", base + "/api/v1")
                .putString("ServerNames", "Local")
                .putString("GCMServers", "LIVE_FCM_SENDER_ID")
                .putString("DeveloperServers", "false")
                .putInt("server", 0)
                .putInt("defaultServer", 0)
                .commit();
    }

    /** Creates ServiceNimbus and hands its binder to bindService, as the system does (on a device with an ANDROID_ID). */
    public ServiceNimbus startService() {
        AndroidCAStoreProvider.register();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e71b04d68");
        try {
            // Each test is a new app process; FileProvider keeps its roots (the test's own folders) in a static cache
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        service = Robolectric.buildService(ServiceNimbus.class).create().get();
        Intent intent = new Intent(app, ServiceNimbus.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceNimbus.class), service.onBind(intent));
        return service;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent, int requestCode) {
        Activity previous = top();
        if (previous != null)
            stack.get(stack.size() - 1).pause();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        requestCodes.add(requestCode);
        controller.setup();
        if (previous != null)
            stack.get(stack.size() - 2).stop();
        return controller.get();
    }

    /** Runs the main looper for about ms of real and looper time, following starts and finishes. */
    public void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
        } while (System.currentTimeMillis() < end);
    }

    private void follow() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null)
                start(started.intent, started.requestCode, activity);
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null)
            start(intent, -1, null);
        // startService reaches the running ServiceNimbus through onStartCommand, as the system does
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (service != null && ServiceNimbus.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 1);
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing())
                finish(i);
        }
        List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
        while (shown.size() > toasts)
            out.println("toast: " + org.robolectric.util.ReflectionHelpers.getField(shadowOf(shown.get(toasts++)), "text"));
        // each running BLE scan hears the readers advertising nearby
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adverts.isEmpty() && adapter.isEnabled()) {
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
                for (int i = heard.getOrDefault(scan, 0); i < adverts.size(); i++)
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, adverts.get(i));
                heard.put(scan, adverts.size());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode, Activity from) {
        if (!handled.add(intent))
            return;
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            permissionRequest = intent;
            permissionActivity = top();
            return;
        }
        ComponentName component = intent.getComponent();
        if (component != null && component.getPackageName().equals(app.getPackageName())) {
            try {
                out.println("start: " + component.getShortClassName());
                launch((Class<? extends Activity>) Class.forName(component.getClassName()), intent, requestCode);
                return;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        out.println("start (outside the app): " + intent);
        external.add(intent);
        if (requestCode >= 0 && (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) || Intent.ACTION_PICK.equals(intent.getAction()))) {
            pictureRequest = intent;
            pictureActivity = from;
        }
    }

    /**
     * Answers the pending camera or gallery request as those apps do: the camera writes a new
     * picture to the EXTRA_OUTPUT uri, the gallery returns a content uri that reads as one. The
     * requesting activity is stopped while the other app is in front and resumed after the result.
     */
    public boolean answerPicture() throws java.io.IOException {
        follow();
        if (pictureRequest == null)
            return false;
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 90, 200));
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Intent request = pictureRequest, result = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
            try (java.io.OutputStream file = app.getContentResolver().openOutputStream((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                file.write(jpeg.toByteArray());
            }
        } else {
            Uri picked = Uri.parse("content://media/external/images/media/" + ++pictures);
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(jpeg.toByteArray()));
            result = new Intent().setData(picked);
        }
        pictureRequest = null;
        ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
        controller.pause().stop();
        shadowOf(pictureActivity).receiveResult(request, Activity.RESULT_OK, result);
        controller.restart().resume();
        return true;
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        int requestCode = requestCodes.remove(index);
        Activity activity = controller.get();
        out.println("finish: " + activity.getClass().getSimpleName());
        boolean wasTop = index == stack.size();
        if (wasTop)
            controller.pause();
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (requestCode >= 0)
                shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            below.restart().resume();
        }
        controller.stop().destroy();
    }

    /** Runs the app until a view with that id name or text is shown, for ms at most. */
    public View await(String key, long ms) {
        settleUntil(() -> find(root(), key) != null, ms);
        return find(root(), key);
    }

    /** Types text into the shown text box with that id name. */
    public void type(String id, String text) {
        ((TextView) find(root(), id)).setText(text);
    }

    /** From the app's start: splash, landing, both permissions granted, then the sign-in screen. */
    public void signIn(String username, String password) {
        launch(Activity_Bootup.class, new Intent(Intent.ACTION_MAIN), -1);
        settle(1300);
        click("signinButton");
        answerPermission(true);
        click("signinButton");
        answerPermission(true);
        click("signinButton");
        settle(100);
        type("username", username);
        type("password", password);
        click("signinButton");
        settle(2500);
    }

    /** Answers the pending permission request as the system's permission screen does. */
    public boolean answerPermission(boolean grant) {
        follow();
        if (permissionRequest == null)
            return false;
        String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++)
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant)
            shadowOf(app).grantPermissions(names);
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        Intent request = permissionRequest;
        permissionRequest = null;
        shadowOf(permissionActivity).receiveResult(request, Activity.RESULT_OK, result);
        return true;
    }

    public List<Intent> externalStarts() {
        return external;
    }

    /** The top activity's showing dialog, the latest first. */
    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context context = dialogs.get(i).getContext();
            while (context instanceof android.content.ContextWrapper && !(context instanceof Activity))
                context = ((android.content.ContextWrapper) context).getBaseContext();
            if (dialogs.get(i).isShowing() && context == top())
                return dialogs.get(i);
        }
        return null;
    }

    public PopupMenu popup() {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        return popup != null && shadowOf(popup).isShowing() ? popup : null;
    }

    /** The root of what is on top: a showing dialog, else the top activity's window. */
    public View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The entry name of a resource id (a drawable's, say), or null. */
    public static String resourceName(int id) {
        try {
            return id == 0 ? null : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    /** Shows or hides the soft keyboard: it takes the lower half of the window, which the app's content is resized out of. */
    public void keyboard(boolean shown) {
        View decor = top().getWindow().getDecorView();
        decor.setPadding(0, 0, 0, shown ? decor.getHeight() / 2 : 0);
    }

    public static String idName(View view) {
        if (view.getId() == View.NO_ID)
            return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** The shown view under root whose id name or text is key (a key ending in * matches the text's start; a view without an id also by its class). */
    public static View find(View root, String key) {
        return find(root, key, false);
    }

    /** As find, skipping disabled views when enabledOnly (what a user can click or type into). */
    public static View find(View root, String key, boolean enabledOnly) {
        if (!root.isShown())
            return null;
        if ((key.equals(idName(root)) || (root instanceof TextView && matches(key, ((TextView) root).getText()))
                || (idName(root) == null && key.equals(root.getClass().getSimpleName()))) && (root.isEnabled() || !enabledOnly))
            return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key, enabledOnly);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static boolean matches(String key, CharSequence text) {
        return key.endsWith("*") ? text.toString().startsWith(key.substring(0, key.length() - 1)) : key.contentEquals(text);
    }

    /** Selects the item shown as text in the spinner (or other AdapterView) with this id name. */
    public boolean select(String id, String text) {
        View view = find(root(), id, true);
        if (!(view instanceof AdapterView))
            return false;
        AdapterView<?> list = (AdapterView<?>) view;
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.setSelection(i);
                return true;
            }
        }
        return false;
    }

    /** Clicks a popup menu item, a list row or a view, by id name or text, then runs what it posted. */
    public boolean click(String key) {
        boolean clicked = clickNow(key);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        return clicked;
    }

    private boolean clickNow(String key) {
        PopupMenu popup = popup();
        if (popup != null) {
            for (int i = 0; i < popup.getMenu().size(); i++) {
                if (popup.getMenu().getItem(i).isVisible() && key.contentEquals(popup.getMenu().getItem(i).getTitle())) {
                    popup.dismiss();
                    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                    return true;
                }
            }
        }
        View view = find(root(), key, true);
        if (view == null)
            return false;
        if (view.hasOnClickListeners())
            return view.performClick();
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                return list.performItemClick(child, position, list.getItemIdAtPosition(position));
            }
        }
        view.performClick();   // a check box toggles without a listener
        return true;
    }
}
