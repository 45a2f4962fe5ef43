/*
 * Abstract base for the app's screens. onCreate installs a custom title bar and the subclass's
 * layout, wires a popup menu button, then starts ServiceNimbus and binds to it. The binding
 * callback stores the service in NimbusService and calls OnServiceConnected, which sets
 * mServiceConnected and shows the version in the title. Until then NimbusService is null, so menu
 * actions and state updates check it first. Subclasses choose which menu items appear through the
 * allow hooks, and the Bluetooth device picker is shared through mDialog by
 * SelectBluetoothDevices, RefreshBluetoothDevices and BluetoothScanning.
 */
package calsadex.android.NimbusEngineer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import calsadex.android.NimbusCore.ActivityBaseCore;
import calsadex.android.NimbusCore.ServiceDebugLog;
import calsadex.android.NimbusCore.ServiceNimbusCore;

public abstract class ActivityBase extends ActivityBaseCore implements PopupMenu.OnMenuItemClickListener
{
	/**
	 * Bluetooth device picker; null until SelectBluetoothDevices first shows it, after which it
	 * holds the most recently shown picker. Refresh and scanning updates are ignored while it is
	 * null.
	 */
	protected AlertDialog mDialog = null;
	/**
	 * Bound service: null before the binding completes, after a disconnect and after onDestroy.
	 */
	protected ServiceNimbus NimbusService = null;

	/**
	 * The cast expects ServiceNimbus to hand back its LocalBinder; any other binder type would
	 * throw ClassCastException here.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceNimbus.LocalBinder binder = (ServiceNimbus.LocalBinder)service;
			NimbusService = binder.getService();
			OnServiceConnected();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			NimbusService = null;
		}
	};

	/**
	 * Shows the picker's progress view while a scan runs and hides it otherwise; does nothing
	 * before the picker exists.
	 */
	protected void BluetoothScanning(boolean scanning)
	{
		if (mDialog == null)
			return;

		mDialog.findViewById(R.id.progress).setVisibility(scanning ? View.VISIBLE : View.GONE);
	}

	/**
	 * Layout resource id that each subclass supplies; onCreate passes it to setContentView.
	 */
	abstract int getContentView();

	/**
	 * Hands the bound service to the core base class; the value is null until binding completes.
	 */
	@Override
	protected ServiceNimbusCore getNimbusService()
	{
		return NimbusService;
	};

	/**
	 * Runs from the binding callback on each connect. A subclass override that skips this version
	 * leaves mServiceConnected unset, and updateStateTask will then never call updateState.
	 */
	protected void OnServiceConnected()
	{
		mServiceConnected = true;

		if (NimbusService != null)
		{
			// The title becomes the app name, a space and the service's version string.
			TextView textView = (TextView)findViewById(R.id.titleTextView);
			textView.setText(String.format("%s %s",getResources().getString(R.string.app_name), NimbusService.getAppVersionString()));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// is installed only after the content is set; otherwise the custom title bar is not
		// applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(getContentView());
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		// Layouts without a menu button skip the popup. When the button is present, it opens the
		// same debug_menu and runs onPrepareOptionsMenu so the subclass visibility rules apply,
		// and its clicks reach onOptionsItemSelected through onMenuItemClick.
		final ImageButton menuButton = (ImageButton)findViewById(R.id.menuButton);
		if (menuButton != null)
		{
			menuButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					PopupMenu popup = new PopupMenu(ActivityBase.this, menuButton);
					popup.setOnMenuItemClickListener(ActivityBase.this);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.debug_menu, popup.getMenu());
					onPrepareOptionsMenu(popup.getMenu());
					popup.show();
				}
			});

		}



		// start the background service
		Intent startServiceIntent = new Intent(this, ServiceNimbus.class);
		// Starting the service as well as binding keeps it running when this activity unbinds in
		// onDestroy; a service that is only bound stops once its last client unbinds.
		startService(startServiceIntent);

		// and bind to it
		Intent bindServiceIntent = new Intent(this, ServiceNimbus.class);
		// BIND_AUTO_CREATE creates the service if needed; the binder arrives later through
		// mConnection, not from this call.
		bindService(bindServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.debug_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the bind made in onCreate; the field is then cleared so later checks see no
		// service.
		unbindService(mConnection);
		NimbusService = null;
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		// Popup menu clicks take the same path as options menu clicks.
		return onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		AlertDialog.Builder builder;

		switch (item.getItemId())
		{
			case R.id.sendDebugLog:
				ServiceDebugLog.sendDebugLog(this);
				return true;

			// The cache is cleared only after the user taps Yes; No just closes the dialog.
			case R.id.clearCache:
				builder = new AlertDialog.Builder(this);
				builder.setMessage("Are you sure you want to clear the cache, you will lose all your data?")
					   .setCancelable(true)
					   .setPositiveButton("Yes", new DialogInterface.OnClickListener()
					   {
						   public void onClick(DialogInterface dialog, int id)
						   {
							   NimbusService.clearCache();
							   dialog.cancel();
						   }
					   })
					   .setNegativeButton("No", new DialogInterface.OnClickListener()
					   {
						   public void onClick(DialogInterface dialog, int id)
						   {
							   dialog.cancel();
						   }
					   });

				builder.create().show();
				return true;

			// Opens the picker only when the service is bound; the item is consumed either way.
			case R.id.bluetooth:
				if (NimbusService != null)
					SelectBluetoothDevices();
				return true;

			// Shows the version and the service's IMEI value; with no service bound, the tap is
			// consumed and nothing is shown.
			case R.id.about:
				if (NimbusService == null)
					return true;
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.app_name))
					   .setMessage(String.format("Version: %s %nApp UniqueId: %s", NimbusService.getAppVersionString(), NimbusService.IMEI))
					   .setNegativeButton("Ok", new DialogInterface.OnClickListener()
					   {
						   public void onClick(DialogInterface dialog, int id)
						   {
							   dialog.cancel();
						   }
					   });

				builder.create().show();
				return true;

			// Unrecognised ids go to the framework, which returns false when nothing handles them.
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// enable or disable the items based on the rules set in the derived class.
		if (!allowSendDebugLog())
			menu.findItem(R.id.sendDebugLog).setVisible(false);

		// Each item hidden here must exist in debug_menu, because findItem would return null and
		// setVisible would then throw.
		if (!allowSortOrderMenu())
			menu.findItem(R.id.sortOrder).setVisible(false);

		if (!allowBluetoothMenu())
			menu.findItem(R.id.bluetooth).setVisible(false);

		if (!allowHelpMenu())
			menu.findItem(R.id.help).setVisible(false);

		if (!allowAttachmentMenu())
			menu.findItem(R.id.attachment).setVisible(false);

		return true;
	}

	@Override
	protected void onResume()
	{
		// Wakes the service's messaging on each resume once the service is bound; before the
		// binding completes, this is skipped.
		if (NimbusService != null)
			NimbusService.WakeupGCM();

		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Menu hooks read by onPrepareOptionsMenu: attachment, Bluetooth, help and sort order stay
	 * hidden unless a subclass returns true, while the debug log item stays shown unless a
	 * subclass returns false.
	 */
	protected boolean allowAttachmentMenu()
	{
		return false;
	}

	protected boolean allowBluetoothMenu()
	{
		return false;
	}

	protected boolean allowHelpMenu()
	{
		return false;
	}

	protected boolean allowSendDebugLog()
	{
		return true;
	}

	protected boolean allowSortOrderMenu()
	{
		// default to false for all activities
		return false;
	}

	@Override
	protected void updateState()
	{
		// True only when getSigninError is non-null and no alert is already up; NimbusService is
		// used directly, relying on the null check in updateStateTask. Setting mAlertActive first
		// stops later ticks from signing out again or stacking dialogs.
		if (!(NimbusService.getSigninError() == null || mAlertActive))
		{
			mAlertActive = true;
			NimbusService.signOut();

			AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
			alertBox.setMessage("We have failed to authenticate you on Nimbus, please re-authenticate.")
					.setCancelable(true)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							Intent intent = new Intent(ActivityBase.this, Activity_Bootup.class);
							intent.putExtra(Activity_Bootup.EXTRA_SIGNOUT, true);
							startActivity(intent);
							// Bootup slides in from the left, and finish removes this screen from
							// the back stack.
							overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
							finish();
						}
					});

			Dialog dialog = alertBox.create();
			// The activity itself handles the dismissal of this alert.
			dialog.setOnDismissListener(this);
			dialog.show();
		}

		super.updateState();
	}

	@Override
	protected void updateStateTask()
	{
		// The service-dependent update runs only once the service is bound and OnServiceConnected
		// has run; the core task runs regardless.
		if (NimbusService != null && mServiceConnected)
			updateState();

		super.updateStateTask();
	}

	/**
	 * Rebuilds the picker list from the service's current device array. A null array leaves the
	 * existing list as it was, and nothing happens before the picker exists.
	 */
	protected void RefreshBluetoothDevices()
	{
		if (mDialog == null)
			return;

		ServiceBluetoothBarcode.DeviceInfo[] devices = NimbusService.mBluetoothBarcodeService.getDevices();
		if (devices != null)
		{
			ListView list = (ListView)mDialog.findViewById(R.id.devices);
			BluetoothDevicesAdapter adapter = new BluetoothDevicesAdapter(this, R.layout.bluetooth_entry, devices);
			list.setAdapter(adapter);
		}
	}

	/**
	 * Starts and wakes the Bluetooth barcode service, then picks one message: each later failing
	 * check overwrites the earlier one, so the last failure wins. For example, with Bluetooth off
	 * and location permission missing, the location permission message is shown. Any error skips
	 * the scan and hides the progress view.
	 */
	protected void SelectBluetoothDevices()
	{
		NimbusService.mBluetoothBarcodeService.start();
		NimbusService.mBluetoothBarcodeService.wake();

		boolean error = false;
		String message = "Your device supports Nimbus RFID devices.";
		boolean hasBluetoothLE = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

		// the STK Storm 3 is always reported as unsupported
		if (Build.MODEL.equals("STK Storm 3") || !hasBluetoothLE)
			message = "Your device does NOT support Nimbus RFID devices.";

		// Unlike the support message above, these checks set error, which stops the scan further
		// down.
		if (!NimbusService.mBluetoothBarcodeService.bluetoothEnabled())
		{
			error = true;
			message = "Please enable your Bluetooth!";
		}

		// Android 12 onwards needs the Bluetooth Connect runtime permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
			{
				error = true;
				message = "Please grant Bluetooth permissions, this is required for Bluetooth Low Energy which RFID uses.";
			}
		}

		if (!NimbusService.mGPSService.locationEnabled())
		{
			error = true;
			message = "Please enable Location services, this is required for Bluetooth Low Energy which RFID uses.";
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			error = true;
			message = "Please grant Location permissions, this is required for Bluetooth Low Energy which RFID uses.";
		}

		// Inflated with a null parent because the dialog supplies the container.
		View layout = getLayoutInflater().inflate(R.layout.bluetooth_devices, null);
		final ListView devicesView = (ListView)layout.findViewById(R.id.devices);
		// Tapping a device connects to its address and closes the picker. mDialog is already set
		// when any row can be tapped, because rows are only filled after the dialog is shown.
		devicesView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id)
			{
				ServiceBluetoothBarcode.DeviceInfo info = (ServiceBluetoothBarcode.DeviceInfo)devicesView.getItemAtPosition(position);
				NimbusService.mBluetoothBarcodeService.connectToDevice(info.Address);
				mDialog.dismiss();
			}
		});

		TextView messageView = (TextView)layout.findViewById(R.id.message);
		messageView.setText(message);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select a device...");
		builder.setView(layout);
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		// mDialog must be set before RefreshBluetoothDevices and BluetoothScanning run, since both
		// return early while it is null.
		mDialog = builder.show();

		if (!error)
		{
			// Scans for 10 * 1000 = 10000 ms. The boolean result drives the progress view, and the
			// list shows the devices the service holds at that moment.
			boolean scanning = NimbusService.mBluetoothBarcodeService.scanStart(10 * 1000);
			RefreshBluetoothDevices();
			BluetoothScanning(scanning);
		}
		else
			BluetoothScanning(false);
	}

	/**
	 * Fixed-array adapter for the picker. The array must be non-null because getCount reads its
	 * length, and RefreshBluetoothDevices only builds an adapter for a non-null array.
	 */
	public class BluetoothDevicesAdapter extends BaseAdapter
	{
		int                                 layoutResourceId;
		Context                             context;
		ServiceBluetoothBarcode.DeviceInfo[] data;

		public BluetoothDevicesAdapter(Context context, int layoutResourceId, ServiceBluetoothBarcode.DeviceInfo[] data)
		{
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@Override
		public int getCount()
		{
			return data.length;
		}

		@Override
		public ServiceBluetoothBarcode.DeviceInfo getItem(int position)
		{
			return data[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Reuses a recycled row when one is given. Each row shows the device's toString text, is
		 * checked when the device reports Connected, and carries the device as its tag.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			if (row == null)
				row = ((Activity)context).getLayoutInflater().inflate(layoutResourceId, parent, false);

			ServiceBluetoothBarcode.DeviceInfo device = getItem(position);
			CheckedTextView textView = (CheckedTextView)row.findViewById(R.id.name);
			if (device != null)
			{
				textView.setText(device.toString());
				textView.setChecked(device.Connected);
			}

			// force the text colour to grey
			textView.setTextColor(0xFF808080);
			row.setTag(device);
			return row;
		}
	}
}
