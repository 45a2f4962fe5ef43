package calsadex.android.NimbusEngineer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import calsadex.android.NimbusCore.ServiceDebugLog;

/**
 * Forwards FCM callbacks to ServiceNimbus in the same process. Binding completes asynchronously,
 * so callbacks that arrive first are held and replayed once connected.
 */
public class ServiceMessaging extends FirebaseMessagingService {

	protected ServiceNimbus NimbusService = null;
	
	private RemoteMessage mMessage = null;
	
	private boolean mMessagesDeleted = false;
	
	private String mTokenChanged = null;
	
	/**
	 * Each held item is cleared after delivery so a later reconnect does not deliver it twice.
	 * Firebase calls back on a worker thread and the binding runs on the main thread, so the
	 * callbacks, this replay and the clearing of NimbusService hold this service's lock.
	 */
	protected synchronized void OnServiceConnected(){
		if (NimbusService != null) {
			if (mMessage != null) {
				NimbusService.onMessageReceived(mMessage);
				mMessage = null;
			}
			
			if (mMessagesDeleted) {
				NimbusService.onMessagesDeleted();
				mMessagesDeleted = false;
			}
			
			if (mTokenChanged != null) {
				NimbusService.onGCMTokenChanged(mTokenChanged);
				mTokenChanged = null;
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// BIND_AUTO_CREATE starts ServiceNimbus if it is not already running.
		bindService(new Intent(this, ServiceNimbus.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public synchronized void onDeletedMessages() {
		if (NimbusService != null) {
			NimbusService.onMessagesDeleted();
		}
		else {
			mMessagesDeleted = true;
		}
	}

	@Override
	public synchronized void onDestroy() {
		//clients must unbind, otherwise the service is destroyed (and connection is lost)
		super.onDestroy();
		
		unbindService(mConnection);
		
		// Clearing the reference makes any late callback buffer instead of calling into an unbound
		// service.
		NimbusService = null;
	}
	
	/**
	 * Message has been received
	 * if we have established a connection to the service, pass intent directly to it
	 * otherwise cache message (for the time being there will be only one) and send to
	 * service when bound
	 */
	@Override
	public synchronized void onMessageReceived(RemoteMessage message) {
		ServiceDebugLog.i("NimbusService", "From: " + message.getFrom());

		// Check if message contains a data payload.
		if (message.getData().size() > 0) {
			ServiceDebugLog.i("NimbusService", "Message data payload: " + message.getData());

		}
		
		if (NimbusService != null) {
			NimbusService.onMessageReceived(message);
		}
		else {
			// Only the latest undelivered message is kept; an earlier one is overwritten.
			mMessage = message;
		}
	}

	@Override
	public synchronized void onNewToken(String token) {
		ServiceDebugLog.i("NimbusService", "Refreshed token: " + token);

		if (NimbusService != null) {
			NimbusService.onGCMTokenChanged(token);
		}
		else {
			// Only the latest token is kept, since an older one is superseded.
			mTokenChanged = token;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
        	NimbusService = ((ServiceNimbus.LocalBinder)service).getService();
        	
        	// Delivers anything that arrived before the bind completed.
        	OnServiceConnected();
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
        	// Callbacks from now on are buffered until the service reconnects.
        	synchronized (ServiceMessaging.this) {
        		NimbusService = null;
        	}

        }
    };
}
