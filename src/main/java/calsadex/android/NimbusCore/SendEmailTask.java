/*
 * Sends a support email in the background that carries the engineer's description, the signed-in
 * engineer and a device serial number. It attaches the debug log and a zip of the .log files in
 * the app's logs directory. doInBackground builds the Mailer, zips the logs and sends the message;
 * after a successful send it deletes the listed log files except the one in use, along with the
 * archive. The result is true, false, or null when an exception was caught, and onPostExecute
 * turns it into a toast.
 */
package calsadex.android.NimbusCore;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import calsadex.android.NimbusCore.NimbusData.UserDetails;

public class SendEmailTask extends AsyncTask<Object, Void, Boolean>
{
    /**
     * Set from the parameters inside doInBackground and used later by onPostExecute for the toast.
     */
    private Context context;
    /**
     * Records a failure in doInBackground; onPostExecute checks it before reading the Boolean
     * result, which is null in that case.
     */
    private Exception exception;
    
    public SendEmailTask() {
        this.exception = null;
    }
    
    private String getFileExtension(final File file) {
        final String name = file.getName();
        try {
            // Returns the text after the last dot, so "run.2.log" gives "log" and a name without a
            // dot gives an empty string.
            final int dot = name.lastIndexOf(".");
            return dot < 0 ? "" : name.substring(dot + 1);
        }
        catch (Exception ex) {
            return "";
        }
    }
    
    // params: description, context, service, subject
    protected Boolean doInBackground(final Object... array) {
        File file = null;
        try {
            final ServiceNimbusCore serviceNimbusCore = (ServiceNimbusCore)array[2];
            final String appVersionString = serviceNimbusCore.getAppVersionString();
            final Mailer mailer = new Mailer();
            mailer.setTo(new String[] { "mobileapp@app.example" });
            final UserDetails signedInEngineer = serviceNimbusCore.SignedInEngineer;
            // Fallback sender, used when no engineer is signed in.
            String from = "notifications@app.example";
            if (signedInEngineer != null) {
                from = signedInEngineer.email;
            }
            mailer.setFrom(from);
            mailer.setSubject(array[3].toString() + " - " + appVersionString);
            String engineerInfo = "No engineer signed in";
            if (serviceNimbusCore.SignedInEngineer != null) {
                engineerInfo = serviceNimbusCore.SignedInEngineer.name + "(" + serviceNimbusCore.SignedInEngineer.id + ")";
            }
            String description;
            // Descriptions shorter than two characters count as missing, so an empty field or a
            // single letter takes the else branch.
            if (array[0].toString() != "" && array[0].toString().length() >= 2) {
                description = "The engineer wrote: " + array[0].toString() + "\n\n" + engineerInfo;
            }
            else {
                description = "The engineer didn't give any description\n\n" + engineerInfo;
            }
            this.context = (Context)array[1];
            String body;
            try {
                // The serial comes from the preferences of the calsadex.android.NimbusLauncher
                // package, with Build.SERIAL as the default when the key is absent. If that
                // package isn't installed, the catch branch labels Build.SERIAL as the Android
                // serial instead.
                body = description + "\n\n" + "Serial Number: " + this.context.createPackageContext("calsadex.android.NimbusLauncher", 0).getSharedPreferences("NimbusShared", Context.MODE_MULTI_PROCESS).getString("serialnumber", Build.SERIAL);
            }
            catch (PackageManager.NameNotFoundException ex) {
                body = description + "\n\n" + "Android Serial Number: " + Build.SERIAL;
            }
            mailer.setBody(body);
            mailer.addAttachment(this.context.getFilesDir() + "/debug_log.txt");
            final File filesDir = this.context.getFilesDir();
            final File logsDir = new File(filesDir + "/logs");
            // listFiles returns null when the directory doesn't exist or can't be read, and that
            // skips the archive.
            final File[] listFiles = logsDir.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                file = new File(logsDir + "/logs.zip");
                // A leftover archive from an earlier run is removed first. It may already be in
                // listFiles, but the extension check below keeps it out of the new zip.
                if (file.exists()) {
                    file.delete();
                }
                try (final ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
                    final byte[] b = new byte[65536];
                    for (final File logFile : listFiles) {
                        // Only files ending in .log are archived, and each goes in as a flat entry
                        // named after the file.
                        if (!this.getFileExtension(logFile).equals("log")) {
                            continue;
                        }
                        final FileInputStream fileInputStream = new FileInputStream(logFile);
                        try (final BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 65536)) {
                            zipOutputStream.putNextEntry(new ZipEntry(logFile.getName()));
                            while (true) {
                                // Copied in 64 KiB chunks until read returns -1.
                                final int read = bufferedInputStream.read(b, 0, 65536);
                                if (read == -1) {
                                    break;
                                }
                                zipOutputStream.write(b, 0, read);
                            }
                        }
                    }
                }
                mailer.addAttachment(file.getAbsolutePath());
            }
            // Logs are removed only after a successful send, so a failed attempt keeps them for
            // the next try.
            if (mailer.send()) {
                if (listFiles != null && listFiles.length > 0) {
                    // keep the log file that is still being written
                    for (final File logFile : listFiles) {
                        if (!ServiceDebugLog.IsCurrentLogFilename(logFile.getAbsolutePath())) {
                            logFile.delete();
                        }
                    }
                    if (file != null) {
                        file.delete();
                    }
                }
                return true;
            }
            return false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.exception = ex;
            // On failure only the archive is deleted; the log files themselves are kept.
            if (file != null) {
                file.delete();
            }
            // A null result marks the exception path for onPostExecute.
            return null;
        }
    }
    
    protected void onPostExecute(final Boolean b) {
        String text;
        if (this.exception == null) {
            // b is non-null here because doInBackground returns null only after setting exception.
            if (b) {
                text = "Email was sent successfully.";
            }
            else {
                text = "Email was not sent";
            }
        }
        else {
            text = "There was a problem sending the email (" + this.exception.toString() + ")";
        }
        Toast.makeText(this.context, text, Toast.LENGTH_LONG).show();
    }
}
