package calsadex.android.NimbusEngineer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;


/**
 * The app's start here: Robolectric is the host. Starts the stand-in server, points the app at it,
 * starts the app's service and its LAUNCHER activity, then reads commands from a file or stdin:
 * launch [Class], dump, click ID|TEXT, type ID TEXT, select ID TEXT, expect ID TEXT, grant, deny,
 * picture, code [TEXT], notifications, stored, wait MS, back, shot FILE.png, quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenDriver {
    int failures;

    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the script is handed on as a property
        System.setProperty("driver.script", args.length > 0 ? args[0] : "-");
        org.junit.runner.Result result = JUnitCore.runClasses(ScreenDriver.class);
        for (Failure failure : result.getFailures())
            System.out.println("FAILED: " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        System.out.println("stand-in server: " + host.startServer());
        host.startService();
        host.launch(Activity_Bootup.class, new Intent(Intent.ACTION_MAIN), -1);
        host.settle(300);

        String script = System.getProperty("driver.script", "-");
        BufferedReader in = new BufferedReader(script.equals("-") ? new InputStreamReader(System.in) : new FileReader(script));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            if (words[0].equals("quit"))
                break;
            command(host, words, line);
            host.settle(words[0].equals("wait") ? Long.parseLong(words[1]) : 300);
        }
        host.stop();
        if (failures > 0)
            throw new AssertionError(failures + " expectation(s) failed");
    }

    private void command(AppHost host, String[] words, String line) throws Exception {
        switch (words[0]) {
            case "launch":
                String name = words.length > 1 ? words[1] : "Activity_Bootup";
                host.launch(Class.forName("calsadex.android.NimbusEngineer." + name).asSubclass(Activity.class), new Intent(), -1);
                break;
            case "dump":
                dump(host);
                break;
            case "click":
                String key = line.substring(line.indexOf(' ') + 1);
                if (!host.click(key))
                    System.out.println("not found: " + key);
                break;
            case "type":
                View view = AppHost.find(host.root(), words[1], true);
                if (view instanceof EditText)
                    ((EditText) view).setText(words.length > 2 ? words[2] : "");
                else
                    System.out.println("no text box: " + words[1]);
                break;
            case "expect":
                View shown = AppHost.find(host.root(), words[1]);
                String text = shown instanceof TextView ? ((TextView) shown).getText().toString() : null;
                boolean ok = shown != null && (words.length < 3 || (text != null && text.contains(words[2])));
                if (!ok)
                    failures++;
                System.out.println((ok ? "OK " : "FAIL ") + words[1] + (text != null ? " = " + text : shown == null ? " not shown" : ""));
                break;
            case "grant":
            case "deny":
                if (!host.answerPermission(words[0].equals("grant")))
                    System.out.println("no permission request");
                break;
            case "back":
                if (host.dialog() != null)
                    host.dialog().cancel();
                else
                    host.top().onBackPressed();
                break;
            case "select":
                if (words.length < 3 || !host.select(words[1], words[2]))
                    System.out.println("no choice: " + line.substring(line.indexOf(' ') + 1));
                break;
            case "picture":
                if (!host.answerPicture())
                    System.out.println("no camera or gallery request");
                break;
            case "code":
                System.setProperty("stubs.camera.code", words.length > 1 ? line.substring(line.indexOf(' ') + 1) : "");
                break;
            case "notifications":
                for (android.app.Notification n : shadowOf((android.app.NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications())
                    System.out.println("notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
                break;
            case "stored":
                for (stubs.NimbusServer.TestResult r : host.server.testResults())
                    System.out.println("stored result: device " + r.deviceId() + " " + r.fields() + " tasks " + r.tasks() + (r.photo() != null ? " photo " + r.photo().length + " bytes" : ""));
                for (stubs.NimbusServer.Command c : host.server.commands())
                    System.out.println("stored command: " + c.number() + " " + c.param() + " for device " + c.deviceId());
                for (stubs.NimbusServer.Attachment a : host.server.attachments())
                    System.out.println("stored attachment: " + a.folderName() + "/" + a.filename() + " " + a.bytes().length + " bytes, comments " + a.comments());
                break;
            case "wait":
                break;
            case "shot":
                View root = host.root();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream file = new FileOutputStream(words[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
                }
                System.out.println("saved " + words[1]);
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    private void dump(AppHost host) {
        PopupMenu popup = host.popup();
        if (popup != null) {
            System.out.println("popup menu:");
            for (int i = 0; i < popup.getMenu().size(); i++) {
                if (popup.getMenu().getItem(i).isVisible())
                    System.out.println("  item \"" + popup.getMenu().getItem(i).getTitle() + "\"");
            }
            return;
        }
        System.out.println((host.dialog() != null ? "dialog over " : "screen ") + host.top().getClass().getSimpleName() + ":");
        dump(host.root(), "  ");
    }

    private void dump(View view, String indent) {
        if (!view.isShown())
            return;
        String id = AppHost.idName(view);
        boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
        boolean group = view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0;
        if (id != null || text || !group)
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (group) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++)
                dump(parent.getChildAt(i), indent + "  ");
        }
    }
}
