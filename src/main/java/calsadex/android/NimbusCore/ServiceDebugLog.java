/*
 * Mirrors log messages to Android logcat and to a text file per day in the app's private files
 * directory, and can package a logcat dump into an error report. start stores the service, an
 * extra logcat filter string and an app name in static fields that the other methods read. Until
 * start runs, appendLog writes nothing and dumpMemoryStats fails on the null service. The d, e and
 * i wrappers call appendLog before logcat. sendDebugLog runs getDebugLog, saves the dump, then
 * asks the user for a description before handing everything to SendEmailTask.
 */
package calsadex.android.NimbusCore;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class ServiceDebugLog {
	
	/**
	 * Set by start. It doubles as the Context for file paths and system services; while it is
	 * null, appendLog skips the file write.
	 */
	private static ServiceNimbusCore mNimbusService;
	
	/**
	 * mAdditionalCmd is spliced into the logcat command as it stands; mAppName is passed on to
	 * SendEmailTask.
	 */
	private static String mAdditionalCmd, mAppName;
	
	private static String mLoggingFilename;
	
	/**
	 * Runs only when appendLog has just created a new daily file, not on every message, and checks
	 * each file in the log directory by last-modified age.
	 */
	private static void CleanupLogs(File logDir)
	{
		File[] logFiles = logDir.listFiles();
		for(File f : logFiles)
		{
			// delete anything more than 2 days old
			Long ageInMillis = System.currentTimeMillis() - f.lastModified();
			// 172800000 = 2 × 24 × 3600 × 1000 milliseconds.
			if(ageInMillis > 172800000)
			{
				Log.i("NimbusService", "Cleanup old log file: " + f);
				f.delete();
			}
		}
	}
	
	/**
	 * Compares by exact string equality; a null filename argument throws NullPointerException.
	 */
	public static boolean IsCurrentLogFilename(String filename) {
		return filename.equals(mLoggingFilename);
	}
	
	/**
	 * Appends one timestamped line for the message, then each throwable in its cause chain, to the
	 * current day's file. Any Exception raised here is caught and printed, not passed to the
	 * caller.
	 */
	public static void appendLog(String level, String tag, String msg,Throwable tr) {
		if (mLoggingFilename != null) return;
		try {
			Context s = mNimbusService;
			if (s != null) {
				File filesDir = s.getApplicationContext().getFilesDir();
				File logDir = new File(filesDir + "/logs");
				// mkdir returns false when the directory already exists; that result is ignored.
				logDir.mkdir();
				
				// The filename changes at local midnight, so there is one yyyy_MM_dd.log file per
				// calendar day.
				SimpleDateFormat filenameFormat = new SimpleDateFormat("yyyy_MM_dd");
				Date filenameDate = new Date();
				String filenameDateStr = filenameFormat.format(filenameDate);
				File logFile = new File(filesDir + "/logs/" + filenameDateStr + ".log");
				// Only a newly created day file triggers cleanup. That file was just modified, so
				// cleanup keeps it.
				if(!logFile.exists())
				{
					try{
						logFile.createNewFile();
					} 
					catch(IOException e)
					{
						e.printStackTrace();
					}
					
					CleanupLogs(logDir);
				}

				SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Reuses the Date from the filename, so a line's timestamp always falls on its
				// file's day.
				String timestampDateStr = timestampFormat.format(filenameDate);
				
				// The file is opened in append mode and closed by try-with-resources on each call,
				// so the text is flushed before appendLog returns.
				try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
					buf.append(String.format("%s %s/%s %s", timestampDateStr, level, tag, msg));
					buf.newLine();
					
					// For each throwable, writes a header with its message and then its full stack
					// trace, and moves to getCause until the chain ends.
					while(tr != null) {
						buf.append(String.format("%s %s/%s %s", timestampDateStr, level, tag, tr.getMessage()));
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						tr.printStackTrace(pw);
						
						buf.append(sw.toString());
						tr = tr.getCause();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				
			}
		} catch (Exception e) {
			Log.e(tag, "appendLog error");
			e.printStackTrace();
		}
	}

	/**
	 * Each of d, e and i writes to the daily file first, then returns the value from the matching
	 * android.util.Log call.
	 */
	public static int d(String tag, String msg) {
		appendLog("D",tag,msg, null);
		return Log.d(tag,msg);
	}
	
	public static int e(String tag, String msg) {
		appendLog("E",tag,msg, null);
		return Log.e(tag,msg);
	}

	public static int e(String tag, String msg, Throwable tr) {
		appendLog("E",tag,msg, tr);
		// Also prints to standard error. A null tr throws NullPointerException here, after the
		// file write.
		tr.printStackTrace();
		return Log.e(tag,msg,tr);
	}
	
	/**
	 * Needs mNimbusService from start, or getSystemService throws NullPointerException. The total,
	 * available and threshold values are in bytes and go through d, so they reach both logcat and
	 * the file.
	 */
	public static void dumpMemoryStats() { 
		ActivityManager acty = (ActivityManager)mNimbusService.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		acty.getMemoryInfo(info);
		
		d("ServiceDebugLog","Total mem: " + info.totalMem);
		d("ServiceDebugLog","Available mem: " + info.availMem);
		d("ServiceDebugLog","Threshold (start to kill): " + info.threshold);		
	}

	public static int i(String tag, String msg) {
		appendLog("I", tag,msg, null);
		return Log.i(tag,msg);
	}

	/**
	 * This instance method sets static state, so the last call on any instance wins. The fields
	 * are assigned before dumpMemoryStats because it reads mNimbusService.
	 */
	public synchronized void start(ServiceNimbusCore nimbusService, String additionalCmd, String appName) {
		mNimbusService = nimbusService;
		mAdditionalCmd = additionalCmd;
		mAppName = appName;
		// Log memory stats at startup
		dumpMemoryStats();
	}
	
	private static final Comparator comparator = new Comparator() // orders files by last-modified time
	{
		public int compare(File f1, File f2)
		{
			// Ascending order: older files sort first, and equal times return 0.
			return (f1.lastModified() > f2.lastModified()) ? 1 : ((f1.lastModified() < f2.lastModified()) ? -1 : 0);
		}

		// The raw Comparator interface requires this Object overload. It casts both arguments, so
		// a non-File element throws ClassCastException.
		@Override
		public int compare(Object o1, Object o2)
		{
			return compare((File) o1, (File) o2);
		}
	};
	
	/**
	 * Returns a one-shot dump of the logcat buffer, or null if the process cannot be started or
	 * read.
	 */
	public static String getDebugLog() {
	    // -d dumps the buffer and exits instead of streaming; -v time prefixes each line with its
	    // time.
	    String cmd = "logcat -d -v time ";
	    cmd += "libdriver:D ";
	    cmd += "NimbusService:D ";
	    // The extra filter is inserted verbatim, so it must end with a space or it fuses with the
	    // next entry. Each tag:D entry shows that tag at debug level and above.
	    cmd += mAdditionalCmd;
	    cmd += "System.err:D ";
	    cmd += "dalvikvm:D ";
	    cmd += "AndroidRuntime:D ";
	    // *:S silences every tag not listed before it.
	    cmd += "*:S ";
	    
	    try {

	        Process p = Runtime.getRuntime().exec(cmd);
	        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
	        
	        StringBuilder log = new StringBuilder();
	        String line;
	        
	        // readLine strips line endings, so "\n" is added back to keep the lines separate.
	        while ((line = in.readLine()) != null) {
	            log.append(line);
	            log.append("\n");
	        }
	        in.close();
	        p.destroy();
	        return log.toString();
	    }
	    catch(IOException ex){
	    }
	    
	    return null;
	}
	
	/**
	 * Does nothing when getDebugLog returns null. Otherwise it saves the dump to debug_log.txt in
	 * private mode, replacing earlier content, then shows a dialog that requires a description
	 * before sending.
	 */
	public static void sendDebugLog(final Context context) {
		
		String debugLog = getDebugLog();
		if (debugLog == null)
			return;

		try (FileOutputStream o = context.openFileOutput("debug_log.txt", Context.MODE_PRIVATE)) {
			// Write failures are ignored, and the dialog still appears.
			o.write(debugLog.getBytes());
		} catch (Exception ex) {
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle("Send Error Report");
		
		alert.setMessage("Please describe the app error you are experiencing, in as much detail as possible and using examples.");

		final EditText in = new EditText(context);
		
		in.setLines(3);
		in.setMinLines(3);
		
		alert.setView(in);

		alert.setPositiveButton("Send", null);

		// An empty listener is enough, because the dialog dismisses itself after a negative click.
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		final AlertDialog dialog = alert.create();

		// Attach the positive button's handler once shown, so the dialog stays open when no description is given.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog0) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String msg = in.getText().toString();
						// Only an empty string is rejected; whitespace-only text is sent.
						if(msg.isEmpty()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							// This prompt can't be cancelled. After Ok, the user returns to the
							// report dialog, which is still open.
							builder.setMessage("Please describe the app error you are experiencing.")
							.setCancelable(false)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog0, int id) {
									dialog0.cancel();
								}
							});

							AlertDialog alert = builder.create();
							alert.show();	
							
							return;
						}
						
						// Passes the description, context, service and app name to SendEmailTask,
						// then closes the report dialog.
						new SendEmailTask().execute(msg, context, mNimbusService, mAppName);
						
						dialog.dismiss();
					}
				});
			}
		});

		dialog.show();
	}
}
