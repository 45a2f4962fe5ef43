/*
 * Shows alerts pulled from the service returned by getNimbusService, and can download and launch
 * an app update. updateState keeps at most one alert open at a time: mAlertActive is set when a
 * dialog opens and cleared in onDismiss, and the alert and error dialogs all register this
 * activity as their dismiss listener. Accepting an "update" alert copies it into mUpdate, opens
 * the progress dialog and starts updateInBackground. That method writes the APK to external
 * storage and offers it through a VIEW intent. onResume starts a Timer whose one-second task
 * reposts itself through the UI thread until onStop cancels the timer.
 */
package calsadex.android.NimbusCore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import calsadex.android.NimbusCore.NimbusData.Alert;

public abstract class ActivityBaseCore extends Activity implements DialogInterface.OnDismissListener
{
    /**
     * Created when an update is accepted and dismissed in onPostExecute; the background task sets
     * its maximum and advances it during the download.
     */
    ProgressDialog mProgress;
    /**
     * Replaced on each onResume after the old one is cancelled, and cancelled in onStop.
     */
    Timer mTimer;
    protected boolean mServiceConnected;
    /**
     * True while an alert dialog is open; it stops updateState from pulling the next alert until
     * onDismiss clears it.
     */
    protected boolean mAlertActive;
    protected Alert mAlert;
    /**
     * The accepted update alert, whose data holds the download URL; it is set when the user says
     * yes and cleared after the download ends either way.
     */
    protected Alert mUpdate;
    
    public ActivityBaseCore() {
        this.mServiceConnected = false;
        this.mAlertActive = false;
        this.mAlert = null;
        this.mUpdate = null;
    }
    
    private void updateInBackground() {
        new AsyncTask<Object, Integer, Object>() {
            protected Object doInBackground(final Object... array) {
                try {
                    // mUpdate.data is used as the download URL; execute() blocks, which is
                    // acceptable because doInBackground runs off the UI thread.
                    final Response response = ServiceNimbusCore.createHttpClient(ActivityBaseCore.this.getApplicationContext()).newCall(new Request.Builder().url(ActivityBaseCore.this.mUpdate.data).build()).execute();
                    ServiceDebugLog.i("NimbusService", "Response code = " + response.code());
                    ServiceDebugLog.i("NimbusService", "Content length = " + response.body().contentLength());
                    // The cast makes the progress maximum the byte count; OkHttp reports -1 when
                    // the length is unknown.
                    ActivityBaseCore.this.mProgress.setMax((int)response.body().contentLength());
                    try (final InputStream byteStream = response.body().byteStream()) {
                        final BufferedInputStream bufferedInputStream = new BufferedInputStream(byteStream);
                        final File file = new File(Environment.getExternalStorageDirectory() + "/download/update.apk");
                        // mkdirs creates every missing parent and also the path itself as a
                        // directory. The delete below then removes that empty directory, or an
                        // earlier update.apk file if one was there, so the parents exist and the
                        // target name is free.
                        file.mkdirs();
                        if (file.exists()) {
                            file.delete();
                        }
                        try (final FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            final byte[] b = new byte[8192];
                            while (true) {
                                final int read = bufferedInputStream.read(b);
                                if (read == -1) {
                                    break;
                                }
                                fileOutputStream.write(b, 0, read);
                                // Progress advances by the bytes actually read; for example, a
                                // 20000-byte file read in full 8192-byte chunks moves it by 8192,
                                // 8192 and then 3616.
                                ActivityBaseCore.this.mProgress.incrementProgressBy(read);
                            }
                        }
                    }
                    final Intent intent = new Intent("android.intent.action.VIEW");
                    // The file is opened again by path and offered to any activity that handles
                    // the APK MIME type; FLAG_ACTIVITY_NEW_TASK starts that activity in a separate
                    // task.
                    intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/update.apk")), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ActivityBaseCore.this.startActivity(intent);
                    return null;
                }
                catch (Exception ex) {
                    // Any failure, including one while starting the activity, is returned as the
                    // result instead of thrown, so onPostExecute can show its message on the UI
                    // thread.
                    return ex;
                }
            }
            
            protected void onPostExecute(final Object o) {
                ActivityBaseCore.this.mProgress.dismiss();
                // A null result means the install intent was started; otherwise the result is the
                // caught exception.
                if (o == null) {
                    Toast.makeText(ActivityBaseCore.this.getApplicationContext(), "Installing update...", Toast.LENGTH_LONG).show();
                }
                else {
                    final AlertDialog alertDialog = new AlertDialog.Builder(ActivityBaseCore.this).setMessage("Update failed: " + ((Exception)o).getMessage()).setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                            dialogInterface.cancel();
                        }
                    }).create();
                    // Sharing the dismiss listener clears mAlertActive once the user closes the
                    // error dialog.
                    alertDialog.setOnDismissListener(ActivityBaseCore.this);
                    alertDialog.show();
                }
                ActivityBaseCore.this.mUpdate = null;
            }
        }.execute(null, null, null);
    }
    
    protected abstract ServiceNimbusCore getNimbusService();
    
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    public void onDismiss(final DialogInterface dialogInterface) {
        this.mAlertActive = false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The previous timer is cancelled first, so repeated resumes don't leave an older refresh
        // loop running beside the new one.
        if (this.mTimer != null) {
            this.mTimer.cancel();
        }
        this.mTimer = new Timer();
        this.updateStateTask();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // onResume always runs before onStop in the activity lifecycle, so mTimer is set here.
        // cancel stops further ticks and purge drops the cancelled tasks from the queue.
        this.mTimer.cancel();
        this.mTimer.purge();
    }
    
    protected void updateState() {
        // Skipped while a dialog is open, so alerts queued in the service are shown one after
        // another rather than stacked.
        if (!this.mAlertActive) {
            this.mAlert = this.getNimbusService().getNextAlert();
            if (this.mAlert != null) {
                this.mAlertActive = true;
                AlertDialog.Builder builder;
                // Type "update" selects the download prompt; any other type shows its data as a
                // plain message.
                if (this.mAlert.type.equals("update")) {
                    builder = new AlertDialog.Builder(this).setMessage("There is an update available, do you wish to update now?").setCancelable(true).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                            // Cancelling the prompt fires onDismiss and clears mAlertActive before
                            // the download starts. The alert is copied to mUpdate because the next
                            // updateState call replaces mAlert.
                            dialogInterface.cancel();
                            ActivityBaseCore.this.mUpdate = ActivityBaseCore.this.mAlert;
                            ActivityBaseCore.this.mProgress = new ProgressDialog(ActivityBaseCore.this);
                            ActivityBaseCore.this.mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            ActivityBaseCore.this.mProgress.setTitle("Downloading update...");
                            ActivityBaseCore.this.mProgress.setMessage("Please wait.");
                            // Not cancelable, so the download dialog stays up until onPostExecute
                            // dismisses it.
                            ActivityBaseCore.this.mProgress.setCancelable(false);
                            ActivityBaseCore.this.mProgress.show();
                            ActivityBaseCore.this.updateInBackground();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                            dialogInterface.cancel();
                        }
                    });
                }
                else {
                    builder = new AlertDialog.Builder(this).setMessage(this.mAlert.data).setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                            dialogInterface.cancel();
                        }
                    });
                }
                final AlertDialog alertDialog = builder.create();
                alertDialog.setOnDismissListener(this);
                alertDialog.show();
            }
        }
    }
    
    protected void updateStateTask() {
        try {
            // Timer.schedule throws IllegalStateException once the timer is cancelled; the empty
            // catch lets a tick that arrives after onStop end the loop quietly.
            this.mTimer.schedule(new connectedStateUpdateTask(), 1000L);
        }
        catch (Exception ex) {}
    }
    
    class connectedStateUpdateTask extends TimerTask
    {
        @Override
        public void run() {
            // A TimerTask runs on the timer's own thread, so the reschedule is posted to the UI
            // thread; each tick queues the next one a second later.
            ActivityBaseCore.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityBaseCore.this.updateStateTask();
                }
            });
        }
    }
}
