/*
 * Android service that keeps the signed-in engineer's sites in memory, saves them, and exchanges
 * servicing data with the server. Each request is built as a multipart map and passed to the
 * inherited makeAPICall together with a tags array, and AppAPICallResponse reads those same tags
 * back to apply each reply to the right site. The Sites collection is shared state and is locked
 * whenever it is iterated or read. mPollEventsForSite controls the ongoing notification,
 * mEndingVisitForSite tracks a deferred visit end, and mGCMTokenChanged holds a token the server
 * has not yet confirmed. updateReminder works out when a running visit should end, sets an alarm
 * that comes back through onStartCommand, and that call sets the next alarm.
 */
package calsadex.android.NimbusEngineer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import calsadex.android.NimbusCore.NimbusData.AssetResult;
import calsadex.android.NimbusCore.NimbusData.EngineerUserData;
import calsadex.android.NimbusCore.NimbusData.EngineerUserDataResult;
import calsadex.android.NimbusCore.NimbusData.EventMessage;
import calsadex.android.NimbusCore.NimbusData.EventsData;
import calsadex.android.NimbusCore.NimbusData.EventsResult;
import calsadex.android.NimbusCore.NimbusData.NimbusResult;
import calsadex.android.NimbusCore.NimbusData.ServiceStartData;
import calsadex.android.NimbusCore.NimbusData.ServiceStartResult;
import calsadex.android.NimbusCore.NimbusData.ServiceTaskResult;
import calsadex.android.NimbusCore.NimbusData.Setting;
import calsadex.android.NimbusCore.NimbusData.SiteEngineerDetails;
import calsadex.android.NimbusCore.NimbusData.SiteTocEntry;
import calsadex.android.NimbusCore.NimbusData.UserDetails;
import calsadex.android.NimbusCore.ObscuredInputStream;
import calsadex.android.NimbusCore.ObscuredOutputStream;
import calsadex.android.NimbusCore.ServiceDebugLog;
import calsadex.android.NimbusCore.ServiceNimbusCore;
import calsadex.android.NimbusEngineer.Database.Collection;
import calsadex.android.NimbusEngineer.Database.CollectionItem;
import calsadex.android.NimbusEngineer.Database.ScheduledVisit;
import calsadex.android.NimbusEngineer.Database.Site;
import calsadex.android.NimbusEngineer.Database.TocEntry;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.base.BaseDateTime;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Fills in the App* hooks of ServiceNimbusCore, which calls them for background work, API replies,
 * saving and loading.
 */
public class ServiceNimbus extends ServiceNimbusCore {

    /**
     * Sites are keyed by Integer id and kept in the order set by comparator. The code locks on
     * this object before iterating it or looking a site up.
     */
    public Collection Sites; // Map of all sites

    /**
     * Points to the instance most recently created, and is set in onCreate.
     */
    public static ServiceNimbus mNimbusService;
    public ServiceBluetoothBarcode mBluetoothBarcodeService = null;
    public ServiceGPS mGPSService = null;
    private ConnectivityBroadcastReceiver mReceiver = null;

    /**
     * Raw map of attachment folders taken from the user data reply. It is saved as the third
     * object by AppSave, and AppLoad leaves it unchanged if that object cannot be read.
     */
    public HashMap mAttachmentFolders;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    
    /**
     * Site whose servicing progress is shown in the ongoing notification (id 1). While it is
     * non-null, AppBackgroundWork refreshes that notification, and clearing it makes
     * updateOngoingNotification cancel the notification.
     */
    private Site mPollEventsForSite = null;
    /**
     * Site whose visit end was deferred by serviceEnd. OnNoConnectivity reports failure to it, and
     * the ServiceEnd reply clears it.
     */
    private Site mEndingVisitForSite = null;
    /**
     * The next four values are reset by DefaultSettings and overwritten from server settings.
     * AppSave and AppLoad keep them in preferences, using the same values as defaults.
     */
    public boolean mDisableAutoFail = true;
    public int mHoldOffTimerMins = 30;
    public int mAssetPassRequirements = 0;
    public int mConventionalPassRequirements = 0;
    public boolean mNotifications = false;
    /**
     * Set through setServiceNotificationsError and cleared each time a ServiceNotifications reply
     * is handled.
     */
    boolean mServiceNotificationsError = false;

    /**
     * Token that is still waiting for server confirmation. It is kept in preferences, sent again
     * by AppBackgroundWork until the ServiceRefreshToken reply clears it, and stays null when
     * there is nothing to send.
     */
    private String mGCMTokenChanged = null;


    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
        /**
         * Hands bound clients the outer service, so they call its public methods directly.
         */
        ServiceNimbus getService() {
            // Return this instance of LocalService so clients can call public methods
            return ServiceNimbus.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Runs the inherited no-argument onBind first, and only then returns the local binder.
        super.onBind();
        return mBinder;
    }

    /**
     * Sites and its comparator are created before super.onCreate, so the collection exists before
     * any inherited start-up code that may load or iterate it. The "service" and "event" channels
     * made here are the ids that later builders pass to setChannelId.
     */
    @Override
    public void onCreate() {
        Sites = new Collection();
        Sites.setComparator(comparator);
        mNimbusService = this;

        mBluetoothBarcodeService = new ServiceBluetoothBarcode(this);
        mGPSService = new ServiceGPS(this);

        // Register for connectivity changes
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mReceiver = new ConnectivityBroadcastReceiver();
        this.registerReceiver(mReceiver, filter);
        // Adds the two helper services' tags to the inherited debug tag list.
        mDebugTags += "BluetoothBarcodeService:D ";
        mDebugTags += "GPSService:D ";

        // Notification channels exist only from API 26 on. Each later setChannelId call is guarded
        // by the same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notifyManger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifyManger.createNotificationChannel(new NotificationChannel("service", "Servicing Status", NotificationManager.IMPORTANCE_DEFAULT));
            notifyManger.createNotificationChannel(new NotificationChannel("event", "Servicing Event", NotificationManager.IMPORTANCE_LOW));
        }

        super.onCreate();


    }

    @Override
    public void onDestroy(){
        // Undoes the receiver registration made in onCreate.
        this.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Does at most one job per call, in priority order: fetch user data, resend a pending token,
     * or refresh the ongoing notification. It returns interval only when a user data fetch was
     * issued, so the inherited loop is asked back until the reply clears mUpdateUserData. Every
     * other path returns 0.
     */
    @Override
    protected int AppBackgroundWork(int interval) {
        if (mBackgroundMode) {
            if ( mUpdateUserData ) {
                gatherDetails(null, 0);
                return interval;
            }
            else if ( this.mGCMTokenChanged != null ) serviceRefreshToken(this.mGCMTokenChanged);
            else if ( mPollEventsForSite != null ) this.updateOngoingNotification(false);

        }
        return 0;
    }

    @Override
    protected void AppSignout() {
        mPollEventsForSite = null;
        updateOngoingNotification(false);
        updateReminder(false, true);
    }

    @Override
    protected void OnNoConnectivity() {
        // Code 2 with a message tells the site's stored end-visit handler that the deferred end
        // failed.
        if ( mEndingVisitForSite != null )
            mEndingVisitForSite.CallEndVisitHandler(2,"Unable to connect to the internet");
    }

    /**
     * Returns interval while any site reports from uploadTests that it still has work, so the loop
     * comes back. It returns 0 once every site is done. When nobody is signed in it keeps asking
     * back without touching the sites.
     */
    @Override
    public final int AppWork(int interval) {
        if ( !mSignedIn ) return interval;
        // Handle pending requests
        boolean comeBack = false;
        synchronized ( this.Sites ) {
            for ( Map.Entry<Integer , CollectionItem> me : this.Sites.entrySet()) {
                Site site = (Site)me.getValue();
                if ( site.uploadTests(this) ) comeBack = true;
            }
        }

        return comeBack ? interval : 0;
    }

    /**
     * mNotifications is not reset here, so it keeps its last value unless a "notification" setting
     * arrives.
     */
    private void DefaultSettings() {
        mDisableAutoFail = true;
        mHoldOffTimerMins = 30;
        mAssetPassRequirements = 0;
        mConventionalPassRequirements = 0;
    }

    /**
     * Applies one server setting and reports whether a tracked value changed. For "fail_enable",
     * the value "1" or "true" gives mDisableAutoFail false, and anything else gives true.
     * "asset_pass" and "conv_pass" are stored but always report false. Unknown keys are ignored.
     * The numeric keys use Integer.parseInt, which throws NumberFormatException on text that is
     * not a whole number.
     */
    private boolean setSetting(String key, String value) {
        boolean changed = false;
        if ( key.equals("fail_enable") ) {
            boolean disable = !(value.equals("1") || value.equals("true"));
            changed = mDisableAutoFail != disable;
            mDisableAutoFail = disable;
        } else if ( key.equals("holdoff_minutes") ) {
            int mins = Integer.parseInt(value);
            changed = mHoldOffTimerMins != mins;
            mHoldOffTimerMins = mins;
        } else if ( key.equals("asset_pass") ) {
            mAssetPassRequirements = Integer.parseInt(value);
        } else if ( key.equals("conv_pass") ) {
            mConventionalPassRequirements = Integer.parseInt(value);
        } else if ( key.equals("notification") ) {
            boolean enabled = value.equals("1") || value.equals("true");
            changed = mNotifications != enabled;
            mNotifications = enabled;
        }
        return changed;
    }

    /**
     * Applies a finished API call to local state, using the tags the request method stored. It
     * returns 0, except for ServiceSaveAsset, which returns the saved table of contents entry id.
     * onChanged is called once at the end when updateUI was set, and some cases call it directly.
     */
    @Override
    protected int AppAPICallResponse(APICall call, Object response) {
        boolean updateUI = false;
        NimbusResult result;
        switch ( call.Call ) {
            case EngineerUserData:
                result = (EngineerUserDataResult) response;
                synchronized ( this.Sites ) {
                    // Sites from the reply are merged by addOrUpdate between beginUpdate and
                    // endUpdate while the collection is locked. Sites already held but missing
                    // from the reply are not removed here.
                    this.Sites.beginUpdate();
                    for (SiteEngineerDetails site : ((EngineerUserData)result.data).sites.data) {
                        Site s = new Site(site);
                        this.Sites.addOrUpdate(s);
                    }
                    this.Sites.endUpdate();
                }
                // Settings go back to defaults before the reply is applied, so a setting the
                // server leaves out returns to its default.
                DefaultSettings();
                if ( ((EngineerUserData)result.data).settings != null ) {
                    for ( Setting s : ((EngineerUserData)result.data).settings.data ) {
                        setSetting(s.key, s.value);
                    }
                }
                this.mAttachmentFolders = ((EngineerUserData)result.data).attachmentFolders;

                mUpdateUserData = false; // Cancel auto fetch
                updateUI = true;
                break;
            case ServiceView:
            case ServiceStart:
                // Tags[0] is the site passed to serviceStart or serviceView. The update is applied
                // to the instance stored in Sites under the same id.
                Site site = (Site)call.Tags[0];
                result = (ServiceStartResult)response;
                Site all_site = this.getSite(site.Id);
                // serviceStart stores three tags and serviceView stores one, so the length check
                // keeps a view reply from reading Tags[2]. A null selection leaves ActiveVisit
                // unchanged.
                if ( call.Tags.length > 2 ) {
                    ScheduledVisit active = (ScheduledVisit)call.Tags[2];
                    if ( active != null ) all_site.ActiveVisit = active;
                }
                // Start time is the server-adjusted current time as a JSON date string.
                // updateReminder later parses it to estimate when the visit ends.
                all_site.Service_Start = getJSONStringFromDate(AdjustToServerTime(new Date()));
                ServiceStartData startData = (ServiceStartData)result.data;
                all_site.updateToc(startData.toc, startData.users, startData.asset_types, startData.tasks, startData.task_results, startData.permissions, startData.device_comments);
                if (call.Call == APICallType.ServiceView) all_site.Service_Id = null;
                updateUI = true;
                // Recomputes the end-of-visit alarm without showing a reminder.
                updateReminder(false, false);
                break;
            // cancelEventCallback runs before updateOngoingNotification. It clears
            // mPollEventsForSite, so the refresh cancels notification 1 instead of redrawing it.
            case ServiceEnd:
                site = (Site)call.Tags[0];
                site.ActiveVisit = null;
                mEndingVisitForSite = null;
                this.cancelEventCallback(site);
                this.updateOngoingNotification(false);
                site.EndService();
                updateReminder(false, false);
                break;
            case ServiceRefreshToken:
                mGCMTokenChanged = null;
                updateUI = true;
                break;
            // Tags[1] is the list of entries sent in this batch by devicesTested. Each entry is
            // marked uploaded at the version captured when the request was built, not its current
            // Version.
            case ServiceTested:
                site = (Site)call.Tags[0];
                ArrayList<TocEntry> tested = (ArrayList<TocEntry>)call.Tags[1];
                for ( TocEntry entry : tested ) {
                    entry.UploadedVersion = entry.UploadingVersion;
                    // Removes the image slot the upload used, which deviceTested always records as
                    // 0, only if that index is still inside the list.
                    if (entry.UploadingImageIndex != -1 && entry.UploadImageUri != null &&
                            entry.UploadingImageIndex < entry.UploadImageUri.size())
                        entry.UploadImageUri.remove(entry.UploadingImageIndex);
                    // This running count is shown in the ongoing notification text.
                    ++site.TotalUploads;
                }
                onChanged();
                this.updateOngoingNotification(false);
                break;
            case ServiceSaveAsset:
                site = (Site)call.Tags[0];
                result = (AssetResult)response;
                all_site = this.getSite(site.Id);
                all_site.updateTocEntry((SiteTocEntry) result.data);
                onChanged();
                // Returns early, so the updateUI step below is not reached for this case.
                return ((SiteTocEntry) result.data).id;
            case ServiceNotifications:
                site = (Site)call.Tags[0];
                result = (EventsResult)response;
                ArrayList<Long> receipt_list = new ArrayList<>();
                // Each undelivered event is passed to the site, and its id is collected for a
                // delivery receipt. The receipt is sent only when at least one event arrived, and
                // it vibrates the ongoing notification.
                for( EventMessage em : ((EventsData)result.data).events.data ) {
                    if ( site != null ) {
                        site.handleEvent(em);
                    }
                    receipt_list.add(em.id);
                    ServiceDebugLog.i("NimbusService","Received undelivered event: " + em.id);
                }
                if ( receipt_list.size() > 0 ) {
                    onChanged();
                    this.updateOngoingNotification(true);
                    notificationsReceipt(site, receipt_list);
                }
                mServiceNotificationsError = false;
                break;
            default:
                break;
        }
        if ( updateUI ) onChanged();
        return 0;
    }

    /**
     * Asks the server for events not yet delivered for this site. The reply is handled in the
     * ServiceNotifications case.
     */
    public void checkNotifications(Site site, Handler activity_handler, int callId) {
        MultiValueMap postData = new LinkedMultiValueMap<>();
        postData.add("site_id", Integer.toString(site.Id));
        Object[] tags = new Object[1];
        tags[0] = site;
        makeAPICall(APICallType.ServiceNotifications, activity_handler, callId , false , postData, tags);
    }

    /**
     * Confirms delivery of event ids, indexed from 0. For ids [7, 9] it posts count=2,
     * notification_0=7 and notification_1=9. It has no handler and call id 0, so no activity is
     * told about the reply.
     */
    public void notificationsReceipt(Site site, ArrayList<Long> receipt_list) {
        MultiValueMap postData = new LinkedMultiValueMap<>();
        postData.add("site_id", Integer.toString(site.Id));
        postData.add("count",   Integer.toString(receipt_list.size()));
        int i = 0;
        for ( Long l : receipt_list ) {
            postData.add("notification_" + i, l.toString());
            ++i;
        }
        Object[] tags = new Object[2];
        tags[0] = site;
        tags[1] = receipt_list;
        makeAPICall(APICallType.ServiceNotificationsReceipt, null , 0 , false , postData, tags);
    }


    /**
     * Orders Sites in four steps: sites with a service started come first; then sites with a next
     * visit come before those without; then earlier next visit comes first; and finally names are
     * compared ignoring case. For example, two sites with no service and no visit, "alpha" and
     * "Beta", sort alpha first.
     */
    private final Comparator comparator = new Comparator()
    {
        // The untyped compare casts both arguments and passes them to the Site overload below.
        public int compare(final Object o1, final Object o2)
        {
            return compare((Site)o1, (Site)o2);
        }

        public int compare(Site site1, Site site2)
        {
            if ( !site1.getServiceStarted() && site2.getServiceStarted() ) return 1;
            if ( site1.getServiceStarted() && !site2.getServiceStarted() ) return -1;
            if ( site2.getNextVisit(ServiceNimbus.this) != null && site1.getNextVisit(ServiceNimbus.this) == null ) return 1;
            if ( site2.getNextVisit(ServiceNimbus.this) == null && site1.getNextVisit(ServiceNimbus.this) != null ) return -1;
            if ( site1.getNextVisit(ServiceNimbus.this) != null && site2.getNextVisit(ServiceNimbus.this) != null ) return site1.getNextVisit(ServiceNimbus.this).compareTo(site2.getNextVisit(ServiceNimbus.this));
            return site1.Name.compareToIgnoreCase(site2.Name);
        }
    };


    /**
     * Restores settings from preferences and the site collection from a file. If
     * enc_data_<Server>_<engineer> exists it is read through ObscuredInputStream. Otherwise the
     * plain app_data_ file of the same suffix is read. If the file being read is missing,
     * FileNotFoundException returns false. Any other failure prints the stack trace and returns
     * false. It returns true after the loaded sites replace the contents of Sites.
     */
    @Override
    public boolean AppLoad(Context context, SharedPreferences prefs) {
        ServiceDebugLog.e("NimbusService", "AppLoad");
        ObjectInputStream input = null;
        Collection sites;
        try {
            this.mGCMTokenChanged = prefs.getString("GCMTokenChanged",null);
            this.mDisableAutoFail = prefs.getBoolean("DisableAutoFail", true);
            this.mHoldOffTimerMins = prefs.getInt("HoldOffMins", 30);
            this.mAssetPassRequirements = prefs.getInt("AssetPassRequirements", 0);
            this.mConventionalPassRequirements = prefs.getInt("ConventionalPassRequirements", 0);
            // The file name suffix joins Server and AppData_Engineer_ID.
            File file = new File(context.getFilesDir(), "enc_data_" + this.Server + "_" + this.AppData_Engineer_ID);
            if (!file.exists()) {
                FileInputStream fis = context.openFileInput("app_data_" + this.Server + "_" + this.AppData_Engineer_ID);
                BufferedInputStream bis = new BufferedInputStream(fis);
                input = new ObjectInputStream(bis);
                sites = (Collection) input.readObject();
                this.SignedInEngineer = (UserDetails) input.readObject();
            } else {
                FileInputStream fis = context.openFileInput("enc_data_" + this.Server + "_" + this.AppData_Engineer_ID);
                input = new ObjectInputStream(new ObscuredInputStream(fis));
                sites = (Collection) input.readObject();
                this.SignedInEngineer = (UserDetails) input.readObject();
                // Attachment folders are optional in the saved data
                try {
                    // A file with no third object, or with an unreadable one, throws here. The
                    // empty catch swallows it, so loading still succeeds.
                    this.mAttachmentFolders = (java.util.HashMap) input.readObject();
                }
                catch (Exception e) {}
            }
            input.close();
            synchronized (this.Sites) {
                // The collection is cleared first, so sites not in the file are dropped. The
                // loaded sites are added into the existing object, which keeps its comparator and
                // stays the object other code locks on.
                this.Sites.clear();
                this.Sites.beginUpdate();
                for ( Map.Entry<Integer , CollectionItem> me : sites.entrySet()) {
                    Site s = (Site)me.getValue();
                    this.Sites.addOrUpdate(s);
                }
                this.Sites.endUpdate();
            }
        } catch (FileNotFoundException e2) {
            return false;
        } catch (Exception e3) {
            e3.printStackTrace();
            return false;
        } finally {
            try { if ( input != null ) input.close(); } catch (Exception e) {}
        }
        ServiceDebugLog.e("NimbusService", "Done");
        return true;
    }

    /**
     * Writes settings to preferences and writes sites, engineer and attachment folders, in that
     * order, through ObscuredOutputStream into temp_data. AppLoad reads the objects back in the
     * same order.
     */
    @Override
    protected void AppSave(Context context, SharedPreferences.Editor prefs) {
        ObjectOutputStream outStream = null;
        try {
            prefs.putString("GCMTokenChanged", mGCMTokenChanged);
            prefs.putBoolean("DisableAutoFail", this.mDisableAutoFail);
            prefs.putInt("HoldOffMins",this.mHoldOffTimerMins);
            prefs.putInt("AssetPassRequirements", this.mAssetPassRequirements);
            prefs.putInt("ConventionalPassRequirements", this.mConventionalPassRequirements);
            FileOutputStream fos = context.openFileOutput("temp_data", Context.MODE_PRIVATE);
            outStream = new ObjectOutputStream(new ObscuredOutputStream(fos));
            outStream.writeObject(this.Sites);
            outStream.writeObject(this.SignedInEngineer);
            outStream.writeObject(this.mAttachmentFolders);
            outStream.close();
            // The old store is deleted and replaced only after the temp file was fully written and
            // closed. An exception before this point leaves the previous store in place. The plain
            // app_data_ file is then removed, so later loads use the obscured file.
            File temp = context.getFileStreamPath("temp_data");
            File store = context.getFileStreamPath("enc_data_" + this.Server + "_" + this.SignedInEngineer.id);
            if ( store.exists() ) store.delete();
            temp.renameTo(store);
            File read = new File(context.getFilesDir(), "app_data_" + this.Server + "_" + this.AppData_Engineer_ID);
            if ( read.exists() ) read.delete();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try { if ( outStream != null ) outStream.close(); } catch (Exception e) {}
        }
    }

    @Override
    protected String AppName() { return getResources().getString(R.string.app_name); }

    /**
     * Same as the full overload with testNow false, so no confirm field is sent.
     */
    public void serviceStart(Handler activity_handler, int callId, Site site, String gcm_id, ScheduledVisit selection) {
        serviceStart(activity_handler, callId, site, gcm_id, selection, false);
    }

    /**
     * Starts or joins a visit. A missing Service_Id falls back to Last_Service_Id. If both are
     * null, the handler gets arg1=2 with an error text and no call is made. A selected visit is
     * sent by its position in site.Visits, matched by Name, and the last match wins: for names [A,
     * B, A] with A selected, visit_schedule=2.
     */
    public void serviceStart(Handler activity_handler, int callId, Site site, String gcm_id, ScheduledVisit selection, boolean testNow) {
        MultiValueMap postData = new LinkedMultiValueMap<>();
        if ( site.Service_Id == null ) site.Service_Id = site.Last_Service_Id;
        if ( site.Service_Id == null ) {
            activity_handler.sendMessage(activity_handler.obtainMessage(callId, 2, -1, "No device attached to this Site, please refresh sites list!"));
            return;
        }

        postData.add("id",site.Service_Id);
        postData.add("gcm_id",gcm_id);
        if ( testNow ) postData.add("confirm","1");
        if ( selection != null ) {
            int idx = -1;
            int i = 0;
            for (ScheduledVisit sv : site.Visits) {
                if (sv.Name.equals(selection.Name)) idx = i;
                ++i;
            }
            if ( idx == -1 ) {
                activity_handler.sendMessage(activity_handler.obtainMessage(callId, 2, -1, "Selected visit not found, please try again!"));
                return;
            }
            postData.add("visit_schedule",Integer.toString(idx));
        }
        // The reply handler reads the site from Tags[0] and the selected visit from Tags[2].
        Object[] tags = new Object[3];
        tags[0] = site;
        tags[1] = gcm_id;
        tags[2] = selection;
        makeAPICall(APICallType.ServiceStart, activity_handler, callId, false, postData, tags);
    }

    /**
     * Requests the full user data with no post fields. The reply rebuilds Sites and settings and
     * clears mUpdateUserData. AppBackgroundWork calls this with a null handler.
     */
    public void gatherDetails(Handler activity_handler, int callId) {
        makeAPICall(APICallType.EngineerUserData, activity_handler, callId, false);
    }

    /**
     * The token is sent with no handler. The reply clears mGCMTokenChanged. Until then
     * AppBackgroundWork resends it on each pass where no user data fetch is pending.
     */
    public void serviceRefreshToken(String gcm_id) {
        MultiValueMap postData = new LinkedMultiValueMap<>();
        postData.add("gcm_id",gcm_id);
        Object[] tags = new Object[1];
        tags[0] = gcm_id;
        makeAPICall(APICallType.ServiceRefreshToken, null, 0, false, postData, tags);
    }

    /**
     * The site argument is not used. Clearing the polled site and waking the service makes the
     * next background pass stop refreshing the ongoing notification.
     */
    public void cancelEventCallback(Site site) {
        mPollEventsForSite = null;
        WakeupService();
    }

    /**
     * Selects the one site whose progress the ongoing notification shows, replacing any earlier
     * one, and wakes the service loop.
     */
    public void registerEventCallback(Site site) {
        mPollEventsForSite = site;
        WakeupService();
    }

    /**
     * GCM_Servers is indexed by the current Server value.
     */
    public String getGCMServer() { return GCM_Servers[Server]; }

    public boolean getServiceNotificationsError() { return this.mServiceNotificationsError; }

    public void setServiceNotificationsError(boolean status) {
        this.mServiceNotificationsError = status;
    }

    /**
     * Tags keep the site, command number and parameter with the call for its reply.
     */
    public void sendCommand(Handler activity_handler, int callId, Site site, int command_number, String param) {
        MultiValueMap postData = new LinkedMultiValueMap<>();
        postData.add("service_id",site.Service_Id);
        postData.add("command_number",String.format("%d", command_number));
        postData.add("param_1",param);
        Object[] tags = new Object[3];
        tags[0] = site;
        tags[1] = command_number;
        tags[2] = param;
        makeAPICall(APICallType.ServiceCommand, activity_handler, callId, false, postData, tags);
    }

    /**
     * Same as the full overload with skip_fail false.
     */
    public void serviceEnd(Site site, String comments, boolean sendReport, Map<Integer,ServiceTaskResult> task_results, Handler activity_handler, int callId) {
        serviceEnd(site, comments, sendReport, task_results, activity_handler, callId, false);
    }

    /**
     * Ends a visit in one of three ways. If the site auto-passes devices and skip_fail is false,
     * the end is handed to the site and tracked in mEndingVisitForSite. With a Service_Id, the end
     * is posted with comments, report flag and task results, and the ServiceEnd reply finishes it
     * locally. Without a Service_Id, the visit is ended locally with no server call.
     */
    public void serviceEnd(Site site, String comments, boolean sendReport, Map<Integer,ServiceTaskResult> task_results, Handler activity_handler, int callId, boolean skip_fail) {
        if ( site.AutoPassDevices && !skip_fail ) {
            mEndingVisitForSite = site;
            site.SetDelayedEndService(comments, sendReport, task_results, activity_handler, callId);
            WakeupService();
        }
        else if ( site.Service_Id != null ) {
            MultiValueMap postData = new LinkedMultiValueMap<>();

            postData.add("id",site.Service_Id);
            postData.add("comments",comments);
            postData.add("send_report",sendReport ? "1" : "0");
            if ( task_results != null ) {
                postData.add("task_count",Integer.toString(task_results.size()));
                for ( Map.Entry<Integer , ServiceTaskResult> me : task_results.entrySet()) {
                    // Entries under key -1 are not sent as task fields.
                    if ( me.getKey() == -1 ) continue;
                    postData.add("task_" + me.getKey() , me.getValue().result);
                    if ( me.getValue().comments != null && me.getValue().comments.length() > 0 )
                        postData.add("task_" + me.getKey() + "_comments", me.getValue().comments);
                    postData.add("task_" + me.getKey() + "_created_at", me.getValue().created_at);
                }
            }
            Object[] tags = new Object[2];
            tags[0] = site;
            tags[1] = comments;
            makeAPICall(APICallType.ServiceEnd, activity_handler, callId, false, postData, tags);
        } else {
            site.ActiveVisit = null;
            this.cancelEventCallback(site);
            site.EndService();
            updateReminder(false, false);
        }
    }

    /**
     * Fills only missing values, so resuming keeps the original engineer and start time.
     */
    public void serviceResume(Site site) {
        if ( site.Engineer == null ) site.Engineer = this.SignedInEngineer;
        if ( site.Service_Start == null ) site.Service_Start = getJSONStringFromDate(AdjustToServerTime(new Date()));
    }

    /**
     * Uses the real service id when known. Otherwise it uses a site-based value, for example
     * "s_42" for site 42.
     */
    void prepareDeviceTestCall( MultiValueMap postData, Site site) {
        if ( site.Service_Id != null ) postData.add("service_id",site.Service_Id);
        else postData.add("service_id",String.format("s_%d", site.Id));
    }

    /**
     * test_count is added just before sending, so devicesTested's key count check does not include
     * it. Tags[1] lets the reply mark exactly these entries as uploaded.
     */
    void sendDeviceTestCall(MultiValueMap postData, Site site, ArrayList tested) {
        postData.add("test_count", Integer.toString(tested.size()));
        Object[] tags = new Object[2];
        tags[0] = site;
        tags[1] = tested;
        makeAPICall(APICallType.ServiceTested, null, 0, false, postData, tags);
    }

    /**
     * Adds one device's fields, each name prefixed by dev_key (for example "test_0_device_id"),
     * into postData. Test results are included only when the site has a Service_Id and the entry
     * was tested in this service with a result and date. Barcodes, product code and column values
     * are added in every case. It returns true and records the version and image slot being
     * uploaded only when something beyond device_id was collected.
     */
    public boolean deviceTested(MultiValueMap postData, String dev_key, Site site, TocEntry entry) {
        MultiValueMap dev = new LinkedMultiValueMap<>();
        int lastVersion = entry.Version;
        int imageIndex = -1;
        dev.add(dev_key + "device_id",String.format("%d",entry.Entry.id));
        if ( site.Service_Id != null && entry.Tested != null && entry.TestedDate != null && entry.TestedThisService ) {
            dev.add(dev_key + "tested",entry.Tested);
            dev.add(dev_key + "date", getJSONStringFromDate(AdjustToServerTime(entry.TestedDate)));
            dev.add(dev_key + "comments", entry.Comments);
            // A level of exactly 0.0 counts as not measured and is not sent.
            if (entry.DBLevel != 0.0f) dev.add(dev_key + "db_level", String.format("%f",entry.DBLevel));
            if (entry.UploadImageUri != null && entry.UploadImageUri.size() > 0) {
                // A device without a photo requests removal of the server image. Otherwise the file
                // at entry.ImageUri is uploaded. Both cases mark index 0 for removal after upload.
                if (entry.ImageUri == null) {
                    dev.add(dev_key + "remove_image","true");
                    imageIndex = 0;
                }
                else {
                    imageIndex = 0;
                    Uri fileUri = Uri.parse(entry.ImageUri);
                    dev.add(dev_key + "image",new FileSystemResource(fileUri.getPath()));
                }
            }
            // GPS fields are sent only when a fix was stored for the entry.
            if ( entry.gotLocation  ) {
                dev.add(dev_key + "lat",String.format("%f",entry.Lat));
                dev.add(dev_key + "lon",String.format("%f",entry.Long));
                dev.add(dev_key + "altitude",String.format("%f",entry.Altitude));
                dev.add(dev_key + "accuracy",String.format("%f",entry.Accuracy));
            }

            if ( entry.TaskResults != null ) {
                dev.add(dev_key + "task_count",Integer.toString(entry.TaskResults.size()));
                for (Map.Entry<Integer, ServiceTaskResult> me : entry.TaskResults.entrySet()) {
                    dev.add(dev_key + "task_" + me.getKey(), me.getValue().result);
                    if (me.getValue().comments != null && me.getValue().comments.length() > 0)
                        dev.add(dev_key + "task_" + me.getKey() + "_comments", me.getValue().comments);
                    dev.add(dev_key + "task_" + me.getKey() + "_weight", Double.toString(me.getValue().weight));
                    dev.add(dev_key + "task_" + me.getKey() + "_created_at", me.getValue().created_at);
                }
            }
        }

        // These fields are not tied to the test check above, so an untested device whose barcode
        // changed is still uploaded.
        if ( entry.Code != null ) {
            dev.add(dev_key + "code",entry.Code);
            dev.add(dev_key + "code_type",entry.CodeType);
        }
        if ( entry.ProductCode != null ) dev.add(dev_key + "product_code",entry.ProductCode);

        // Each site column key becomes a field name after the prefix. Empty or missing values are
        // skipped.
        if ( site.TocColumns != null && entry.TocColumnValues != null )
            for (Map.Entry<String, String> cols : site.TocColumns.entrySet()) {
                String col_value = entry.TocColumnValues.get(cols.getKey());
                if ( col_value != null && col_value.length() > 0 ) dev.add(dev_key + cols.getKey(), col_value);
            }
        // dev always holds the device_id key, so an entry is merged into the request only when at
        // least one more key was collected.
        if ( dev.size() > 1 ) {
            postData.putAll(dev);
            entry.UploadingVersion = lastVersion;
            entry.UploadingImageIndex = imageIndex;
            return true;
        }
        return false;
}

    /**
     * Sends device results in batches and returns true if any device was included. i counts only
     * included devices, so keys stay contiguous: test_0_, test_1_ and so on. Once the map holds
     * more than 500 distinct keys, the batch is sent and a new one starts at index 0. For example,
     * with one service_id key and 10 keys per device, the 50th device brings the count to 501 and
     * triggers a send.
     */
    public boolean devicesTested(Site site, ArrayList devices) {
        final int MAX_POST_VARS = 500;
        MultiValueMap dev_ids = new LinkedMultiValueMap<>();
        prepareDeviceTestCall(dev_ids, site);
        ArrayList<TocEntry> tested = new ArrayList<TocEntry>();
        boolean result = false;
        int i = 0;
        for ( Object obj : devices ) {
            String dev_key = "test_" + i + "_";
            boolean updated = deviceTested(dev_ids, dev_key, site, (TocEntry)obj);
            if ( updated ) {
                tested.add((TocEntry)obj);
                ++i;
                result = true;
            } else {
                ServiceDebugLog.i("NimbusService","deviceTested returned false, skipping device " + ((TocEntry)obj).getID());
                }
            if ( dev_ids.size() > MAX_POST_VARS ) {
                sendDeviceTestCall(dev_ids, site, tested);
                tested = new ArrayList<>();
                dev_ids = new LinkedMultiValueMap<>();
                prepareDeviceTestCall(dev_ids, site);
                i = 0;
            }
        }
        // Sends the last partial batch. Nothing is sent if it holds no device.
        if ( tested.size() > 0 ) sendDeviceTestCall(dev_ids, site, tested);
        return result;
    }

    // Post asset via app
    public String saveAsset(Handler activity_handler, int callId, Site site, TocEntry edit_existing, String asset_type, boolean is_asset, String zone, String desc, String loop, String loop_desc, String location, String barcode, String barcode_type, String product_barcode, int replaces_id, Map data_fields) {
        // Checks input, posts the asset, and returns null once the call is queued. On failure it
        // returns an error text and makes no call. A description shorter than 3 characters is
        // rejected. For an asset, the zone number is parsed from loop and loop is 0. Otherwise the
        // number parsed from zone is used for both. For example, a non-asset with zone "2" posts
        // loop=2 and zone=2. A negative or non-numeric value is rejected.
        MultiValueMap postData = new LinkedMultiValueMap<>();
        if ( desc == null || desc.length() < 3 ) return "Desc is required. This is a description for this asset/device and must be > 3 characters";
        int zoneNumber;
        int loopNumber;
        if ( is_asset ) {
            try {
                zoneNumber = Integer.parseInt(loop);
                if (zoneNumber < 0) throw new Exception("invalid");
            } catch (Exception e) {
                return "Zone number, must be a number >= 0";
            }
            loopNumber = 0;
        } else {
            try {
                loopNumber = Integer.parseInt(zone);
                if (loopNumber < 0) throw new Exception("invalid");
                zoneNumber = loopNumber;
            } catch (Exception e) {
                return "Zone number, must be a number >= 0";
            }
        }
        // A barcode or product barcode already found by getDeviceByBarcode is rejected.
        // edit_existing is passed along with the code.
        if ( barcode != null && barcode.length() > 0 ) {
            if ( site.getDeviceByBarcode(barcode, edit_existing, false) != null )
                return "This barcode is used by another device, please edit that device instead";
        }
        if ( product_barcode != null && product_barcode.length() > 0 ) {
            if ( site.getDeviceByBarcode(product_barcode, edit_existing, false) != null )
                return "This product barcode is used by another device, please edit that device instead";
        }
        postData.add("site_id",     Integer.toString(site.Id));
        if ( edit_existing != null ) postData.add("toc_row_id",Integer.toString(edit_existing.Entry.id));
        postData.add("asset_type",  asset_type);
        postData.add("asset",       is_asset ? "1" : "0");
        postData.add("desc",        desc);
        postData.add("loop",        String.format("%d",loopNumber));
        postData.add("zone",        String.format("%d",zoneNumber));
        postData.add("zone_desc",   loop_desc);
        postData.add("type",        location);
        postData.add("barcode",     barcode);
        postData.add("barcode_type",barcode_type);
        postData.add("product_barcode",product_barcode);
        postData.add("replaces_id", Integer.toString(replaces_id));
        // Extra fields are copied as given. Each key must be a String or the cast throws.
        for ( Object o : data_fields.entrySet() ) {
            postData.add((String)((Map.Entry)o).getKey(), ((Map.Entry)o).getValue());
        }
        // Of these tags, the reply handler reads only the site in Tags[0].
        Object[] tags = new Object[10];
        tags[0] = site;
        tags[1] = asset_type;
        tags[2] = is_asset;
        tags[3] = desc;
        tags[4] = loopNumber;
        tags[5] = loop_desc;
        tags[6] = location;
        tags[7] = barcode;
        tags[8] = barcode_type;
        tags[9] = product_barcode;
        makeAPICall(APICallType.ServiceSaveAsset, activity_handler, callId, false, postData, tags);
        return null;
    }


    /**
     * Deletion uses the ServiceSaveAsset call with remove=1. Its reply goes through the same
     * updateTocEntry path as a save. It always returns null.
     */
    public String deleteAsset(Handler activity_handler, int callId, Site site, TocEntry delete_entry) {
        MultiValueMap postData = new LinkedMultiValueMap<>();
        postData.add("site_id",site.Id.toString());
        postData.add("toc_row_id", Integer.toString(delete_entry.Entry.id));
        postData.add("remove","1");
        Object[] tags = new Object[2];
        tags[0] = site;
        tags[1] = delete_entry;
        makeAPICall(APICallType.ServiceSaveAsset, activity_handler, callId, false, postData, tags);
        return null;
    }

    /**
     * Rejects a filename shorter than 3 characters with an error text. Otherwise it queues the
     * upload and returns null. filePath is parsed as a Uri, and only its path part names the local
     * file sent.
     */
    public String saveAttachment(Handler activity_handler, int callId, Site site, long folder_id, String filename, String comments, String filePath) {
        MultiValueMap postData = new LinkedMultiValueMap<>();
        if ( filename == null || filename.length() < 3 ) return "Filename is required.";
        postData.add("site_id",     Integer.toString(site.Id));
        postData.add("folder_id",   Long.toString(folder_id));
        postData.add("filename",    filename);
        postData.add("comments",    comments);
        Uri fileUri = Uri.parse(filePath);
        postData.add("upload_file", new FileSystemResource(fileUri.getPath()));
        Object[] tags = new Object[5];
        tags[0] = site;
        tags[1] = folder_id;
        tags[2] = filename;
        tags[3] = comments;
        tags[4] = filePath;
        makeAPICall(APICallType.ServiceSaveAttachment, activity_handler, callId, false, postData, tags);
        return null;
    }


    /**
     * Shows one event. A toc_id of -1 opens the service screen for the site, and any other value
     * opens that device's details. The event id, cast to int, is both the PendingIntent request
     * code and the notification id, so a repeated id replaces the earlier notification.
     */
    private void sendNotification(EventMessage em, int toc_id) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent;
        if( toc_id == -1) {
            intent = new Intent(this, Activity_Service.class);
            intent.putExtra(Activity_Site_Details.EXTRA_SITE_ID, em.site_id);
        } else {
            intent = new Intent(this, Activity_Device_Details.class);
            intent.putExtra(Activity_Device_Details.EXTRA_SITE_ID, em.site_id);
            intent.putExtra(Activity_Device_Details.EXTRA_DEVICE_ID, toc_id);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) em.id, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(em.site_name)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(em.event_grp + '\n' +
                                em.event_desc + '\n' +
                                em.desc))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentText(em.event_grp);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mNotificationBuilder.setChannelId("event");
        mNotificationBuilder.setContentIntent(pendingIntent);
        notificationManager.notify((int) em.id, mNotificationBuilder.build());

        // Force a wake lock if the screen is off for 5 seconds
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The timed acquire releases the lock by itself after 5000 ms. It is only taken when the
        // screen is off.
        if (!powerManager.isScreenOn()) {
            WakeLock wakeLockK = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "Nimbus: Notification");
            wakeLockK.acquire(5000);
        }
    }

    /**
     * Handles a push message. Only type "EVNT" is parsed as an event, and other types are only
     * logged. When the site is unknown, toc_id stays -1 and no delivery receipt is sent. Any
     * toc_id other than 0 refreshes the ongoing notification with vibration. A ParseException from
     * building the event skips all of this.
     */
    public void onMessageReceived(RemoteMessage message) {

        if ( message.getData().get("type").equals("EVNT") ) {
            try {
                EventMessage em = new EventMessage(message.getData());
                Site site = this.getSite(em.site_id);
                int toc_id = -1;
                if (site != null) toc_id = site.handleEvent(em);
                onChanged();
                if ( mNotifications ) sendNotification(em, toc_id);

                if ( toc_id != 0 ) this.updateOngoingNotification(true);
                ServiceDebugLog.i("NimbusService","Received event: " + em.id);
                if ( site == null ) return;
                ArrayList<Long> rec = new ArrayList<>();
                rec.add(em.id);
                notificationsReceipt(site, rec);
                ServiceDebugLog.i("NimbusService","Sent delivery report for " + em.id + " to Nimbus API");
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
        } else
        {
            ServiceDebugLog.i("NimbusService","Unknown message: " + message.getData().toString());
        }
    }

    /**
     * Ignored when nobody is signed in. Otherwise the token is stored, so it is saved and resent
     * until the server confirms it, and then it is sent at once.
     */
    public void onGCMTokenChanged(String newToken) {
        if ( !mSignedIn ) return;
        this.mGCMTokenChanged = newToken;
        onChanged();
        serviceRefreshToken(newToken);
    }
    public void onMessagesDeleted() {
    }

    /**
     * Returns null for an unknown id. The lookup holds the Sites lock.
     */
    public Site getSite(Integer id) {
        synchronized (this.Sites) {
            if (this.Sites.containsKey(id))
                return (Site) this.Sites.get(id);
            return null;
        }
    }

    /**
     * Stores only one tag. The reply handler therefore skips the visit step and clears the site's
     * Service_Id.
     */
    public void serviceView(Handler activity_handler, int callId, Site site) {
        MultiValueMap postData = new LinkedMultiValueMap<>();
        postData.add("id",Integer.toString(site.Id));
        Object[] tags = new Object[1];
        tags[0] = site;
        makeAPICall(APICallType.ServiceView, activity_handler, callId, false, postData, tags);
    }

    /**
     * Shows or cancels the fixed notification id 1 for the polled site. Its text reads, for
     * example, "12 uploads, 3 pending. New Events" when the site's EventsChanged flag is set. When
     * no site is polled, the notification is cancelled.
     */
    public void updateOngoingNotification(boolean vibrate) {
  	    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      	if ( mPollEventsForSite != null ) {
      		Intent intent = new Intent(this, Activity_Site_Details.class);
      		intent.putExtra(Activity_Site_Details.EXTRA_SITE_ID, mPollEventsForSite.getID());
            // The PendingIntent uses a fixed request code of 0 for the site screen.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
      		String content = mPollEventsForSite.TotalUploads + " uploads, " + mPollEventsForSite.pendingUploads() + " pending. ";
      		if ( mPollEventsForSite.EventsChanged ) content += "New Events";
            NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle("Servicing " + mPollEventsForSite.Name)
                    .setOngoing(true)
                    .setContentText(content);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mNotificationBuilder.setChannelId("service");
            if( vibrate ) {
                // Without vibrate, setOnlyAlertOnce stops each refresh from
                // alerting again.
                mNotificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                if (!powerManager.isScreenOn()) {
                    WakeLock wakeLockK = powerManager.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                    PowerManager.ON_AFTER_RELEASE, "Nimbus: Notification");
                    wakeLockK.acquire(5000);
                }
            } else mNotificationBuilder.setOnlyAlertOnce(true);
            mNotificationBuilder.setContentIntent(pendingIntent);
            notificationManager.notify(1, mNotificationBuilder.build());
        }
        else {
            notificationManager.cancel(1);
        }
    }

    /**
     * ACTION_SYNC comes from the alarm set by updateReminder. It shows a due reminder, sets the
     * next alarm, and holds a screen wake lock for 10 seconds. Every path ends in the inherited
     * onStartCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            String action = intent.getAction();
            if ( action == Intent.ACTION_SYNC ) {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                WakeLock wakeLockK = powerManager.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.ON_AFTER_RELEASE,
                        "nimbusengineer:wakelock");
                updateReminder(true, false);
                wakeLockK.acquire(10000);
            } else {
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Scans each site that has a Toc, a Service_Id, protocol firmware number 0x100 and an active
     * visit. Its end time is the local start plus active.Type minutes. Sites whose end is more
     * than 11 minutes past are ignored. It keeps the earliest reminder across sites, then
     * optionally shows a notification and sets or cancels one alarm.
     */
    void updateReminder(boolean show, boolean stop) {
        DateTime now = new DateTime();
        BaseDateTime alarm_time = null;
        BaseDateTime end_visit = null;
        Site alarm_for_site = null;
        Site notify_for_site = null;

        synchronized (this.Sites) {
            for (Map.Entry<Integer, CollectionItem> me : this.Sites.entrySet()) {
                Site site = (Site) me.getValue();
                if (site.Toc == null || site.Service_Id == null || site.Protocol.firmware_number != 0x100) continue;

                ScheduledVisit active = site.ActiveVisit;
                if (active == null) continue;

                final int visit_length = active.Type;

                DateTime est_end_time;
                try {
                    // A Service_Start that will not parse is logged, and that site is skipped.
                    Date start = ServiceNimbusCore.getDateFromJSONString(site.Service_Start);
                    DateTime local_start = new DateTime(AdjustToLocalTime(start));
                    est_end_time = local_start.plusMinutes(visit_length);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                if ( est_end_time.compareTo(now.minusMinutes(11)) > 0 ) {
                    // Distance to the end is made absolute, so a visit up to 11 minutes past its
                    // end counts as a few minutes away.
                    int minutes_to_end = Math.abs((new Period(now, est_end_time)).toStandardMinutes().getMinutes());
                    BaseDateTime try_alarm_time = est_end_time;
                    // A reminder is placed 10 minutes before the end, or 5 minutes if closer, or
                    // at the end. Example: start 10:00, Type 60, now 10:30. That gives 30 minutes
                    // to go and an alarm at 10:50. When it fires, 10 minutes are left, so the next
                    // alarm is 10:55 and the site is chosen for a reminder.
                    if ( minutes_to_end > 10 ) try_alarm_time = est_end_time.minusMinutes(10);
                    else if ( minutes_to_end > 5 ) try_alarm_time = est_end_time.minusMinutes(5);
                    // Keep the earliest reminder time across all sites
                    if (alarm_time == null || try_alarm_time.isBefore(alarm_time)) {
                        // alarm_for_site and alarm_time are only set when that reminder is still
                        // ahead. If they stay null, the pending alarm is cancelled below instead
                        // of being set in the past.
                        if ( try_alarm_time.isAfter(now)) {
                            alarm_for_site = site;
                            alarm_time = try_alarm_time;
                        }
                        // Within 10 minutes of the end, this site becomes the one to notify about,
                        // but only when its reminder time was the earliest so far.
                        if (minutes_to_end <= 10) {
                            notify_for_site = site;
                            end_visit = est_end_time;
                        }
                    }
                }
            }
        }

        // Rounds to the nearest minute. For example, 4 minutes 40 seconds gives 280 seconds, and
        // 280 % 60 = 40 > 30, so it shows 5 minutes. Zero minutes shows the finished text.
        if (show && notify_for_site != null) {
            String content = "EM Lighting test has finished";
            Period durationToEndOfDay = new Period(now, end_visit);
            int minutes_to_end = Math.abs(durationToEndOfDay.toStandardMinutes().getMinutes());
            int seconds_to_end = Math.abs(durationToEndOfDay.toStandardSeconds().getSeconds());
            if ( seconds_to_end % 60 > 30 ) ++minutes_to_end ;
            if ( minutes_to_end > 0 ) content = "EM Lighting Test finishes in " + minutes_to_end + " minutes";

            NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(notify_for_site.Name).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(128)
                    .setContentText(content);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mNotificationBuilder.setChannelId("service");
            Intent intent = new Intent(this, Activity_Service.class);
            intent.putExtra(Activity_Site_Details.EXTRA_SITE_ID, notify_for_site.getID());
            PendingIntent pendingSiteIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT|
                            PendingIntent.FLAG_IMMUTABLE);
            mNotificationBuilder.setContentIntent(pendingSiteIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The site id is the notification id, so each site has at most one reminder showing.
            notificationManager.notify(notify_for_site.Id, mNotificationBuilder.build());


        }
        // The same service intent is built on every call, so set replaces the earlier alarm and
        // cancel removes it.
        Intent intent = new Intent(Intent.ACTION_SYNC, Uri.EMPTY, this, ServiceNimbus.class);
        PendingIntent sync_intent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager scheduler = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // If stop was requested or no reminder lies in the future, the alarm is cancelled.
        // Otherwise one wake-up alarm is set for the earliest reminder.
        if (stop || alarm_for_site == null) {
            scheduler.cancel(sync_intent);
        } else {
            scheduler.set(AlarmManager.RTC_WAKEUP, alarm_time.getMillis(), sync_intent);
        }
    }

}
