/*
 * Runs the app under Robolectric as a scripted or interactive session instead of a fixed test.
 * main() relaunches itself in a child JVM whose PATH starts with stubs/bin, then runs the single
 * @Test method run() through JUnit. run() starts the host's server, mail server and service, and
 * launches the boot activity. It then reads one command per line from a script file or stdin,
 * hands each to command(), and lets the app settle after each one. The AppHost built in run() is
 * the state every command works on. Failed expectations are counted in a field and turn into one
 * assertion error when the script ends.
 */
package calsadex.android.NimbusEngineer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.NimbusServer;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;


/**
 * The app's start here: Robolectric is the host. Starts the stand-in server and an SMTP server,
 * points the app at them, starts the app's service and its LAUNCHER activity, then reads commands
 * from a file or stdin: launch [Class], dump, click ID|TEXT, type ID|focus TEXT, select ID TEXT,
 * expect ID TEXT, grant, deny, picture, code [TEXT], stored, wait MS, back, keyboard on|off,
 * shot FILE.png, restart, expire USER, refuse USER, push SITE [KEY=VALUE...], token TOKEN, alarm,
 * network on|off, notifications, calls [N], mail, bluetooth on|off|allow,
 * reader ble|spp NAME ADDRESS, tag CODE, quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenDriver {
    /**
     * Counts failed expect commands. If it is above zero when run() ends, run() throws, so the
     * process exits with status 1.
     */
    int failures;

    public static void main(String[] args) throws Exception {
        // The device's shell has logcat on its PATH: run the app in a JVM whose PATH holds the
        // logcat stand-in, which reads the log Robolectric writes
        String bin = new File("stubs/bin").getAbsolutePath();
        // The relaunch is skipped once PATH already starts with stubs/bin. The child is started
        // with that PATH, so it does not relaunch again.
        if (!System.getenv("PATH").startsWith(bin)) {
            // The child reuses this JVM's java binary and class path and opens java.io to unnamed
            // modules. It also receives every robolectric.* and stubs.* system property, so
            // settings given with -D reach it.
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                    "--add-opens=java.base/java.io=ALL-UNNAMED", "-cp", classpath(ScreenDriver.class.getClassLoader())));
            for (String name : System.getProperties().stringPropertyNames())
                if (name.startsWith("robolectric.") || name.startsWith("stubs."))
                    command.add("-D" + name + "=" + System.getProperty(name));
            command.add(ScreenDriver.class.getName());
            command.addAll(List.of(args));
            // inheritIO lets the child read the script from this process's stdin and print to its
            // stdout. The parent then exits with the child's exit code.
            ProcessBuilder child = new ProcessBuilder(command).inheritIO();
            child.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
            // ROBOLECTRIC_LOGGING takes the robolectric.logging property, or an empty string when
            // it is unset.
            child.environment().put("ROBOLECTRIC_LOGGING", System.getProperty("robolectric.logging", ""));
            System.exit(child.start().waitFor());
        }
        // The test runs in Robolectric's own class loader, so the script is handed on as a property
        System.setProperty("driver.script", args.length > 0 ? args[0] : "-");
        org.junit.runner.Result result = JUnitCore.runClasses(ScreenDriver.class);
        // Each failure's stack trace is printed, and the exit status is 0 only when the run
        // passed.
        for (Failure failure : result.getFailures())
            System.out.println("FAILED: " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The cast requires the given loader to be a URLClassLoader. Each URL becomes a file path, and
     * the paths are joined with the platform separator.
     */
    private static String classpath(ClassLoader loader) throws Exception {
        List<String> paths = new ArrayList<>();
        for (URL url : ((URLClassLoader) loader).getURLs())
            paths.add(new File(url.toURI()).getPath());
        return String.join(File.pathSeparator, paths);
    }

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        // startServer returns the server address printed here. The SMTP port of the mail server is
        // printed the same way.
        System.out.println("stand-in server: " + host.startServer());
        System.out.println("mail server: 127.0.0.1:" + host.startMail().getSmtp().getPort());
        host.startService();
        host.launch(Activity_Bootup.class, new Intent(Intent.ACTION_MAIN), -1);
        host.settle(300);

        String script = System.getProperty("driver.script", "-");
        // Input is read to its end or until quit. Blank lines and lines starting with # are
        // skipped before they are echoed.
        BufferedReader in = new BufferedReader(script.equals("-") ? new InputStreamReader(System.in) : new FileReader(script));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            // Splitting into at most three words keeps the rest of the line, spaces included, in
            // words[2]. For example, "type box some text" types "some text".
            String[] words = line.split("\\s+", 3);
            // quit leaves the loop the same way end of input does, so the host is still stopped
            // and failures are still reported.
            if (words[0].equals("quit"))
                break;
            command(host, words, line);
            // Every command is followed by a 300 ms settle. wait replaces it with its own count,
            // so "wait 2000" settles 2000 ms. A non-number there throws NumberFormatException and
            // ends the run.
            host.settle(words[0].equals("wait") ? Long.parseLong(words[1]) : 300);
        }
        host.stop();
        if (failures > 0)
            throw new AssertionError(failures + " expectation(s) failed");
    }

    /**
     * Commands that read words[1] need that word. Without it, the array access throws and ends the
     * run.
     */
    private void command(AppHost host, String[] words, String line) throws Exception {
        switch (words[0]) {
            case "launch":
                // The class name is looked up in the app's package, so "launch Activity_Service"
                // starts that activity. Without a name, the boot activity starts again.
                String name = words.length > 1 ? words[1] : "Activity_Bootup";
                host.launch(Class.forName("calsadex.android.NimbusEngineer." + name).asSubclass(Activity.class), new Intent(), -1);
                break;
            case "dump":
                dump(host);
                break;
            case "click":
                // Takes everything after the first space, so button text that contains spaces can
                // still be clicked.
                String key = line.substring(line.indexOf(' ') + 1);
                if (!host.click(key))
                    System.out.println("not found: " + key);
                break;
            case "type":
                // "type focus" targets the view that has focus instead of one found by id. With no
                // text after the target, the box is cleared.
                View view = words[1].equals("focus") ? host.root().findFocus() : AppHost.find(host.root(), words[1], true);
                if (view instanceof EditText)
                    ((EditText) view).setText(words.length > 2 ? words[2] : "");
                else
                    System.out.println("no text box: " + words[1]);
                break;
            case "expect":
                View shown = AppHost.find(host.root(), words[1]);
                String text = shown instanceof TextView ? ((TextView) shown).getText().toString() : null;
                // An expect passes when the view is found and, if expected text is given, its text
                // contains that text. A found view that is not a TextView passes only without
                // expected text.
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
                // Back closes an open dialog first, and presses back on the top activity only when
                // no dialog is open.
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
                // Stores the rest of the line in the stubs.camera.code property. "code" alone
                // stores an empty string.
                System.setProperty("stubs.camera.code", words.length > 1 ? line.substring(line.indexOf(' ') + 1) : "");
                break;
            case "stored":
                // Lists what the server stored: test results with their fields, tasks and photo
                // size, then commands, then attachments.
                for (stubs.NimbusServer.TestResult r : host.server.testResults())
                    System.out.println("stored result: device " + r.deviceId() + " " + r.fields() + " tasks " + r.tasks() + (r.photo() != null ? " photo " + r.photo().length + " bytes" : ""));
                for (stubs.NimbusServer.Command c : host.server.commands())
                    System.out.println("stored command: " + c.number() + " " + c.param() + " for device " + c.deviceId());
                for (stubs.NimbusServer.Attachment a : host.server.attachments())
                    System.out.println("stored attachment: " + a.folderName() + "/" + a.filename() + " " + a.bytes().length + " bytes, comments " + a.comments());
                break;
            case "wait":
                // wait does nothing itself; its delay is the settle in run().
                break;
            case "restart":
                host.restart();
                break;
            case "expire":
                host.server.expireAuthKeys(words[1]);
                break;
            case "refuse":
                host.server.setRefreshAllowed(words[1], false);
                break;
            case "keyboard":
                host.keyboard(words[1].equals("on"));
                break;
            case "push":
                // the back end raises an event for site words[1] (fields key=value) and pushes it
                Map<String, String> fields = new HashMap<>();
                // Every key=value word on the line becomes a field, split at its first "=" so a
                // value may itself contain "=". For example, "push 1001 address=1 event_grp=TEST"
                // gives address 1 and event_grp TEST; the site number is not a field.
                for (String pair : line.split("\\s+"))
                    if (pair.contains("="))
                        fields.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                long id = host.server.queueEvent(Integer.parseInt(words[1]), fields);
                Map<String, String> data = host.server.pushMessageData(id);
                data.putAll(fields);
                System.out.println("push: " + data);
                // The message is addressed with the service's own GCM server value.
                host.deliver(messaging -> messaging.onMessageReceived(new RemoteMessage(host.service.getGCMServer(), data)));
                break;
            case "token":
                host.deliver(messaging -> messaging.onNewToken(words[1]));
                break;
            case "alarm":
                if (!host.fireAlarm())
                    System.out.println("no alarm set");
                break;
            case "network":
                host.setNetwork(words[1].equals("on"));
                break;
            case "notifications":
                // Prints the id, title and text of every active notification.
                for (StatusBarNotification note : ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
                    System.out.println("notification " + note.getId() + ": " + note.getNotification().extras.get(Notification.EXTRA_TITLE)
                            + " | " + note.getNotification().extras.get(Notification.EXTRA_TEXT));
                break;
            case "bluetooth":
                // "allow" grants the two Bluetooth permissions. Any other word switches Bluetooth
                // on only when it is "on", so every other word switches it off.
                if (words[1].equals("allow"))
                    shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
                else
                    host.bluetooth(words[1].equals("on"));
                break;
            case "reader":
                String[] reader = line.split("\\s+");
                // The name is the text between the type word and the last space, and the last word
                // is the address. For example, "reader ble LCS RFID ADDRESS" gives the name "LCS
                // RFID", which lets names contain spaces.
                host.reader(line.substring(line.indexOf(words[1]) + words[1].length(), line.lastIndexOf(' ')).trim(),
                        reader[reader.length - 1], words[1].equals("ble"));
                break;
            case "tag":
                // the reader reads a tag: it sends the line "T: code"
                System.out.println("reader had been sent: " + host.readerSends("T: " + words[1] + "\r\n").trim());
                break;
            case "calls":
                java.util.List<NimbusServer.Call> calls = host.server.calls();
                // "calls N" prints only the last N calls. Math.max keeps the start at zero when N
                // exceeds the count, so with 5 calls and N=10 all five print.
                int count = words.length > 1 ? Integer.parseInt(words[1]) : calls.size();
                for (NimbusServer.Call call : calls.subList(Math.max(0, calls.size() - count), calls.size()))
                    System.out.println("call " + call.method() + " " + call.path() + " -> " + call.status());
                break;
            case "mail":
                // For each mail, attachments print with their name and size, and other parts print
                // their content.
                for (MimeMessage mail : host.mail.getReceivedMessages()) {
                    System.out.println("mail to " + mail.getAllRecipients()[0] + ": " + mail.getSubject());
                    Multipart parts = (Multipart) mail.getContent();
                    for (int i = 0; i < parts.getCount(); i++)
                        System.out.println("  " + (parts.getBodyPart(i).getFileName() != null ? "attachment " + parts.getBodyPart(i).getFileName()
                                + " (" + parts.getBodyPart(i).getSize() + " bytes)" : parts.getBodyPart(i).getContent()));
                }
                break;
            case "shot":
                View root = host.root();
                // Width and height are at least 1 because createBitmap rejects a zero size, which
                // a view that has not been laid out would give. PNG is lossless, so the quality of
                // 100 has no effect.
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
        // An open popup menu takes precedence: only its visible item titles are printed, and the
        // screen is not dumped.
        PopupMenu popup = host.popup();
        if (popup != null) {
            System.out.println("popup menu:");
            for (int i = 0; i < popup.getMenu().size(); i++) {
                if (popup.getMenu().getItem(i).isVisible())
                    System.out.println("  item \"" + popup.getMenu().getItem(i).getTitle() + "\"");
            }
            return;
        }
        // The header names the top activity and says whether a dialog is shown over it.
        System.out.println((host.dialog() != null ? "dialog over " : "screen ") + host.top().getClass().getSimpleName() + ":");
        dump(host.root(), "  ");
    }

    private void dump(View view, String indent) {
        // A view that is not shown is skipped along with all its children.
        if (!view.isShown())
            return;
        String id = AppHost.idName(view);
        boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
        boolean group = view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0;
        // For an image, the resource name comes from the resource id the drawable was created
        // from, read through its Robolectric shadow.
        String image = view instanceof ImageView && ((ImageView) view).getDrawable() != null
                ? AppHost.resourceName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()) : null;
        // A view is printed when it has an id name, has text, or has no children. An unnamed
        // container with children is not printed itself, but its children still print one level
        // deeper.
        if (id != null || text || !group)
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text ? " \"" + ((TextView) view).getText() + "\"" : "") + (image != null ? " [" + image + "]" : "")
                    + (view.getAnimation() != null ? " (animating)" : ""));
        if (group) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++)
                dump(parent.getChildAt(i), indent + "  ");
        }
    }
}
