/*
 * Finds, connects to and reads from Bluetooth tag readers, and also runs a Google Play services
 * camera barcode scan. Results go to a caller-supplied Handler as MSG_STATE_CHANGED,
 * MSG_DATA_RECEIVED and MSG_DEVICES_CHANGED messages. start() launches one ConnectThread that
 * loops over mState. On each pass it lists bonded classic readers, starts a timed LE scan, and
 * then either opens an RFCOMM socket and reads text lines in its own inner loop, or opens a GATT
 * link whose callbacks in bleGattCallback move the state on. mState, mDevices and the address
 * fields are shared between that thread, the scan and GATT callbacks, and callers such as
 * trigger(), connectToDevice() and getDevices(). setHandler() is expected before start(), since
 * the scan and connect code post to mHandler, and start() before connectToDevice(), which needs
 * the map that start() creates.
 */
package calsadex.android.NimbusEngineer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.moduleinstall.InstallStatusListener;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import calsadex.android.NimbusCore.ServiceDebugLog;

@RequiresApi(api = Build.VERSION_CODES.O)
public class ServiceBluetoothBarcode 
{
	private static final String LOG_TAG = "BluetoothBarcodeService";

    private static final UUID MY_UUID_RFCOMM = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");  // "Serial Port"
    /**
     * Service and data characteristic that onServicesDiscovered looks for; reader text arrives on
     * the characteristic and writeMLDP sends commands through it.
     */
    private static final UUID UUID_MLDP_PRIVATE_SERVICE = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    private static final UUID UUID_MLDP_DATA_PRIVATE_CHAR = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    /**
     * Descriptor on the data characteristic that is given the enable-notification value, so value
     * changes reach onCharacteristicChanged.
     */
    private static final UUID UUID_CHAR_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Base for a caller's Handler that turns MSG_STATE_CHANGED into toasts on the given context;
     * being abstract, it must be subclassed before use.
     */
    @SuppressLint("HandlerLeak")
	public static abstract class BluetoothBarcodeHandler extends Handler
    {
    	Context mContext;
		public BluetoothBarcodeHandler(Context context)
		{
			mContext = context;
		}

		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg)
		{
			// Only MSG_STATE_CHANGED is acted on here; data and device-list messages fall through
			// with no effect.
			switch (msg.what) {
			case MSG_STATE_CHANGED:
				// obj is the label passed to setState(int, String); the one-argument setState
				// posts null, so stop() for example shows "Bluetooth device: Unknown
				// disconnected".
				String foundDevice = msg.obj instanceof String ? msg.obj.toString() : "Unknown";
				// arg1 is the new state; STATE_LISTEN and STATE_FAILED have no case and show
				// nothing.
				switch (msg.arg1) {
				case STATE_CONNECTED:
					Toast.makeText(mContext, "Connected to bluetooth device: " + foundDevice, Toast.LENGTH_LONG).show();
					break;
				case STATE_VALIDATING:
					Toast.makeText(mContext, "Validating bluetooth device: " + foundDevice, Toast.LENGTH_LONG).show();
					break;
				case STATE_CONNECTING:
					Toast.makeText(mContext, "Connecting to bluetooth device: " + foundDevice, Toast.LENGTH_LONG).show();
					break;
				case STATE_NONE:
					Toast.makeText(mContext, "Bluetooth device: " + foundDevice +" disconnected", Toast.LENGTH_LONG).show();
					break;
				}
				break;
			}
		}
    }
        
    private Context mContext;
    private Handler mHandler;
    /**
     * Null when the platform has no Bluetooth adapter; run() then posts STATE_FAILED and ends at
     * once.
     */
    private final BluetoothAdapter mAdapter;
	/**
	 * One entry per reader in mDevices, keyed by Address; classic entries come from the bonded
	 * list in scanStart, BLE entries from bleScanCallback.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	class DeviceInfo {
    	public String Name;
    	public String Address;
    	/**
    	 * Set for bonded classic readers and for the current mDevice; BLE entries from the scan
    	 * callback leave it null, so no socket is opened for them.
    	 */
    	public BluetoothDevice Device;
    	/**
    	 * Refreshed only by getDevices(), by comparing against mConnectedDeviceAddress.
    	 */
    	public Boolean Connected;
    	/**
    	 * True selects the GATT command in trigger(); false sends the escape command over the
    	 * serial stream.
    	 */
    	public Boolean RFID;
    	public Boolean BluetoothLE;
		@NonNull
		@Override
    	public String toString() 
    	{
    		// List label: the name, then the address in parentheses; a name the platform did not
    		// report prints as "null".
    		return Name+" ("+Address+")";
    	}
    }
	/**
	 * Address-to-DeviceInfo map created by start(); until then it is null and connectToDevice and
	 * getDevices return early. It is concurrent because the connect thread, the LE scan callback
	 * and getDevices all use it.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private Map mDevices;
	/**
	 * Set by connectToDevice; STATE_LISTEN connects to it ahead of any scanned address and then
	 * clears it, and while a GATT link is up its presence makes the thread drop that link.
	 */
	private String mRequestDeviceAddress;
    /**
     * Last address the LE scan reported with the accepted name; cleared at each scan start so a
     * result from an earlier scan is not reused.
     */
    private String mFoundLEAddress;
	/**
	 * Address of the link that is up, classic or GATT; trigger() needs it present in mDevices, and
	 * it is cleared when the GATT link goes down.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private String mConnectedDeviceAddress;

	// MLDP data characteristic and queues for GATT descriptor / characteristic writes (one at a time)
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private BluetoothGattCharacteristic mldpDataCharacteristic;
	/**
	 * The head of each queue is the write in flight; onDescriptorWrite and onCharacteristicWrite
	 * remove it and start the next, and a new write starts at once only when it is the sole entry.
	 */
	private final Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<>();
	private final Queue<BluetoothGattCharacteristic> characteristicWriteQueue = new LinkedList<>();

    // Bluetooth SPP Connection state
	private static final int STATE_NONE = 0;
	/**
	 * The thread waits for the LE scan to find a reader, or for a requested address, before
	 * opening GATT.
	 */
	private static final int STATE_LISTEN = 1;
	private static final int STATE_CONNECTING = 2;
	/**
	 * GATT link is up but the data characteristic has not been found yet; the thread only polls in
	 * this state.
	 */
	private static final int STATE_VALIDATING = 3;
	private static final int STATE_CONNECTED = 4;
	/**
	 * Posted only when there is no adapter, with an error text in place of a device label.
	 */
	private static final int STATE_FAILED = 5;


	// Message types sent to Application
	private static final int MSG_STATE_CHANGED = 64;
	/**
	 * arg1 is the text length, arg2 the data type (RFID1 or RFID2) and obj the text itself.
	 */
	private static final int MSG_DATA_RECEIVED = 65;
	/**
	 * arg1 carries one of the MSG_DEVICES_CHANGED_* reasons; every post in this class sends a null
	 * obj.
	 */
	private static final int MSG_DEVICES_CHANGED = 69;

	// Message data type indicates an RFID tag was read
	private static final int MSG_DATA_TYPE_RFID1 = 1;
	/**
	 * Tag line read from the GATT data characteristic, and the value trigger() returns for a BLE
	 * reader.
	 */
	private static final int MSG_DATA_TYPE_RFID2 = 2;

	// Flags sent as part of MSG_DEVICES_CHANGED message to indicate reason for update
	private static final int MSG_DEVICES_CHANGED_DEVICE = 7;
	/**
	 * Sent when an LE scan starts; SCAN_STOP follows when stopScanTask ends it.
	 */
	private static final int MSG_DEVICES_CHANGED_SCAN_START = 1;
	private static final int MSG_DEVICES_CHANGED_SCAN_STOP = 6;
	
	// thread state
	private synchronized void setState(int state)
    {
    	mState = state;
    	// With no handler the state still changes but no one is told; obj stays null, so there is
    	// no device label.
    	if (mHandler != null) 
    		mHandler.obtainMessage(MSG_STATE_CHANGED,state, -1).sendToTarget();
    }

	/**
	 * Same as setState(int), but attaches a label (device name and address, or an error text) as
	 * obj for the handler's toast.
	 */
	private synchronized void setState(int state, String connectedDevice)
	{
		mState = state;
		if (mHandler != null)
			mHandler.obtainMessage(MSG_STATE_CHANGED,state, -1, connectedDevice).sendToTarget();
	}

	// Scan method to read bar code using Google Play Services
	// Check if Google barcode scanner module is installed, installs it and scanner.startScan will complete & attempt install
	public void CheckGmsBarcodeScannerModule()
	{
		// Asks whether the scanner module is present. If it is, the scan starts at once; if not,
		// barcodeScannerModuleInstall installs it and starts the scan on success. Both steps are
		// asynchronous, so this returns before any scan happens.
		ModuleInstallClient moduleInstallClient = ModuleInstall.getClient(mContext);
		GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(mContext);
		moduleInstallClient
				.areModulesAvailable(scanner)
				.addOnSuccessListener(
						response -> {
							if (response.areModulesAvailable()) {
								ServiceDebugLog.i(LOG_TAG, "Barcode scanner module already installed");
								// Barcode scanner already installed, Start scan
								GmsBarcodeStartScan();
							} else {
								ServiceDebugLog.i(LOG_TAG, "Installing Barcode scanner module...");
								// Barcode scanner module not installed, install it and scanner.startScan will complete
								Toast.makeText(mContext, "Please wait, installing barcode scanner...", Toast.LENGTH_LONG).show();
								barcodeScannerModuleInstall();
							}
						})
				.addOnFailureListener(
						e -> {
							// Reached when the availability query itself fails; no install or scan
							// follows.
							Toast.makeText(mContext, "Failed to install barcode scanner module!", Toast.LENGTH_LONG).show();
							ServiceDebugLog.e(LOG_TAG, "Failed to install barcode scanner module", e);
						});
	}
	// barcode scanner module installation
	private void barcodeScannerModuleInstall() {
		// Requests the module with a progress listener attached; both success branches start the
		// scan, since an already installed module and a freshly installed one are equally usable.
		ModuleInstallProgressListener listener = new  ModuleInstallProgressListener();
		GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(mContext);
		ModuleInstallRequest moduleInstallRequest =
				ModuleInstallRequest.newBuilder()
						.addApi(scanner)
						// Set the progress listener to get installation progress updates.
						.setListener(listener)
						.build();
		ModuleInstall.getClient(mContext)
				.installModules(moduleInstallRequest)
				.addOnSuccessListener(
						response -> {
							if (response.areModulesAlreadyInstalled()) {
								ServiceDebugLog.i(LOG_TAG, "Barcode scanner module already installed");
								// Barcode scanner already installed, Start scan
								GmsBarcodeStartScan();
							} else {
								ServiceDebugLog.i(LOG_TAG, "Barcode scanner module installation completed");
								// Barcode scanner module installation completed, Start scan
								GmsBarcodeStartScan();
							}
						})
				.addOnFailureListener(
						e -> {
							Toast.makeText(mContext, "Failed to install barcode scanner module!", Toast.LENGTH_LONG).show();
							ServiceDebugLog.e(LOG_TAG, "Failed to install barcode scanner module", e);
						});
	}

	// Start barcode scanner using Google Play Services
	void GmsBarcodeStartScan() {
		// Opens the Play services scanning screen; only a successful scan posts a message, while a
		// cancel or a failure is only logged.
		GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(mContext);
		scanner.startScan()
				.addOnSuccessListener((Barcode barcode) -> {
					// Task completed successfully
					ServiceDebugLog.i(LOG_TAG, "Barcode scanned " + barcode.getRawValue()+". type "+barcode.getFormat());
					barcode.getFormat();
					String s = barcode.getRawValue();
					// Posted with MSG_DATA_TYPE_RFID1, the same type the serial reader's lines
					// use, with the raw value length in arg1.
					mHandler.obtainMessage(MSG_DATA_RECEIVED,s.length(), MSG_DATA_TYPE_RFID1, s).sendToTarget();
				})
				.addOnCanceledListener(new OnCanceledListener() {
					@Override
					public void onCanceled() {
						ServiceDebugLog.i(LOG_TAG, "Barcode scan cancelled");
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						ServiceDebugLog.e(LOG_TAG, "Barcode scan failure: " + e.toString());
					}
				});
	}
	/**
	 * Public entry for a camera scan; it goes through the module check so the first scan on a
	 * device also works.
	 */
	public void PerformGmsBarcodeScan()
	{
		CheckGmsBarcodeScannerModule();
	}
	/**
	 * Receives install updates for barcodeScannerModuleInstall; progress info is present only
	 * while bytes are downloading.
	 */
	final class ModuleInstallProgressListener implements InstallStatusListener {
		@Override
		public void onInstallStatusUpdated(ModuleInstallStatusUpdate update) {

			// Calculate total progress
			ModuleInstallStatusUpdate.ProgressInfo progressInfo = update.getProgressInfo();

			// Progress info is only set when modules are in the progress of downloading.
			if (progressInfo != null) {

				// Calculate the current progress
				long currentProgress = progressInfo.getBytesDownloaded();
				long totalProgress = progressInfo.getTotalBytesToDownload();
				// Whole-number percent, e.g. 50 of 200 bytes gives (100*50)/200 = 25; multiplying
				// first keeps small ratios from truncating to 0.
				long percentage = (100 * currentProgress) / totalProgress;
			}
		}
	}

	// The Handler that receives state, data and device list messages
	@SuppressLint("HandlerLeak")
	public void setHandler(Handler handler)
	{
		// Affects only messages obtained after this call; messages already posted still go to the
		// earlier handler.
		mHandler = handler;
	}

	public boolean bluetoothEnabled() 
	{
    	// The connect thread parks in STATE_NONE while this is false.
    	if (!mAdapter.isEnabled()) return false;
    	else return true;
	}

	public void connectToDevice(String address) 
	{
		// mDevices exists only after start(), so a request made earlier is dropped.
		if (mDevices == null) return;
		// Picked up by the thread in STATE_LISTEN, or in STATE_CONNECTED, where it first tears
		// down the current GATT link.
		mRequestDeviceAddress = address;
		// Ends a wait() the thread may be parked in, so the request is handled without waiting for
		// a timeout.
		wake();
	}

	/**
	 * Returns a snapshot array of known readers with Connected recomputed, or null when none are
	 * known or start() has not run.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public DeviceInfo[] getDevices()
	{
		if (mDevices == null || mDevices.size() <=0) return null;
		DeviceInfo[] devices;
		for (DeviceInfo dev : (Collection<DeviceInfo>)mDevices.values()) {
			// True only for the entry whose address matches the active link; the flag is written
			// on the shared DeviceInfo objects themselves.
			dev.Connected = dev.Address.equals(mConnectedDeviceAddress);
		}
		devices = new DeviceInfo[mDevices.size()];
		// toArray fills the pre-sized array; if the map grew in between, it returns a new, larger
		// array instead.
		devices = (DeviceInfo[]) mDevices.values().toArray(devices);
		return devices;
	}

	/**
	 * Only keeps the context and the default adapter; nothing runs until start().
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	public ServiceBluetoothBarcode(Context context) 
	{
        // Hardware
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mContext = context;
        mState = ServiceBluetoothBarcode.STATE_NONE;
    }
	/**
	 * Read by the connect thread's switch on every pass. It is written both through setState and
	 * directly by that thread, and the direct writes post no message.
	 */
	private int mState = ServiceBluetoothBarcode.STATE_NONE;
    private ConnectThread mConnectThread;

	/**
	 * True from start() until run() exits and clears mConnectThread, including while it is
	 * halting.
	 */
	public boolean isRunning()
	{
		return mConnectThread != null;
	}

	/**
	 * Starts a discovery pass on the running thread; false when no thread exists, otherwise the
	 * inner scanStart's result.
	 */
	public boolean scanStart(int timeOut)
	{
		ConnectThread connectThread = mConnectThread;
		if (connectThread == null) return false;
		// Runs under the thread object's monitor, the same one its wait() and notify() calls use.
		synchronized (connectThread) {
			return connectThread.scanStart(timeOut);
		}
	}
	
    /**
     * Set up any threads that need to interact with the other device
     */
    public synchronized void start() 
    {
        // Nothing to do if a thread is already running and not halting
        if (mConnectThread != null && !mConnectThread.isHalting()) return;

        // A new map each time a new thread starts, so readers found by an earlier thread are
        // forgotten.
        mDevices = new ConcurrentHashMap();

        // Start the thread to manage the connection and perform transmissions
        mConnectThread = new ConnectThread();
        // The new thread's first pass acts on the current mState, normally STATE_NONE, which
        // starts a scan.
        mConnectThread.start();

    }
    
    /**
     * Stop all threads
     */
    public synchronized void stop() {
        ServiceDebugLog.d(LOG_TAG, "Stop");

        if (mConnectThread != null) 
        {
        	// halt() only asks the thread to end; run() does the cleanup and clears mConnectThread
        	// later, so isRunning() can stay true for a while.
        	mConnectThread.halt();
        }

        // Posted at once, without a label, before the thread has actually stopped.
        setState(STATE_NONE);
    }
    
    /**
     * Notifies the thread's monitor to end any wait() in run() or disconnect(); does nothing when
     * no thread exists.
     */
    public void wake()
    {
    	if (mConnectThread != null) {
    		synchronized (mConnectThread) {
    			mConnectThread.notify();
    		}
    	}
    }

	public int trigger()
    {
    	// Needs both STATE_CONNECTED and a map entry for the link's address; otherwise nothing is
    	// sent and 0 is returned.
    	if (mState == STATE_CONNECTED
    		&& (mConnectedDeviceAddress != null && mDevices.containsKey(mConnectedDeviceAddress))) {
    		if (((DeviceInfo) mDevices.get(mConnectedDeviceAddress)).RFID) {
				// A reader flagged RFID gets a text command over GATT; its reply arrives later as
				// an RFID2 line from onCharacteristicChanged.
				writeMLDP("r:01\r");
				return(MSG_DATA_TYPE_RFID2);
    		} else {
    			final byte[] msg = "eZ\r".getBytes();
    			// The 'e' placeholder becomes byte 27, so the bytes sent are ESC, 'Z', CR.
    			msg[0] = 27; //write escape character
    			write(msg, 0, msg.length);
    			// The return value tells the caller which data type the reply will carry.
    			return(MSG_DATA_TYPE_RFID1);
    		}
    	} else {
    		return(0);
    	}
    }
    
    // Write to the ConnectedThread
    void write(byte[] buffer, int offset, int count)
    {
        ConnectThread connectThread;
        synchronized (this) 
        {
            // Dropped silently unless connected; the thread reference is copied under the lock,
            // and the stream write then runs without holding it.
            if (mState != STATE_CONNECTED) return;
            connectThread = mConnectThread;
        }
        connectThread.write(buffer, offset, count);
    }
    /**
     * Same guard and hand-off as write(), but routed to the GATT write queue instead of the serial
     * stream.
     */
    void writeMLDP(String message) {
        ConnectThread connectThread;
        synchronized (this)
        {
            if (mState != STATE_CONNECTED) return;
            connectThread = mConnectThread;
        }
        connectThread.writeMLDP(message);
    }

	/**
	 * Receives LE results while a scan started by scanStart runs; a reader is accepted only by its
	 * advertised name.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private final ScanCallback bleScanCallback = new ScanCallback() {
		@SuppressLint("MissingPermission")
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			String nameBt, addressBt;
			try {
				nameBt = result.getDevice().getName();
				addressBt = result.getDevice().getAddress();
				ServiceDebugLog.e(LOG_TAG, "LE Device: "+nameBt+"-"+addressBt);
				// Only the "LCS RFID" reader is accepted
				if (nameBt == null) return;
				if (nameBt.equals("LCS RFID")) {
					// Updated on every matching result, even for a reader already listed, so
					// STATE_LISTEN has the latest address.
					mFoundLEAddress = addressBt;
					if (!mDevices.containsKey(addressBt)) {
						DeviceInfo deviceInfo = new DeviceInfo();
						deviceInfo.Name = nameBt;
						deviceInfo.Address = addressBt;
						// Device stays null; the thread reaches BLE readers through
						// getRemoteDevice with the address instead.
						deviceInfo.RFID=deviceInfo.BluetoothLE=true;
						mDevices.put(addressBt, deviceInfo);
						// Posted only for a reader not yet in the map, so repeated advertisements
						// do not repeat the message.
						mHandler.obtainMessage(MSG_DEVICES_CHANGED, MSG_DEVICES_CHANGED_DEVICE, 0, null).sendToTarget();
					}
				}
			} catch (Exception ex){
				ServiceDebugLog.e(LOG_TAG, "Oops, exception caught in " + ex.getStackTrace()[0].getMethodName() + ": " + ex.getMessage());
			}
		}
	};

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private final BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {
		// Partial line carried between notifications; it belongs to the callback object, so it
		// outlives a single connection.
		private String sLineBuffer = "";
		@SuppressLint("MissingPermission")
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			BluetoothDevice btDevice;
			try {
				// On success, connect and disconnect both move the state; with any other status
				// only a disconnect is acted on, and a connect report is ignored.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						btDevice = gatt.getDevice();
						ServiceDebugLog.i(LOG_TAG, "Connected to BLE device");
						// Set before the device-list message so that getDevices() marks this
						// reader connected.
						mConnectedDeviceAddress = btDevice.getAddress();
						mHandler.obtainMessage(MSG_DEVICES_CHANGED, MSG_DEVICES_CHANGED_DEVICE, 0, null).sendToTarget(); // to update connected state
						setState(ServiceBluetoothBarcode.STATE_VALIDATING, btDevice.getName() + " [" + btDevice.getAddress() + "]");
						// Clears entries left from an earlier link, so the first write on this
						// link is not held behind one whose callback will never come.
						descriptorWriteQueue.clear();
						characteristicWriteQueue.clear();
						// The state stays VALIDATING until onServicesDiscovered finds the data
						// characteristic.
						gatt.discoverServices();
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						btDevice = gatt.getDevice();
						setState(ServiceBluetoothBarcode.STATE_NONE, btDevice.getName() + " [" + btDevice.getAddress() + "]");
						mConnectedDeviceAddress = null;
						ServiceDebugLog.i(LOG_TAG, "Disconnected from BLE device");
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// A disconnect with a failed status resets the state the same way, so the
					// thread scans again.
					btDevice = gatt.getDevice();
					setState(ServiceBluetoothBarcode.STATE_NONE, btDevice.getName() + " [" + btDevice.getAddress() + "]");
					ServiceDebugLog.i(LOG_TAG, "Unexpectedly disconnected from BLE device");
					mConnectedDeviceAddress = null;
				}
			} catch (Exception ex){
				ServiceDebugLog.e(LOG_TAG, "Oops, exception caught in " + ex.getStackTrace()[0].getMethodName() + ": " + ex.getMessage());
			}
		}

		@SuppressLint("MissingPermission")
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			try {
				// Cleared first, so a failed or incomplete discovery leaves writeMLDP refusing to
				// write.
				mldpDataCharacteristic = null;
				if (status == BluetoothGatt.GATT_SUCCESS) {
					List<BluetoothGattService> services = gatt.getServices();
					if (services == null)
					{
						ServiceDebugLog.d(LOG_TAG, "No BLE services found");
						return;
					}
					for (BluetoothGattService service : services) {
						// Only the first matching service is searched; the break after its loop
						// skips any later services.
						if (!service.getUuid().equals(UUID_MLDP_PRIVATE_SERVICE))
							continue;
						for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
							if (characteristic.getUuid().equals(UUID_MLDP_DATA_PRIVATE_CHAR)) {
								mldpDataCharacteristic = characteristic;
								// Enable notifications for this characteristic locally
								int characteristicProperties = characteristic.getProperties();
								if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
									// Enables delivery on this side; the descriptor write below
									// enables it on the reader.
									gatt.setCharacteristicNotification(characteristic, true);

									// Write on the config descriptor to be notified when the value changes
									BluetoothGattDescriptor descriptor =
											characteristic.getDescriptor(UUID_CHAR_NOTIFICATION_DESCRIPTOR);
									descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

									// Queue the descriptor write for initialization
									descriptorWriteQueue.add(descriptor);
									// Started here only when nothing else is queued; otherwise
									// onDescriptorWrite starts it in turn.
									if (descriptorWriteQueue.size() == 1) {
										gatt.writeDescriptor(descriptor);
									}
								}
								// Where the reader supports it, commands are sent without waiting
								// for a write response.
								if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
									characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
								}
								ServiceDebugLog.d(LOG_TAG, "Found MLDP service and characteristics");
								// Moves the thread out of VALIDATING; the descriptor write may
								// still be pending at this point.
								setState(STATE_CONNECTED, gatt.getDevice().getName() + " [" + gatt.getDevice().getAddress() + "]");
							}
						}
						break;
					}
					// When nothing matched, the state stays VALIDATING and the connect thread
					// keeps polling.
					if (mldpDataCharacteristic == null)
						ServiceDebugLog.d(LOG_TAG, "Did not find MLDP or Transparent service");
				}
				else {
					ServiceDebugLog.i(LOG_TAG, "Failed service discovery with status: " + status);
				}
			} catch (Exception ex) {
				ServiceDebugLog.e(LOG_TAG, "Oops, exception caught in " + ex.getStackTrace()[0].getMethodName() + ": " + ex.getMessage());
			}

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			try {
				// A failed write is logged but still removed, so the descriptors queued after it
				// still get written.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					ServiceDebugLog.i(LOG_TAG, "Error writing GATT descriptor with status: " + status);
				}
				// Remove the current descriptor write operation from the queue
				descriptorWriteQueue.remove();

				// if there is more to write, do it!
				if (descriptorWriteQueue.size() > 0) {
					gatt.writeDescriptor(descriptorWriteQueue.element());
				}
			} catch (Exception ex) {
				ServiceDebugLog.e(LOG_TAG, "Oops, exception caught in " + ex.getStackTrace()[0].getMethodName() + ": " + ex.getMessage());
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			try {
				// Collect MLDP data into lines; lines starting with "T: " carry a tag
				if (UUID_MLDP_DATA_PRIVATE_CHAR.equals(characteristic.getUuid())) {
					// Decoded from offset 0 of the value; one line may span several notifications.
					String s = characteristic.getStringValue(0);
					ServiceDebugLog.d(LOG_TAG, "BLE read: "+s);
					for (int i=0; i < s.length(); i++) {
						// CR or LF ends a line. For "T: 12AB \r\n", "12AB" is posted once, because
						// the empty line left after the CR fails the length check.
						if (s.charAt(i) == '\n' || s.charAt(i) == '\r') {
							if (mHandler != null && sLineBuffer.length() > 0) {
								// Lines without this prefix are dropped.
								if (sLineBuffer.startsWith("T: "))  {
									String tag = sLineBuffer.substring(3).trim();
									mHandler.obtainMessage(MSG_DATA_RECEIVED, tag.length(), MSG_DATA_TYPE_RFID2, tag).sendToTarget();
								}
							}
							// Reset even when nothing was posted, so a dropped line never runs
							// into the next one.
							sLineBuffer = "";
						} else {
							sLineBuffer += s.charAt(i);
						}
					}
				}
			} catch (Exception ex) {
				ServiceDebugLog.e(LOG_TAG, "Oops, exception caught in " + ex.getStackTrace()[0].getMethodName() + ": " + ex.getMessage());
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			try {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					ServiceDebugLog.i(LOG_TAG, "Error writing GATT characteristic with status: " + status);
				}
				// Remove the current characteristic write operation from the queue
				characteristicWriteQueue.remove();
				// The next queued write starts only from this callback, keeping one characteristic
				// write in flight at a time.
				if (!characteristicWriteQueue.isEmpty()) {
					gatt.writeCharacteristic(characteristicWriteQueue.element());
				}
			} catch (Exception ex) {
				ServiceDebugLog.e(LOG_TAG, "Oops, exception caught in " + ex.getStackTrace()[0].getMethodName() + ": " + ex.getMessage());
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		}
	};
	
    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
	 */
	private class ConnectThread extends Thread {
        /**
         * RFCOMM socket for a classic reader; set when created in STATE_NONE and cleared by
         * disconnect().
         */
        private BluetoothSocket mSocket;
        /**
         * Reader being connected; cleared before each scan in STATE_NONE.
         */
        private BluetoothDevice mDevice;
        /**
         * GATT client for a BLE reader; any earlier one is closed before a new connectGatt.
         */
        private BluetoothGatt mGatt;
        private InputStream mInStream;
        private OutputStream mOutStream;
        /**
         * Counts failures for disconnect(): after more than 5 it waits to be woken instead of
         * retrying. A successful socket connect or read resets it.
         */
        private int mRetries;
        /**
         * True from a started LE scan until stopScanTask runs; while true, scanStart returns at
         * once and STATE_LISTEN keeps polling.
         */
        private boolean mScanning = false;

		public ConnectThread() 
        {
		}

		/**
		 * Failed to connect stuff, clean up and wait
		 */
        private void disconnect()
        {
			// unassign stuff
			mSocket = null;
        	// Clears the classic link fields so the next pass of run() starts over; the socket has
        	// already been closed or abandoned by the caller.
        	mDevice = null;
        	mInStream = null;
        	mOutStream = null;
        	
        	// attempt to reconnect
        	if (++mRetries >5)
        	{
        		// too many retries, prevent from looping here
        		// wait for device changes
        		try {
        			// From the sixth failure on, wait with no timeout until wake() or halt()
        			// notifies. For example, five failures each pause 5 s, and the sixth parks.
        			synchronized (this)
        			{
        				if (!mHalt) this.wait();
        			}
        		} catch (InterruptedException e) {
        			e.printStackTrace();
        		}
        	} else
        	{
        		
        		// wait a bit more before trying again
            	try {
                	synchronized (this)
                	{
                		// Pause of up to 5 s; wake() or halt() ends it early.
                		if (!mHalt) this.wait(5000);
                	}
                } catch (InterruptedException e)
                {
                	e.printStackTrace();
                }
        	}
        }
        
		/**
		 * Set by halt() under the thread's lock; each wait checks it first so that a halt is not
		 * slept through.
		 */
		private boolean mHalt=false;
        /**
         * Runs stopScanTask after each scan's timeout; cancelled when run() exits.
         */
        Timer mTimer = new Timer();

		@SuppressLint("MissingPermission")
		@Override
        public void run() 
        {
        	ServiceDebugLog.i(LOG_TAG, "BEGIN Bluetooth Thread");
            
    		this.setName("BluetoothThread");

    		// With no adapter there is no Bluetooth at all, so the thread ends at once.
    		if (mAdapter == null) 
    		{
    			setState(STATE_FAILED,"Device doesn't support Bluetooth!");
    			return;
    		}
    		
    		// Read buffer for the serial reader, reused for every read.
    		byte[] buffer = new byte[2048];
        	// Each pass acts on mState, then serves an RFCOMM socket if that pass created one.
        	while (!mHalt)
        	{
        		try {
	        		switch (mState)
	        		{
	        		// Radio off: park until notified; after waking, the pass continues to the
	        		// scan, so wake() is what resumes it.
	        		case STATE_NONE:

	        			// if no device assigned, wait for one
	        			if (!mAdapter.isEnabled())
	        			{
	        				try {
		        				synchronized (this)
	        					{
											// bluetooth radio turned off, wait for it to turn on
	        						if (!mHalt)
	        							this.wait();
	        						else
	        							break;
	        					}
	        				} catch (InterruptedException e) {
	        					return;
	        				}
	        			}

	        			// scan for discovery, connect to the first device, ignore the rest
	        			mDevice = null;
	        			// The inner scanStart lists bonded classic readers into mDevices and
	        			// starts a timed LE scan; when a scan is already running it returns
	        			// without touching the map.
	        			scanStart(10000);
	        			if (mDevices.size() > 0) {
							// Takes the map's first entry in iteration order; its Device is null
							// for a BLE entry, and then no socket is made.
							DeviceInfo deviceInfo = (DeviceInfo) ((Map.Entry) mDevices.entrySet().iterator().next()).getValue();
							mDevice = deviceInfo.Device;
	        			}
	        			if (mDevice != null) {
							setState(STATE_CONNECTING);

		    				try {
	        					// Only creates the socket; the connect happens after the switch.
	        					mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID_RFCOMM);
	        				} catch (IOException e) {
		        				ServiceDebugLog.e(LOG_TAG, "Socket create() failed", e);
	        					disconnect();
	        				}
	        			} else {
							// No classic reader: move to STATE_LISTEN while the LE scan runs, or
							// park until woken when no scan is running.
							if (mScanning)
								mState = STATE_LISTEN;
							else {
								// waste a little time before trying again
								synchronized (this) {
									try {
										// probably no services to attempt a connection to, wait for change
										if (!mHalt) this.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
	        		    }

	        			// allow another pass at discovering and connecting
	        			break;
	        		case STATE_LISTEN:
	        			// Nothing to connect to yet: while scanning, just poll; once the scan has
	        			// ended, fall back to STATE_NONE and park until woken.
	        			if (mFoundLEAddress == null && mRequestDeviceAddress == null) {
	        				if (!mScanning) {
	        					// scan finished without a device, wait for change
	        					synchronized (this) {
	        						try {
	        							mState = STATE_NONE;
	        							if (!mHalt)
	        								this.wait();
	        							else
	        								break;
	        						} catch (InterruptedException e) {
	        							e.printStackTrace();
	        						}
	        					}
	        				}
	        			} else {
							// A requested address wins over a scanned one, so after
							// connectToDevice that reader is used even if the scan found another.
							if (mRequestDeviceAddress != null) {
								mDevice = mAdapter.getRemoteDevice(mRequestDeviceAddress);
							} else if (mFoundLEAddress != null) {
								mDevice = mAdapter.getRemoteDevice(mFoundLEAddress);
							}
	        				if (mDevice == null) {
								ServiceDebugLog.e(LOG_TAG, "Unable to connect because device was not found");
								break;
							}
							// Cleared so the request is handled only once, and so STATE_CONNECTED
							// does not drop the link this is about to make.
							mRequestDeviceAddress = null;
	        				// The previous GATT client is closed so that only one is open.
	        				if (mGatt != null) mGatt.close();

							// From here bleGattCallback moves the state to VALIDATING, CONNECTED
							// or back to NONE.
							setState(STATE_CONNECTING, mDevice.getName()+" ["+mDevice.getAddress()+"]");

							// Initialize the BluetoothGatt
							mGatt = mDevice.connectGatt(mContext, false, bleGattCallback);
							ServiceDebugLog.d(LOG_TAG, "Attempting to create a new Bluetooth connection: " + mDevice.getName() + " [" + mDevice.getAddress() + "]");
	    		    	}
	        			SystemClock.sleep(100);
	        			break;
	        		// Waiting on GATT callbacks; the state is polled every 100 ms.
	        		case STATE_CONNECTING:
	        		case STATE_VALIDATING:
	        			SystemClock.sleep(100);
	        			break;
	        		// Reached for a GATT link, because a serial link keeps the thread inside the
	        		// read loop below. A pending request tears the link down and sets STATE_NONE
	        		// directly, so the next pass scans and STATE_LISTEN then connects to the
	        		// requested address.
	        		case STATE_CONNECTED:
	        			// a new device was requested, drop the current GATT connection
	        			if (mRequestDeviceAddress != null) {
	        				if (mGatt != null) {
	        					mGatt.disconnect();
	        					mGatt.close();
	        				}
	        				mGatt = null;
	        				mState = STATE_NONE;
	        			}
	        			SystemClock.sleep(100);
	        			break;
	        		}

        		    // connect to the established socket
        			if (mSocket != null)
        			{
	            		try {
	            			// Blocking connect; when halt() closes the socket, this call fails and
	            			// the thread can exit.
	            			mSocket.connect();
	            		} catch (IOException e) {
		    				// Unable to connect; close the socket and get out
	            			ServiceDebugLog.e(LOG_TAG, "connection failed: ",e);
		    				try {
		    					mSocket.close();
		    				} catch (IOException e2) {
				    			ServiceDebugLog.e(LOG_TAG, "unable to close() socket during connection failure", e2);
		    				}

		    				// Posts STATE_NONE, so the next pass scans again after disconnect()'s
		    				// pause.
		    				connectionFailed();

		    				// Start the service over to restart listening mode
		    				disconnect();
		    			}
        			}
		            	
            		// start SPP processing thread
	            	if (mSocket != null)
	            	{
	            		try {
	            			mInStream = mSocket.getInputStream();
	            			mOutStream = mSocket.getOutputStream();
	            			// Getting the streams means the link works, so the retry count starts
	            			// over.
	            			mRetries = 0;
							// Only the name is sent as the label; the address is recorded next for
							// trigger() and getDevices().
							setState(STATE_CONNECTED, mDevice.getName());
							mConnectedDeviceAddress = mDevice.getAddress();
        		            // Holds a partial line between reads.
        		            String rest = "";
        		            while (!mHalt) {
        		            	// read data
        		            	try {
        		            		// available() keeps read() from blocking, so the loop still
        		            		// checks mHalt; with nothing waiting it sleeps 100 ms.
        		            		if (mInStream.available() > 0)
        		            		{
        		            			// count is the number of bytes read into buffer, at most
        		            			// 2048.
        		            			int count = mInStream.read(buffer);
        		            			mRetries = 0;
        		            			
        		            			String line = new String(buffer, 0, count, "UTF-8");
        		            				            		            			
        		            			// handle end line characters (\r, \n)
        		            			for (int i = 0; i < line.length(); i++)
        		            			{
        		            				// Every CR or LF posts the text collected so far, even
        		            				// when it is empty: "12AB\r\n" posts "12AB" and then
        		            				// an empty string.
        		            				if (line.charAt(i) == '\n' || line.charAt(i) == '\r')
        		            				{
        		            					// end of line, attempt to handle data
        		            					if (mHandler != null)
        		            						mHandler.obtainMessage(MSG_DATA_RECEIVED,rest.length(),MSG_DATA_TYPE_RFID1,rest).sendToTarget();
        		            					rest = "";
        		            				}
        		            				else
        		            					rest += line.charAt(i);
        		            			}
        		            		}
        		            		else
        		            		{
        		            			// waste a tiny bit of time
        		            			SystemClock.sleep(100);
        		            		}
        		            	} catch (IOException e) {
        		            		ServiceDebugLog.e(LOG_TAG, "connected thread err",e);
        		            		// Any read error ends the read loop; connectionLost() and
        		            		// disconnect() run here only when mRetries, which disconnect()
        		            		// also increments, exceeds 2.
        		            		if (++mRetries > 2)
        		            		{
        		            			connectionLost();
        		            			
        		            			// start the service over to restart listening mode
        		            			mRetries=0;
        		            			disconnect();
        		            		}
        		            		break;
        		            	}
                    		}
	            			// Closed once the read loop ends, whether through a halt or a read
	            			// error.
	            			mSocket.close();
	            		} catch (IOException e) {
							ServiceDebugLog.e(LOG_TAG, "Bluetooth error",e);
		        			connectionLost();
		        			disconnect();
		        		}
	            	}
                } catch (Exception e)
                {
                	// Any other exception is logged, and the loop goes round again with the
                	// current state.
                	ServiceDebugLog.e(LOG_TAG, "Unhandled exception in bluetooth thread", e);
                }
        	}
			// The BLE scan is stopped on exit because the timer task may not have run yet. With
			// the radio off there is no scanner, and no scan.
			if (mAdapter.getBluetoothLeScanner() != null) mAdapter.getBluetoothLeScanner().stopScan(bleScanCallback);
			// Cancelling drops a pending stopScanTask; a cancelled Timer cannot schedule again,
			// and each new ConnectThread brings its own.
			mTimer.cancel();

			if (mGatt != null) {
				mGatt.disconnect();
				mGatt.close();
			}

			// Clears the classic fields; with mHalt set, its wait is skipped.
			disconnect();
        	
        	// Here this is the thread object; isHalting() spins until it sees the null written
        	// below.
        	synchronized (this)
        	{
        		// mark the service as no longer running
        		mConnectThread = null;
        	}
        	ServiceDebugLog.i(LOG_TAG, "END Bluetooth Thread");
        }

		/**
		 * Returns whether halt() was called. If so, it first blocks, polling every 10 ms, until
		 * run() has exited and cleared mConnectThread, so start() creates the new thread only
		 * after the old one has finished.
		 */
		public boolean isHalting()
		{
    		boolean status;
    		synchronized (this)
        	{
    			status = mHalt;
        	}
    		if (status)
    		{
    			while (mConnectThread != null)
    				SystemClock.sleep(10);
    		}
    		return(status);
		}
        
        /**
         * Sets mHalt, closes any socket to end a blocking connect or read, then notifies to end
         * any wait(); run() does the remaining cleanup.
         */
        public void halt()
        {
        	synchronized (this)
        	{
				mHalt = true;
        	}
        	
        	// need to do socket.close() prior to waking any threads
        	if (mSocket != null)
        	{
        		// cancel any connection attempt and free the resources
        		// doing this first will prevent the connection from blocking anything else
        		// because the connection thread has been notified
		        try {
        			mSocket.close();
		        } catch (IOException e) {
		        	ServiceDebugLog.e(LOG_TAG, "close() of connect socket failed", e);
		        }
        	}
			synchronized (this)
			{
				// wake thread
				notify();
			}
       }

		/**
		 * Fills mDevices with bonded classic readers of one device class, plus the current
		 * mDevice, then starts an LE scan that stopScanTask ends after TimeOut ms. Returns false
		 * when the scan cannot start.
		 */
		@SuppressLint("MissingPermission")
		public boolean scanStart(int TimeOut)
		{
			BluetoothClass bluetoothClass;
			// A running scan is left as it is and reported as started, without clearing the map.
			if (mScanning) return true;

			// use the bluetooth adapter to discover devices
			if (mAdapter == null) return false;
			mDevices.clear();


			// SPP devices that are paired
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission( mContext, Manifest.permission.BLUETOOTH_CONNECT ) != PackageManager.PERMISSION_GRANTED ) {
				// On Android 12 and later without BLUETOOTH_CONNECT, nothing is listed or scanned,
				// and the map has already been cleared at this point.
				return false;
			}

			Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
			if (devices.size() >0) {
				for (BluetoothDevice device: devices) {
					bluetoothClass = device.getBluetoothClass();
					ServiceDebugLog.e(LOG_TAG, "Device: "+device.getName()+"-"+device.getAddress()+"-"+bluetoothClass.toString()+"-"+bluetoothClass.getDeviceClass());
					// Only bonded devices reporting this device class are taken as serial readers;
					// the others are only logged.
					if (bluetoothClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA) { // AS550D-0140 returns this
						if (!mDevices.containsKey(device.getAddress())) {
							DeviceInfo deviceInfo = new DeviceInfo();
							deviceInfo.Device = device;
							deviceInfo.Name = device.getName();
							deviceInfo.Address = device.getAddress();
							deviceInfo.RFID=deviceInfo.BluetoothLE=false;
							mDevices.put(deviceInfo.Address, deviceInfo);
						}
					}
				}
			}
			DeviceInfo deviceInfo;
			// The reader in use stays listed even if it is not bonded or not of that class; it is
			// flagged RFID and BLE by name alone.
			if (mDevice != null) {
				deviceInfo = new DeviceInfo();
				deviceInfo.Device = mDevice;
				deviceInfo.Name = mDevice.getName();
				deviceInfo.Address = mDevice.getAddress();
				deviceInfo.RFID = deviceInfo.BluetoothLE = "LCS RFID".equals(deviceInfo.Name); // TODO HARD CODED device
				mDevices.put(deviceInfo.Address, deviceInfo);
			}

			try {
				mFoundLEAddress = null;
				// Any failure here, such as there being no LE scanner while the radio is off,
				// returns false and leaves mScanning false.
				mAdapter.getBluetoothLeScanner().startScan(bleScanCallback);
			} catch (Exception ex) {
				return false;
			}
			mHandler.obtainMessage(MSG_DEVICES_CHANGED, MSG_DEVICES_CHANGED_SCAN_START, 0, null).sendToTarget();
			// For example, run() passes 10000, so results are collected for 10 s.
			mTimer.schedule(new stopScanTask(), TimeOut);
        	// Set last, so a failed start never leaves it true.
        	mScanning = true;
			return true;
		}

		/**
		 * Runs on the Timer's own thread; clearing mScanning lets STATE_LISTEN see that the scan
		 * has ended.
		 */
		class stopScanTask extends TimerTask {
			@SuppressLint("MissingPermission")
			@Override
			public void run() {
				if (mAdapter.getBluetoothLeScanner() != null) mAdapter.getBluetoothLeScanner().stopScan(bleScanCallback);
				mHandler.obtainMessage(MSG_DEVICES_CHANGED, MSG_DEVICES_CHANGED_SCAN_STOP, 0, null).sendToTarget();
				mScanning = false;
			}
		}

        @SuppressLint("MissingPermission")
		public void write(byte[] buffer, int offset, int count) {
            try {
            	// Does nothing before the streams exist; write errors are only logged.
            	if (mOutStream != null) mOutStream.write(buffer, offset, count);
            } catch (IOException e) {
                ServiceDebugLog.e(LOG_TAG, "Exception during write", e);
            }
        }

		@SuppressLint("MissingPermission")
		public void writeMLDP(String message) {
			if (mGatt == null) return;            // Do nothing if there is no connection.

			try {
				// Null until onServicesDiscovered finds the data characteristic.
				if (mldpDataCharacteristic == null) {
					ServiceDebugLog.e(LOG_TAG, "Write attempted with Characteristic undefined");
					return;
				}
				BluetoothGattCharacteristic characteristic = mldpDataCharacteristic;
				// Check if there is an active connection. Also check if the UUID is not null, just for good measure
				if (mDevice == null || mGatt == null || characteristic == null) {
					ServiceDebugLog.e(LOG_TAG, "Write attempted with Bluetooth uninitialized or not connected");
					return;
				}
				// The text is stored on the characteristic, which is then queued for the GATT
				// write.
				characteristic.setValue(message);
				characteristicWriteQueue.add(characteristic);
				// The write starts here only if nothing else is queued. Otherwise
				// onCharacteristicWrite starts it. A write refused here gets no callback, so it is
				// dropped and does not hold back the ones after it.
				if ((characteristicWriteQueue.size() == 1) && !mGatt.writeCharacteristic(characteristic)) {
					ServiceDebugLog.e(LOG_TAG, "Failed to write characteristic");
					characteristicWriteQueue.remove();
				}
			} catch (Exception ex) {
				ServiceDebugLog.e(LOG_TAG, "Oops, exception caught in " + ex.getStackTrace()[0].getMethodName() + ": " + ex.getMessage());
			}
		}
    }



	/**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    private void connectionFailed() {
        // try to connect again
        setState(STATE_NONE);
	}
    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void connectionLost() {
        // try to connect again
        setState(STATE_NONE);
		// The device-list message prompts the handler to re-read the Connected flags through
		// getDevices().
		mHandler.obtainMessage(MSG_DEVICES_CHANGED, MSG_DEVICES_CHANGED_DEVICE, 0, null).sendToTarget(); // to update connected status
	}
 
}
