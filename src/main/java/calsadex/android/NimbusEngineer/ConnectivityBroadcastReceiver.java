package calsadex.android.NimbusEngineer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a connectivity change to ServiceNimbus, whose onStartCommand wakes the service thread.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent serviceIntent = new Intent(context, ServiceNimbus.class);
		serviceIntent.setAction(intent.getAction());
		context.startService(serviceIntent);
	}
}
