package calsadex.android.NimbusEngineer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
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
    private Intent permissionRequest;
    private Activity permissionActivity;
    private int toasts;
    private NetworkInfo network;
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

    /** Ends the app's process: its activities and its service, which saves its data. */
    public void stopApp() {
        while (!stack.isEmpty())
            stack.remove(stack.size() - 1).pause().stop().destroy();
        requestCodes.clear();
        if (service != null)
            service.onDestroy();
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
                start(started.intent, started.requestCode);
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null)
            start(intent, -1);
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
    private void start(Intent intent, int requestCode) {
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
        long end = System.currentTimeMillis() + ms;
        View view;
        while ((view = find(root(), key)) == null && System.currentTimeMillis() < end)
            settle(100);
        return view;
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

    /** Takes the device's network away or gives it back. */
    public void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null)
            network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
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

    /** The shown view under root whose id name or text is key (a key ending in * matches the text's start). */
    public static View find(View root, String key) {
        if (!root.isShown())
            return null;
        if (key.equals(idName(root)) || (root instanceof TextView && matches(key, ((TextView) root).getText())))
            return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static boolean matches(String key, CharSequence text) {
        return key.endsWith("*") ? text.toString().startsWith(key.substring(0, key.length() - 1)) : key.contentEquals(text);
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
        View view = find(root(), key);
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
