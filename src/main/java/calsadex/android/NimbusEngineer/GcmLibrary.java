package calsadex.android.NimbusEngineer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import calsadex.android.NimbusCore.ServiceDebugLog;
import calsadex.android.NimbusCore.ServiceNimbusCore;

/**
 * Wraps Firebase Cloud Messaging token handling and reports results to the caller's Handler as
 * message what=100.
 */
public class GcmLibrary {
	
	Handler mHandler;

	String mRegid;
	
	String mServer;

	private boolean checkPlayServices(Activity activity) {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(activity);
		if (result != ConnectionResult.SUCCESS) {
			googleAPI.getErrorDialog(activity, result,
					9000, null).show();
			
			return false;
		}
		return true;
	}

	/**
	 * The production server uses the default FirebaseApp. Any other server gets its own
	 * FirebaseApp named after the server string, with that string as the sender ID and the
	 * project, API key and app ID copied from the default app, so a default app must already
	 * exist.
	 */
	private FirebaseMessaging getFirebaseMessagingInstance(Activity activity) {
		if (mServer.equals(ServiceNimbusCore.mProductionFCM))
			return FirebaseMessaging.getInstance();
		else {

			FirebaseApp firebaseApp=null;
			// getInstance throws IllegalStateException while no app with this name exists, so the
			// first call falls through to initializeApp and later calls reuse that app.
			try {
				firebaseApp = FirebaseApp.getInstance(mServer);
			} catch(IllegalStateException ex){
				ex.printStackTrace();
			}
			if (firebaseApp==null) {
				firebaseApp = FirebaseApp.initializeApp(activity,
						new FirebaseOptions.Builder()
								.setProjectId(FirebaseApp.getInstance().getOptions().getProjectId())
								.setApiKey(FirebaseApp.getInstance().getOptions().getApiKey())
								.setApplicationId(FirebaseApp.getInstance().getOptions().getApplicationId())
								.setGcmSenderId(mServer).build(), mServer);
			}

			return firebaseApp.get(FirebaseMessaging.class);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 */
	private void registerInBackground(final Activity activity) {
		new AsyncTask() {
			@Override
			protected String doInBackground(Object... params) {
				String msg;
				try {
					// Tasks.await blocks until the token arrives, which is why this runs in
					// doInBackground rather than on the main thread.
					mRegid = Tasks.await(getFirebaseMessagingInstance(activity).getToken());

					msg = "Device registered, registration ID=" + mRegid;

					// arg1=1 means success, and obj carries the token.
					mHandler.obtainMessage(100, 1, -1, mRegid).sendToTarget();
				} catch (Exception ex) {
					ex.printStackTrace();
					String myString = activity.getString(R.string.unknown_error);
					// Only SERVICE_NOT_AVAILABLE gets the connection error text; every other
					// failure gets the generic text. Tasks.await wraps the failure, so its cause
					// carries the text.
					if ("SERVICE_NOT_AVAILABLE".equals((ex.getCause() != null ? ex.getCause() : ex).getMessage())) {
						myString = activity.getString(R.string.connect_error);
					}

					Bundle bundle = new Bundle();
					bundle.putString("exteror", ex.getMessage());
					// arg1=2 means failure, and obj carries user-facing text. The raw exception
					// message goes in the data bundle under "exteror".
					Message msgmsg = mHandler.obtainMessage(100, 2, -1, myString);
					msgmsg.setData(bundle);
					msgmsg.sendToTarget();
					msg = ex.getMessage();
					// If there is an error, don't just keep trying to register.
					// Require the user to click a button again, or perform
					// exponential back-off.
				}
				return msg;
			}

			@Override
			protected void onPostExecute(Object msg) {
				ServiceDebugLog.i("NimbusService",
						msg + "\n");
			}
		}.execute(null, null, null);
	}

	/**
	 * Un-Registers the application on GCM servers asynchronously.
	 */
	private void unregisterInBackground(final Activity activity) {
		new AsyncTask() {
			@Override
			protected String doInBackground(Object... params) {
				String msg;
				try {
					Tasks.await(getFirebaseMessagingInstance(activity).deleteToken());
					msg = "Device unregistered";
				} catch (Exception ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(Object msg) {
				ServiceDebugLog.i("NimbusService",
						msg + "\n");
			}
		}.execute(null, null, null);
	}
	
	/**
	 * The handler and server are stored first because the background task reads them. A token
	 * cached for the same server is reported straight away without contacting Firebase. True
	 * means Play Services are available, not that registration has finished.
	 */
	public boolean register(Activity activity, Handler handler, String server) {
		mHandler = handler;
		if (!server.equals(mServer)) mRegid = null;
		mServer = server;
		
		if (checkPlayServices(activity)) { 
			if (mRegid == null)
				registerInBackground(activity);
			else
				mHandler.obtainMessage(100, 1, -1, mRegid).sendToTarget();
			
			return true;
		}
		else {
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
			builder.setMessage("Failed to register with Google Cloud Messaging, please follow the on screen instructions and try again.")
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert=builder.create();
			alert.show();  
		}
		
		return false;
	}
	
	/**
	 * mServer must be set before the task runs so the token is deleted from this server's
	 * FirebaseApp.
	 */
	public void unregister(Activity activity, String server) {
		mServer = server;
		mRegid = null;
		unregisterInBackground(activity);
	}
}
