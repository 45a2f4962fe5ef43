package calsadex.android.NimbusEngineer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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

    /** Stops the activities, the service thread and the stand-in server. */
    public void stop() {
        while (!stack.isEmpty())
            stack.remove(stack.size() - 1).pause().stop().destroy();
        if (service != null)
            service.onDestroy();
        if (server != null)
            server.stop();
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

    /** Creates ServiceNimbus and hands its binder to bindService, as the system does. */
    public ServiceNimbus startService() {
        AndroidCAStoreProvider.register();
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
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing())
                finish(i);
        }
        while (ShadowToast.shownToastCount() > toasts) {
            toasts++;
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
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

    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing())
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

    public static String idName(View view) {
        if (view.getId() == View.NO_ID)
            return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** The shown view under root whose id name or text is key (or class name, for a view without an id). */
    public static View find(View root, String key) {
        return find(root, key, false);
    }

    /** As find, skipping disabled views when enabledOnly (what a user can click or type into). */
    public static View find(View root, String key, boolean enabledOnly) {
        if (!root.isShown())
            return null;
        if ((key.equals(idName(root)) || (root instanceof TextView && key.contentEquals(((TextView) root).getText()))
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

    /** Clicks a popup menu item, a list row or a view, by id name or text. */
    public boolean click(String key) {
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
        return view.performClick();
    }
}
