/*
 * Runs a background Android service that queues calls to a REST server, sends them one at a time
 * on a worker thread, and keeps sign-in state, server lists and user data saved in shared
 * preferences. Callers queue work through makeAPICall, directly or via signIn, refreshAuthToken,
 * signOut and refreshServers; these add to mAPICalls and wake NimbusServiceThread. The thread
 * posts the parameters with a RestTemplate, copies fields from the response, hands results to the
 * subclass through AppAPICallResponse and reports back on the caller's Handler. When the queue is
 * empty, the thread asks the subclass hooks AppWork and AppBackgroundWork how long to sleep.
 * Changes to persisted state go through onChanged, which saves on a separate thread about a second
 * later; Load must run before the worker starts because it sets the URL every call uses.
 */
package calsadex.android.NimbusCore;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import calsadex.android.NimbusCore.NimbusData.Alert;
import calsadex.android.NimbusCore.NimbusData.AppServer;
import calsadex.android.NimbusCore.NimbusData.AppServersResult;
import calsadex.android.NimbusCore.NimbusData.AssetResult;
import calsadex.android.NimbusCore.NimbusData.DevServersResult;
import calsadex.android.NimbusCore.NimbusData.EngineerUserDataResult;
import calsadex.android.NimbusCore.NimbusData.ErrorResponse;
import calsadex.android.NimbusCore.NimbusData.EventsResult;
import calsadex.android.NimbusCore.NimbusData.NimbusResult;
import calsadex.android.NimbusCore.NimbusData.NotifyUserDataResult;
import calsadex.android.NimbusCore.NimbusData.PortableUserDataResult;
import calsadex.android.NimbusCore.NimbusData.Result;
import calsadex.android.NimbusCore.NimbusData.ServiceStartResult;
import calsadex.android.NimbusCore.NimbusData.ServiceTestedResult;
import calsadex.android.NimbusCore.NimbusData.SignInResult;
import calsadex.android.NimbusCore.NimbusData.SignOutResult;
import calsadex.android.NimbusCore.NimbusData.UserDetails;
import calsadex.android.NimbusCore.NimbusData.VisitEndResult;
import calsadex.android.NimbusCore.NimbusData.VisitStartResult;
import calsadex.android.NimbusCore.NimbusData.WeeklyTestBeginResult;
import calsadex.android.NimbusCore.NimbusData.WeeklyTestStartResult;
import calsadex.android.NimbusCore.NimbusData.WeeklyTestUserDataResult;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.OkHttpClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Subclasses supply the app-specific hooks declared below (AppName, AppLoad, AppSave, AppSignout,
 * AppWork, AppBackgroundWork, AppAPICallResponse, OnNoConnectivity) and may override
 * OnConnectivityRestored, OnChangeServer and AppVersionStrings. Most public fields are written
 * both by callers on other threads and by the worker thread while it handles responses.
 */
public abstract class ServiceNimbusCore extends Service
{
	/**
	 * Handed with AppName() to DebugLogService.start in onCreate, so any value a subclass wants
	 * must be in place before onCreate runs.
	 */
	protected String mDebugTags = "";
	public ServiceDebugLog DebugLogService;

    /**
     * Local clock minus server clock in milliseconds. It is reset from the server_time of most
     * responses, persisted as server_time_offset, added by AdjustToLocalTime and subtracted by
     * AdjustToServerTime.
     */
    private long ServerTimeOffset;

	/**
	 * Set by backgroundStartup and cleared by onCreate, onUnbind and signOut; this class only
	 * writes it.
	 */
	protected boolean mBackgroundMode;
	/**
	 * True once Load finds a stored auth key or a sign-in or refresh succeeds; signOut clears it.
	 * After a 401 on an ordinary call, the worker re-authenticates and retries only while this is
	 * true.
	 */
	protected boolean mSignedIn;
	/**
	 * Toggled by the special credential pair in signIn and persisted as DeveloperMode. While true,
	 * signIn and refreshAuthToken keep the requested server index and getServers lists every
	 * server name.
	 */
	protected boolean mDeveloperMode;
	/**
	 * Only saved and loaded here, under the GCMHeartbeat preference.
	 */
	protected boolean mGCMHeartbeat;
	/**
	 * Raised by onBind, onUnbind, backgroundStartup and clearCache; nothing in this class clears
	 * or reads it.
	 */
	protected boolean mUpdateUserData;
	
	public String Username;
	/**
	 * Password given to signIn; signOut clears it, and so does any sign-in that returns a refresh
	 * key. After that, a 401 re-authenticates through refreshAuthToken instead.
	 */
	public String Password;
	/**
	 * Password restored by Load. Save writes it back, encrypted, only while it is non-null, so
	 * clearing it after a refresh-key sign-in leaves it out of later saves.
	 */
	public String LoadedPassword;
	/**
	 * Session key added as the key parameter on authenticated calls. Null counts as signed out;
	 * Load also nulls it when AppLoad reports failure.
	 */
	public String AuthKey;
    /**
     * Long-lived token used by refreshAuthToken to get a new AuthKey without the password; it is
     * replaced by every SignIn or RefreshToken response.
     */
    public String RefreshKey;

    /**
     * Index into the parallel server arrays (mAPIServers, GCM_Servers, mAPIServerNames,
     * mDeveloperServers, mGeoLocateInfo); mAPIURL is set from mAPIServers at this index.
     */
    public int Server;
    /**
     * Remembered so a retry after a 401 can sign in again as the same app type; saved by enum
     * name, and null when the stored name does not match a value.
     */
    public AppType LoginAppType;
	
	// Nimbus Service Thread and API calling
	public enum AppType
	{
		/**
		 * Sent to the sign-in endpoint as type 1 to 5 in this declaration order by the switch in
		 * signIn.
		 */
		NimbusMobile,
		NimbusEngineer,
		NimbusLogBook,
		NimbusNotify,
        NimbusWeeklyTest
	}
	/**
	 * One queued request: which endpoint to call, where to report the outcome and which form
	 * parameters to post. The worker takes it off mAPICalls, and after a 401 or a socket failure
	 * it puts the same object back with Attempts raised.
	 */
	public class APICall
	{
		public APICallType      Call;
		/**
		 * Receives the outcome with what set to HandlerID. arg1 is 1 on success, 2 on failure and
		 * 3 when the server's error message is ALREADY; obj carries the text. A null handler means
		 * the caller is not told.
		 */
		public Handler          Handler;
		public int              HandlerID;
		/**
		 * Carried along for AppAPICallResponse; nothing in this class reads it.
		 */
		public Object[]         Tags;
		/**
		 * True puts the call at the head of the queue instead of the tail when it is queued, or
		 * queued again after a failure.
		 */
		public boolean          HighPriority;
		/**
		 * When true, the worker skips the network, waits half a second and reports success. The
		 * constructor never sets it, so it stays false unless a caller assigns it.
		 */
		public boolean          Simulate;
		/**
		 * Retry counter shared by the 401 re-authentication path and the socket-failure resend
		 * path; both stop retrying once it reaches 2.
		 */
		public int				Attempts;
		MultiValueMap<String, String>	Params;
		
		public APICall(APICallType call, Handler handler, int handlerID, boolean highPriority, MultiValueMap<String, String> parameters, Object[] tags)
		{
			Call = call;
			Handler = handler;
			HandlerID = handlerID;
			HighPriority = highPriority;
			Params = parameters;
			Tags = tags;
			Attempts = 0;
			// Makes sure Params is a mutable map, because the worker adds the key and device
			// fields to it before posting.
			if (Params == null)
				Params = new LinkedMultiValueMap<String, String>();
		}
	}	

	/**
	 * Each value has a case in the worker's switch that picks its endpoint. A value with no case
	 * would fall to the default branch, send nothing and still report success.
	 */
	public enum APICallType
	{
		SignIn, RefreshToken, SignOut,
		EngineerUserData, PortableUserData, VisitStart, VisitEnd,
		ServiceStart, ServiceRefreshToken, ServiceView, ServiceTested, ServiceEnd, ServiceCommand, ServiceSaveAsset, ServiceSaveAttachment,
		ServiceNotifications, ServiceNotificationsReceipt,
		GCMRegister, GCMUnregister, NotifyUserData, EventFeedback,
		UploadSettings,
		WeeklyTestUserData, WeeklyTestBegin, WeeklyTestFailed, WeeklyTestStart, WeeklyTestRefreshToken, WeeklyTestExtend,
		WeeklyTested, WeeklyTestEnd, WeeklyTestComplete, WeeklyNotifications, WeeklyNotificationsReceipt, NotificationsReceipt,
		TestingLog,
		GetDevServers, GetServers
	}

	/**
	 * The single worker thread. onCreate starts it, and run sets this field back to null as it
	 * exits.
	 */
	private NimbusServiceThread mServiceThread;
	/**
	 * Debounced save thread made by onChanged. It lives until it is interrupted, which only
	 * onDestroy does.
	 */
	private Thread mSaveThread = null;
	/**
	 * Set by WakeupService and cleared at the start of each pass under the service lock. The
	 * worker waits with no timeout only while it is false, so a wake-up that arrives after the
	 * queue check is not lost.
	 */
	private boolean mServiceThreadGotWork;
	/**
	 * Queue of APICall objects guarded by the service instance's monitor: makeAPICall is
	 * synchronized on it, and the worker locks it to take the head.
	 */
	private ArrayList mAPICalls;
	/**
	 * Counts onChanged requests that arrived while the save thread was busy; created fresh, with
	 * no permits, each time a new save thread starts.
	 */
	private Semaphore mChangesSemaphore = null;
	/**
	 * Consecutive failed calls. A successful real call resets it to 0, and it picks the back-off
	 * delay after a failure.
	 */
	private int mAPICallFailures = 0;
	/**
	 * Set to the call type while a connected attempt is in flight and reset afterwards; read
	 * through getCurrentAPICall.
	 */
	private APICallType mCurrentCall = null;
	
	/**
	 * Worker that drains mAPICalls one call at a time and sleeps on its own monitor between
	 * passes; WakeupService notifies that same monitor.
	 */
	public class NimbusServiceThread extends Thread
	{
		/**
		 * Checked at the top of the loop and again after each pass; cancel sets it.
		 */
		boolean mHalt;
		
		public NimbusServiceThread()
		{
			mHalt = false;
		}
		
		/**
		 * Sets the halt flag, interrupts any wait and then blocks until run returns. This way
		 * onDestroy saves only after the worker has stopped changing shared fields, though an HTTP
		 * call in progress still has to finish first.
		 */
		public void cancel()
		{
			mHalt = true;
			this.interrupt();
			try
			{
				this.join();
			} catch (InterruptedException e) {};
		}
		
		@Override
		public void run()
		{
	    	ServiceDebugLog.i("NimbusService", "BEGIN Nimbus Service Thread");
	    	
	    	Thread.currentThread().setName("NimbusServiceThread");

	    	// A single client and RestTemplate serve the whole life of the thread. The client
	    	// trusts the bundled root plus the system CAs and has 60-second timeouts.
	    	OkHttpClient client = createHttpClient(getApplicationContext());
	        OkHttpClientHttpRequestFactory requestFactory = new OkHttpClientHttpRequestFactory(client);
	    	
	    	RestTemplate restTemplate = new RestTemplate(requestFactory);

	    	// Add custom converters
	    	List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
	    	// The form converter comes first, so MultiValueMap parameters are posted as form
	    	// fields. Jackson turns JSON responses into the result classes and also writes the
	    	// plain Map body that UploadSettings sends.
	    	converters.add(new FormHttpMessageConverter());
	    	converters.add(new StringHttpMessageConverter());
	    	converters.add(new MappingJackson2HttpMessageConverter());
	    	restTemplate.setMessageConverters(converters);
	    	
	    	while (!mHalt)
	    	{
	    	    // processed says whether the pass did useful work, and delayms is how long to
	    	    // sleep afterwards; 0 means wait until woken.
	    	    boolean processed = false;
	    	    boolean workRemaining = false;
	    	    int delayms = 0;
	    	    APICall call = null;
	    	    synchronized(ServiceNimbusCore.this)
	    	    {
	    	    	// Cleared while holding the same lock as the queue check, so only wake-ups
	    	    	// that come after this point can stop the thread from waiting.
	    	    	mServiceThreadGotWork = false;

	    	    	// Only the head is taken, so calls that makeAPICall put at index 0 run first.
	    	    	if (mAPICalls.size() > 0)
	        	    {
	        	    	call = (APICall) mAPICalls.get(0);
	        	    	mAPICalls.remove(0);
	        	    	workRemaining = true;
	        	    }
	    	    }
	    	    
				// Subclass work runs only when no call was queued. Both hooks return a delay in
				// milliseconds and the longer one wins: 2000 and 10000 give a 10-second sleep. If
				// both return 0 or less, the thread waits for a wake-up.
				if (!workRemaining)
				{
					delayms = AppWork(-1);
					int delayms2 = AppBackgroundWork(-1);
					
					if (delayms2 > delayms)
						delayms = delayms2;
				
					workRemaining = delayms > 0;
				}				
	    	    
	    	    if (call != null)
	    	    {
	    	    	// Checked per call. A call made while offline is not attempted; it gets the
	    	    	// branch near the end of this method instead.
	    	    	boolean connected = isConnected();

    		    	ServiceDebugLog.i("NimbusService", "Call: " + call.Call);

	    	    	if (connected)
	    	    	{
	        	    	// Set before the call so that a success lets the loop go straight on to
	        	    	// the next entry. Only VisitStart, VisitEnd and TestingLog may clear it,
	        	    	// through the value their response hook returns.
	        	    	workRemaining = true;

    		    		mCurrentCall = call.Call;

    		    		try
    	    	    	{
    		    			// A simulated call reports success without touching mAPICallFailures
    		    			// or the server-time offset.
    		    			if (call.Simulate)
    		    			{
    		    				SystemClock.sleep(500);

    		    				if (call.Handler != null)
    					    		call.Handler.obtainMessage(call.HandlerID, 1, -1, "OK").sendToTarget();
    		    			}
    		    			else
    		    			{
    	    		    		// This is the caller's map itself, so keys added below stay on the
    	    		    		// APICall if it is queued again.
    	    		    		MultiValueMap<String, String> params = call.Params;
    	    		    		NimbusResult result = null;
    	    		    		// Kept so SignIn can tell whether a different engineer has just
    	    		    		// signed in.
    	    		    		UserDetails oldSignedInEngineer = SignedInEngineer;
    	    		    		// Sent as arg2 of the success message; only ServiceSaveAsset sets
    	    		    		// it, from AppAPICallResponse.
    	    		    		int actionId = -1;
    	    		    		
    	    		    		long startTime = System.currentTimeMillis();

    	    		    		// Each case posts to its endpoint under mAPIURL and, where the
    	    		    		// response carries server_time, resets the clock offset from it.
    	    		    		// Cases that store into result get AppAPICallResponse once after
    	    		    		// the switch. Cases that call the hook themselves leave result
    	    		    		// null, so the hook is not called a second time.
    	    		    		switch (call.Call)
    	    		    		{
							        case SignIn:
							        	SignInResult signinResult;

							        	ServiceDebugLog.i("NimbusService", "Username: " + Username);

							        	putVersionStrings(params, false);

							        	// Posts the username, password, userInteractive and type
							        	// fields built by signIn, plus the full device fields. The
							        	// response supplies the auth key, the refresh key and the
							        	// engineer record.
							        	signinResult = restTemplate.postForObject(mAPIURL + "/app/signin", params, SignInResult.class);
							        	AuthKey = signinResult.auth_key.key;
                                        RefreshKey = signinResult.refresh_key;
							        	SignedInEngineer = signinResult.data;
							        	AppData_Engineer_ID = SignedInEngineer.id;

                                        // server_time arrives in the yyyy-MM-dd HH:mm:ss UTC form
                                        // that getDateFromJSONString parses.
                                        Date serverDate = getDateFromJSONString(signinResult.server_time);
                                        UpdateTimeOffset(serverDate);

							        	mSignedIn = true; mSignInFailure = null;

                                        // Passes a serial number returned by the server to other
                                        // components as a broadcast carrying the serial extra.
                                        if (signinResult.device_serial != null)
                                        {
                                            Intent intent = new Intent("calsadex.android.launcher.SERIAL");
                                            intent.putExtra("serial", signinResult.device_serial);
                                            sendBroadcast(intent);
                                        }

                                        //if we have refreshtoken remove password, as it's no longer needed
                                        if(RefreshKey != null)
                                        {
                                            //Remove password from memory
                                            Password = null;
                                            LoadedPassword = null;
                                        }

							        	// Queues a delayed save so the new keys are persisted.
							        	onChanged();

							        	// No previous engineer, or a different id, means the app
							        	// data loaded so far is not this user's, so the subclass
							        	// reloads it from preferences. SignedInEngineer is set
							        	// again afterwards so that the response value is the one
							        	// left.
							        	if (oldSignedInEngineer == null || oldSignedInEngineer.id != SignedInEngineer.id)
							        	{
							        		Context context = getApplicationContext();
							        		SharedPreferences prefs = context.getSharedPreferences("Nimbus", Context.MODE_PRIVATE);

						        			AppLoad(context, prefs);

						        			SignedInEngineer = signinResult.data;
							        	}
							        	break;

                                    case RefreshToken:
                                        putVersionStrings(params, false);

                                        // Sends the refresh_token parameter from refreshAuthToken
                                        // instead of a password. Unlike SignIn, it never reloads
                                        // app data and always drops the stored passwords.
                                        signinResult = restTemplate.postForObject(mAPIURL + "/app/refresh", params, SignInResult.class);
                                        AuthKey = signinResult.auth_key.key;
                                        RefreshKey = signinResult.refresh_key;
                                        SignedInEngineer = signinResult.data;
                                        AppData_Engineer_ID = SignedInEngineer.id;

                                        serverDate = getDateFromJSONString(signinResult.server_time);
                                        UpdateTimeOffset(serverDate);

                                        mSignedIn = true; mSignInFailure = null;

                                        //Remove password from memory
                                        Password = null;
                                        LoadedPassword = null;

                                        onChanged();
                                        break;

    		    		    		case SignOut:
    		    		    			// The key is copied into the parameters before the field
    		    		    			// is cleared, so the request still carries it while the
    		    		    			// service already counts as signed out.
    		    		    			params.add("key", AuthKey);

    		    		    			AuthKey = null;

    		    		    			restTemplate.postForObject(mAPIURL + "/app/signout", params, SignOutResult.class);

    		    		    			onChanged();
    		    		    			break;

    		    		    		// last_update is sent only once a fetch has succeeded or a
    		    		    		// saved date was loaded; after clearCache it is left out. The
    		    		    		// response's server_time becomes the next last_update and also
    		    		    		// resets the clock offset.
    		    		    		case EngineerUserData:
                                        putVersionStrings(params, true);

                                        params.add("key", AuthKey);
    				    	        	if (UserData_LastUpdate != null)
    				    	        		params.add("last_update", getJSONStringFromDate(UserData_LastUpdate));

    				    	        	EngineerUserDataResult userDataResult = restTemplate.postForObject(mAPIURL + "/user-data/engineer", params, EngineerUserDataResult.class);
    				    	        	UserData_LastUpdate = getDateFromJSONString(userDataResult.server_time);
									        UpdateTimeOffset(UserData_LastUpdate);

                                        // Alerts are replaced as a whole and the ignored list is
                                        // emptied, so getNextAlert hands out each alert from this
                                        // response once.
                                        mAlerts = userDataResult.data.alerts.data;
                                        mIgnoredAlerts.clear();

                                        // Cleared only by a successful user-data call; a failure
                                        // or an offline attempt sets it again.
                                        mUserDataError = false;

									        result = userDataResult;
    				    	        	break;

    		    		    		case PortableUserData:
                                        putVersionStrings(params, true);

                                        params.add("key", AuthKey);
    				    	        	if (UserData_LastUpdate != null)
    				    	        		params.add("last_update", getJSONStringFromDate(UserData_LastUpdate));

    				    	        	PortableUserDataResult portableUserDataResult = restTemplate.postForObject(mAPIURL + "/user-data/portable", params, PortableUserDataResult.class);
    				    	        	UserData_LastUpdate = getDateFromJSONString(portableUserDataResult.server_time);
									        UpdateTimeOffset(UserData_LastUpdate);

                                        mAlerts = portableUserDataResult.data.alerts.data;
                                        mIgnoredAlerts.clear();

                                        mUserDataError = false;

    	    		    		    	// The serial is broadcast the same way as after SignIn.
    	    		    		    	if (portableUserDataResult.data.device_serial != null)
    	    		    		    	{
    	    		    		    		Intent intent = new Intent("calsadex.android.launcher.SERIAL");
    	    		    		    		intent.putExtra("serial", portableUserDataResult.data.device_serial);
    	    		    		    		sendBroadcast(intent);
    	    		    		    	}

    				    	        	result = portableUserDataResult;
    				    	        	break;
										// Same flow as the other user-data calls, against the
										// notify endpoint.
										case NotifyUserData:
											putVersionStrings(params, true);

											params.add("key", AuthKey);
											if (UserData_LastUpdate != null)
												params.add("last_update", getJSONStringFromDate(UserData_LastUpdate));

											{
												NotifyUserDataResult notifyResult = restTemplate.postForObject(mAPIURL + "/user-data/notify", params, NotifyUserDataResult.class);
												UserData_LastUpdate = getDateFromJSONString(notifyResult.server_time);
												UpdateTimeOffset(UserData_LastUpdate);

												mAlerts = notifyResult.data.alerts.data;
                                                mIgnoredAlerts.clear();

                                                mUserDataError = false;

												result = notifyResult;
											}
											break;

										// Same flow again, against the weekly-test endpoint.
										case WeeklyTestUserData:
											putVersionStrings(params, true);

											params.add("key", AuthKey);
											if (UserData_LastUpdate != null)
												params.add("last_update", getJSONStringFromDate(UserData_LastUpdate));

											{
                                                WeeklyTestUserDataResult weeklyResult = restTemplate.postForObject(mAPIURL + "/user-data/weeklytest", params, WeeklyTestUserDataResult.class);
												UserData_LastUpdate = getDateFromJSONString(weeklyResult.server_time);
                                                UpdateTimeOffset(UserData_LastUpdate);

                                                mAlerts = weeklyResult.data.alerts.data;
                                                mIgnoredAlerts.clear();

                                                mUserDataError = false;

												result = weeklyResult;
											}
											break;

    		    		    		// Service calls send the full device fields (brief false)
    		    		    		// along with the key.
    		    		    		case ServiceStart:
                                        putVersionStrings(params, false);
                                        params.add("key", AuthKey);

                                        {
											ServiceStartResult serviceResult = restTemplate.postForObject(mAPIURL + "/service/start", params, ServiceStartResult.class);
											Date serverStartDate = getDateFromJSONString(serviceResult.server_time);
											UpdateTimeOffset(serverStartDate);
                                            result = serviceResult;
                                        }
										break;

                                    case ServiceRefreshToken:
                                        putVersionStrings(params, false);
                                        params.add("key", AuthKey);

                                        {
											result = restTemplate.postForObject(mAPIURL + "/service/token-changed", params, Result.class);
											Date serverRefreshDate = getDateFromJSONString(result.server_time);
											UpdateTimeOffset(serverRefreshDate);
                                        }
                                        break;

    		    		    		case ServiceView:
                                        putVersionStrings(params, false);
                                        params.add("key", AuthKey);

                                        {
											ServiceStartResult serviceResult = restTemplate.postForObject(mAPIURL + "/service/view", params, ServiceStartResult.class);
											Date serverViewDate = getDateFromJSONString(serviceResult.server_time);
											UpdateTimeOffset(serverViewDate);
                                            result = serviceResult;
                                        }
										break;

    		    		    		// ServiceTested is the only call that is queued again when
    		    		    		// there is no connectivity; see the offline branch below.
    		    		    		case ServiceTested:
                                        params.add("key", AuthKey);
                                        putVersionStrings(params, false);

                                        {
											ServiceTestedResult serviceResult = restTemplate.postForObject(mAPIURL + "/service/tested", params, ServiceTestedResult.class);
											Date serverTestedDate = getDateFromJSONString(serviceResult.server_time);
											UpdateTimeOffset(serverTestedDate);
                                            result = serviceResult;
                                        }
										break;

    		    		    		case ServiceCommand:
                                        params.add("key", AuthKey);
                                        putVersionStrings(params, false);

                                        {
											result = restTemplate.postForObject(mAPIURL + "/service/command", params, Result.class);
											Date serverCmdDate = getDateFromJSONString(result.server_time);
											UpdateTimeOffset(serverCmdDate);
                                        }
                                        break;

    		    		    		case ServiceSaveAsset:
                                        params.add("key", AuthKey);
                                        putVersionStrings(params, false);

                                        {
											AssetResult assetResult = restTemplate.postForObject(mAPIURL + "/service/asset", params, AssetResult.class);
											Date serverAssetDate = getDateFromJSONString(assetResult.server_time);
											UpdateTimeOffset(serverAssetDate);
											// The response hook's return value becomes actionId,
											// which is sent back to the caller as arg2.
											actionId = AppAPICallResponse(call, assetResult);
                                        }
										break;

    		    		    		case ServiceSaveAttachment:
                                        params.add("key", AuthKey);
                                        putVersionStrings(params, false);

                                        {
											result = restTemplate.postForObject(mAPIURL + "/service/attachment", params, Result.class);
											Date serverAttachDate = getDateFromJSONString(result.server_time);
											UpdateTimeOffset(serverAttachDate);
                                        }
                                        break;

    		    		    		case ServiceNotifications:
                                        params.add("key", AuthKey);
                                        putVersionStrings(params, false);

                                        {
											EventsResult eventsResult = restTemplate.postForObject(mAPIURL + "/service/notifications", params, EventsResult.class);
											Date serverNotifyDate = getDateFromJSONString(eventsResult.server_time);
											UpdateTimeOffset(serverNotifyDate);
											result = eventsResult;
										}
										break;

    		    		    		// Receipt calls send only the key, without device fields.
    		    		    		case ServiceNotificationsReceipt:
                                        params.add("key", AuthKey);

                                        result = restTemplate.postForObject(mAPIURL + "/service/notifications-receipt", params, Result.class);
										Date serverNotifyReceiptDate = getDateFromJSONString(result.server_time);
										UpdateTimeOffset(serverNotifyReceiptDate);
                                        break;

		    		    		    case ServiceEnd:
                                        putVersionStrings(params, false);
                                        params.add("key", AuthKey);

                                        {
											result = restTemplate.postForObject(mAPIURL + "/service/end", params, Result.class);
											Date serverEndDate = getDateFromJSONString(result.server_time);
											UpdateTimeOffset(serverEndDate);
                                        }
										break;

    		    		    		// The response hook decides whether the loop goes straight on:
    		    		    		// a return above 0 keeps processed true, and anything else
    		    		    		// makes the thread wait for the next wake-up.
    		    		    		case VisitStart:
                                        params.add("key", AuthKey);
                                        {
                                            VisitStartResult visitResult = restTemplate.postForObject(mAPIURL + "/visit/start", params, VisitStartResult.class);
                                            Date serverVisitDate = getDateFromJSONString(visitResult.server_time);
                                            UpdateTimeOffset(serverVisitDate);
                                            workRemaining = AppAPICallResponse(call, visitResult) > 0;
                                        }
    		    		    			break;

    		    		    		case VisitEnd:
                                        params.add("key", AuthKey);

                                        {
											VisitEndResult visitEndResult = restTemplate.postForObject(mAPIURL + "/visit/end", params, VisitEndResult.class);
											Date serverEndDate = getDateFromJSONString(visitEndResult.server_time);
											UpdateTimeOffset(serverEndDate);
											workRemaining = AppAPICallResponse(call, visitEndResult) > 0;
										}
    		    		    			break;

    		    		    		case GCMRegister:
    		    		    			params.add("key", AuthKey);

											result = restTemplate.postForObject(mAPIURL + "/app/gcm-register", params, Result.class);
											Date serverGCMRegDate = getDateFromJSONString(result.server_time);
											UpdateTimeOffset(serverGCMRegDate);
                                        break;

    		    		    		case GCMUnregister:
    		    		    			params.add("key", AuthKey);

											result = restTemplate.postForObject(mAPIURL + "/app/gcm-unregister", params, Result.class);
											Date serverGCMUnregDate = getDateFromJSONString(result.server_time);
											UpdateTimeOffset(serverGCMUnregDate);
                                        break;

    		    		    		case EventFeedback:
    		    		    			params.add("key", AuthKey);

											result = restTemplate.postForObject(mAPIURL + "/site/event-feedback", params, Result.class);
											Date serverEventFeedDate = getDateFromJSONString(result.server_time);
											UpdateTimeOffset(serverEventFeedDate);
                                        break;

    		    		    		case UploadSettings:
    		    		    		    // This is the only call sent as JSON. toSingleValueMap
    		    		    		    // keeps just the first value of each key, so a key added
    		    		    		    // twice keeps its first value.
    		    		    		    params.add("key", AuthKey);

    		    		    		    {
		                                    HttpHeaders headers = new HttpHeaders();
		                                    headers.setContentType(MediaType.APPLICATION_JSON);

		                                    // Put the parameters into the message body of the HttpEntity object
		                                    HttpEntity<Map<String, String>> requestEntity = new HttpEntity<Map<String, String>>(params.toSingleValueMap(), headers);

												result = restTemplate.postForObject(mAPIURL + "/user-data/settings", requestEntity, Result.class);
												Date serverUploadSetDate = getDateFromJSONString(result.server_time);
												UpdateTimeOffset(serverUploadSetDate);
		                                }
		                                break;
                                        // The weekly-test calls follow the service-call pattern
                                        // under the weeklytest path, with full device fields
                                        // except on WeeklyTested.
                                        case WeeklyTestBegin:
                                            putVersionStrings(params, false);
                                            params.add("key", AuthKey);

                                            {
										WeeklyTestBeginResult WeeklyTestResult = restTemplate.postForObject(mAPIURL + "/weeklytest/begin", params, WeeklyTestBeginResult.class);
										Date serverBeginDate = getDateFromJSONString(WeeklyTestResult.server_time);
										UpdateTimeOffset(serverBeginDate);
                                        result = WeeklyTestResult;
                                    }
											break;

                                        case WeeklyTestFailed:
                                            putVersionStrings(params, false);
                                            params.add("key", AuthKey);

                                            {
											result = restTemplate.postForObject(mAPIURL + "/weeklytest/failed", params, Result.class);
											Date serverFailDate = getDateFromJSONString(result.server_time);
											UpdateTimeOffset(serverFailDate);
                                        }
											break;

                                        case WeeklyTestStart:
                                            putVersionStrings(params, false);
                                            params.add("key", AuthKey);

                                            {
                                            WeeklyTestStartResult weeklytestResult = restTemplate.postForObject(mAPIURL + "/weeklytest/start", params, WeeklyTestStartResult.class);
                                            Date serverWeeklyDate = getDateFromJSONString(weeklytestResult.server_time);
                                            UpdateTimeOffset(serverWeeklyDate);
                                            result = weeklytestResult;
                                        }
											break;

                                        case WeeklyTestRefreshToken:
                                            putVersionStrings(params, false);
                                            params.add("key", AuthKey);

                                            {
											result = restTemplate.postForObject(mAPIURL + "/weeklytest/token-changed", params, Result.class);
											Date serverTokenDate = getDateFromJSONString(result.server_time);
											UpdateTimeOffset(serverTokenDate);
                                        }
                                        break;


                                        case WeeklyTested:
                                            params.add("key", AuthKey);

                                            {
                                            ServiceTestedResult weeklyTestedResult = restTemplate.postForObject(mAPIURL + "/weeklytest/tested", params, ServiceTestedResult.class);
                                            Date serverTestedDate = getDateFromJSONString(weeklyTestedResult.server_time);
                                            UpdateTimeOffset(serverTestedDate);
                                            result = weeklyTestedResult;
                                        }
                                        break;

                                        case WeeklyTestExtend:
                                            putVersionStrings(params, false);
                                            params.add("key", AuthKey);

                                            {
											result = restTemplate.postForObject(mAPIURL + "/weeklytest/extend", params, Result.class);
											Date serverExtendDate = getDateFromJSONString(result.server_time);
											UpdateTimeOffset(serverExtendDate);
                                        }
											break;

                                        case WeeklyTestEnd:
                                            putVersionStrings(params, false);
                                            params.add("key", AuthKey);

                                            {
											result = restTemplate.postForObject(mAPIURL + "/weeklytest/end", params, Result.class);
											Date serverEndDate = getDateFromJSONString(result.server_time);
											UpdateTimeOffset(serverEndDate);
                                        }
											break;

                                        case WeeklyTestComplete:
                                            putVersionStrings(params, false);
                                            params.add("key", AuthKey);

                                            {
											result = restTemplate.postForObject(mAPIURL + "/weeklytest/complete", params, Result.class);
											Date serverCompleteDate = getDateFromJSONString(result.server_time);
											UpdateTimeOffset(serverCompleteDate);
                                        }
											break;

                                        case WeeklyNotifications:
												params.add("key", AuthKey);
												putVersionStrings(params, false);

												{
													EventsResult eventsResult = restTemplate.postForObject(mAPIURL + "/weeklytest/notifications", params, EventsResult.class);
													Date serverNotifyDate = getDateFromJSONString(eventsResult.server_time);
													UpdateTimeOffset(serverNotifyDate);
													result = eventsResult;
                                        }
                                        break;

                                        case WeeklyNotificationsReceipt:
                                            params.add("key", AuthKey);

                                            // Uses the same receipt endpoint as
                                            // ServiceNotificationsReceipt.
                                            result = restTemplate.postForObject(mAPIURL + "/service/notifications-receipt", params, Result.class);
											Date serverWeeklyNotReceiptDate = getDateFromJSONString(result.server_time);
											UpdateTimeOffset(serverWeeklyNotReceiptDate);
                                        break;

											case NotificationsReceipt:
                                                params.add("key", AuthKey);

												result = restTemplate.postForObject(mAPIURL + "/site/notifications-receipt", params, Result.class);
												Date serverNotReceiptDate = getDateFromJSONString(result.server_time);
												UpdateTimeOffset(serverNotReceiptDate);
                                            break;

											case TestingLog:
                                                params.add("key", AuthKey);

												{
													Result logResult = restTemplate.postForObject(mAPIURL + "/tester/log", params, Result.class);
													Date serverLogDate = getDateFromJSONString(logResult.server_time);
													UpdateTimeOffset(serverLogDate);
													workRemaining = AppAPICallResponse(call, logResult) > 0;
												}
	                            	        break;

                                        case GetDevServers:
                                            {
                                                // Fetched from mMasterServer instead of mAPIURL,
                                                // without a key. The four arrays are indexed by
                                                // server number, so they are applied only when all
                                                // four have the same length; otherwise the current
                                                // lists stay in place.
                                                DevServersResult devServersResult = restTemplate.getForObject(mMasterServer + "/dev-servers.json", DevServersResult.class);
                                                if (devServersResult.APIServers.length != devServersResult.GCMServers.length ||
                                                    devServersResult.APIServers.length != devServersResult.GPRSServers.length ||
                                                    devServersResult.APIServers.length != devServersResult.ServerNames.length)
                                                {
                                                    ServiceDebugLog.i("NimbusService", "Call: DevServers failed - 4 server lists must be equal length");
                                                }
                                                else
                                                {
                                                	mAPIServers = devServersResult.APIServers;
                                                	GCM_Servers = devServersResult.GCMServers;
                                                	mGPRSServers = devServersResult.GPRSServers;
                                                	mAPIServerNames = devServersResult.ServerNames;
                                                	onChanged();
                                                }
                                            }
                                            break;

										case GetServers:
											{
												// Rebuilds every server array and the server-select
												// flag from the master list; onChanged then saves
												// them.
												AppServersResult appServersResult = restTemplate.getForObject(mMasterServer + "/app-servers.json", AppServersResult.class);
												processServersResult(appServersResult);
											}
											onChanged();
											break;

    		    		    		default:
    		    		    			break;
    		    		    	}
    		    		    	
    		    		    	// Called for every case that put its response into result.
    		    		    	if (result != null)
    		    		    		AppAPICallResponse(call, result);

    		    		    	long elapsedTime = System.currentTimeMillis() - startTime;
    		    		    	
    		    		    	ServiceDebugLog.i("NimbusService", "Call: finished (" + elapsedTime + " milliseconds)");

					        	// Success is posted 500 ms after the call, with arg1 1, arg2
					        	// actionId and obj "OK".
					        	if (call.Handler != null)
					        	{
					        		Message msg = call.Handler.obtainMessage(call.HandlerID, 1, actionId, "OK");
					        		call.Handler.sendMessageDelayed(msg, 500);
					        	}
					        	
					        	// Reset the API call failure count so we can start off the next one with a 5 second delay
					        	mAPICallFailures = 0;
    		    			}

    		    			// A call that threw never gets here, so processed stays false and the
    		    			// back-off delay set in the catch applies.
    		    			processed = workRemaining;
    	    		    } catch (final Exception e)
    	    		    {
    	    		    	// Falls back to a generic message, with the exception's own text as
    	    		    	// extended detail until a server error code replaces it.
    	    		    	String reason = getString(R.string.unknown_error), extError = e.getMessage();

    	    		    	// A failed user-data fetch sets mUserDataError, which
    	    		    	// getUserDataUpdateError reports.
    	    		    	switch (call.Call)
    	    		    	{
	    	    		    	case EngineerUserData:
	    	    		    	case PortableUserData:
	    	    		        case WeeklyTestUserData:
								case NotifyUserData:
									mUserDataError = true;
									break;

    	    		    		default:
    	    		    			break;
    	    		    	}

    	    		    	// Raised on every failed attempt, including ones that are resent, and
    	    		    	// reset only by a real success.
    	    		    	mAPICallFailures++;

	                    	if (e instanceof HttpClientErrorException)
	                    	{
	                    		HttpClientErrorException ce = (HttpClientErrorException)e;
                        	
	                    		ServiceDebugLog.e("NimbusService", "Call: Failed (" + ce.getStatusCode().toString() + ")", e);

	                    		String errorcontent = ce.getResponseBodyAsString();
                        	
	                    		// errorType and errorCode become arg1 and arg2 of the failure
	                    		// message in the non-401 branch; 2 and -1 stand when the body is
	                    		// not an ErrorResponse.
	                    		int errorType = 2;
	                    		int errorCode = -1;
                        	
	                    		ObjectMapper mapper = new ObjectMapper();
	                    		try
	                    		{
		                    		// If the body can be read, data replaces the generic reason,
		                    		// the message ALREADY gives errorType 3, and a numeric code
		                    		// replaces the raw exception text. A code that is not numeric
		                    		// throws NumberFormatException, caught below: errorCode stays
		                    		// -1 but reason has already changed.
		                    		ErrorResponse response = mapper.readValue(errorcontent, ErrorResponse.class);
		                    		
		                    		reason = response.data;
	                    		
		                    		errorType = "ALREADY".equals(response.message) ? 3 : 2;
		                    		
		                    		if (response.code != null)
		                    		{
		                    			errorCode = Integer.parseInt(response.code);
		                    			extError = null;
		                    		}
                        		
		                    		ServiceDebugLog.e("NimbusService", "Call: Failed Error Response: " + reason, e);
	                    		} catch (JsonParseException ex) {
		    		                ServiceDebugLog.e("NimbusService", "Call: Failed Error Response: " + errorcontent, e);
	    		                } catch (JsonMappingException ex) {
		    		                ServiceDebugLog.e("NimbusService", "Call: Failed Error Response: " + errorcontent, e);
	    		                } catch (IOException | NumberFormatException ex) {
		    		                ServiceDebugLog.e("NimbusService", "Call: Failed Error Response: " + errorcontent, e);
	    		                }
                        	
	                    		// A 401 on sign-in, refresh or sign-out, or on a call already
	                    		// retried twice, is final. Attempts starts at 0: the first 401
	                    		// raises it to 1 and the second to 2, and both are retried; the
	                    		// third sees 2 > 1 and reports. Otherwise, while signed in,
	                    		// re-authentication is queued and the call is queued again.
	                    		if (ce.getStatusCode() == HttpStatus.UNAUTHORIZED)
	                    		{
	                    			// 401 Unauthorized

	                    			if (call.Call == APICallType.RefreshToken || call.Call == APICallType.SignIn || call.Call == APICallType.SignOut ||
                                        call.Attempts > 1)
	                    			{
	                    				// Auth key was not valid; let caller communicate this to the user somehow
	                    				if (call.Handler == null)
                                        {
                                            // With no handler, a sign-in or refresh failure is
                                            // kept in mSignInFailure until getSigninError collects
                                            // it.
                                            if (call.Call == APICallType.SignIn || call.Call == APICallType.RefreshToken)
                                                mSignInFailure = e.getMessage();
                                        }
                                        else
                                        {
                                            Message msg = getMessageWithBundle(call.Handler, call.HandlerID, 2, -1, reason, extError);
                                            msg.sendToTarget();
                                        }
	                    			}
	                    			else if (mSignedIn)
	                    			{
										// refreshAuthToken and signIn, called with no handler,
										// queue at the head of the queue. makeAPICall(call) then
										// queues the failed call by its own priority, so a
										// low-priority call runs after the re-authentication.
										call.Attempts++;

	                    				// (re)Sign in
                                        if(RefreshKey != null)
                                        {
                                            // The refresh key is tried first, because a sign-in
                                            // that returned one has already cleared the password.
                                            refreshAuthToken(RefreshKey, Server, null, 0);
                                        }
                                        else
                                        {
                                            signIn(Username, Password, Server, LoginAppType, null, 0);
                                        }
	                    				
	                    				makeAPICall(call);
	                    			}
	                    		}
	                    		else
	                    		{
                        		
	                    			// Looks for a reason field in the raw body. For {"reason":"Bad
	                    			// input"}, the text between the opening quote after the colon
	                    			// and the next quote, Bad input, becomes the reason.
	                    			String pattern = "\"reason\":\"";
	                    			int reasonidx = errorcontent.indexOf(pattern);
	                    			if (reasonidx != -1)
	                    			{
	                    				reasonidx +=  pattern.length();
	                    				reason = errorcontent.substring(reasonidx, errorcontent.indexOf("\"", reasonidx));
	                    				extError = null;
	                    			}
                        		
	                    			// call the original caller's handler with the specified message
	                    	       	synchronized(this)
	                        	   	{
		                    		   	if (call.Handler != null)
                    	    			{
		                    	    		Message msg = getMessageWithBundle(call.Handler, call.HandlerID, errorType, errorCode, reason, extError);
		                    	    		msg.sendToTarget();
                    	    			}
	                        	   	}
	                    		}
	                    	}                		
	                    	else if (e instanceof ResourceAccessException)
	                    	{
	                    		reason = getString(R.string.connect_error);
	                    		boolean was_resent = false;

	                    		// A socket-level failure is resent while Attempts is 0 or 1,
	                    		// sharing the counter with the 401 retries. The caller hears
	                    		// nothing about a resent call.
	                    		if ((e.getCause() instanceof SocketException) && (call.Attempts < 2))
	                    		{
	                    			call.Attempts++;
	                    			makeAPICall(call);
	                    			was_resent = true;
	                    		}

	                    		// A handshake failure gets the SSL message, and the trust message
	                    		// when the exception text mentions Trust anchor.
	                    		if (e.getCause() instanceof SSLHandshakeException)
	                    		{
	                    			reason = getString(R.string.ssl_error);

	                    			if (e.getMessage().contains("Trust anchor"))
	                    				reason = getString(R.string.ssl_trust_error);
	                    		}

	                    		// call the original caller's handler with the specified message
                    		   	if (call.Handler != null && !was_resent)
	                    		{
		                    		Message msg = getMessageWithBundle(call.Handler, call.HandlerID, 2, -1, reason, extError);
		                    		msg.sendToTarget();
	                    		}
	                    	}
	                    	else
	                    	{
	                    		// call the original caller's handler with the specified message
                    		   	if (call.Handler != null)
	                    		{
		                    		Message msg = getMessageWithBundle(call.Handler, call.HandlerID, 2, -1, getString(R.string.unknown_error), extError);
		                    		msg.sendToTarget();
	                    		}
	                    	}
                        	
	                    	// Server-side and unreadable-response errors are only logged here; the
	                    	// handler was already told above.
	                    	if (e instanceof HttpServerErrorException)
	                    	{
	                    		HttpServerErrorException ce = (HttpServerErrorException)e;
                        	
	                    		String errorcontent = ce.getResponseBodyAsString();                    		
	        				
	        					ServiceDebugLog.e("NimbusService", "Call: Failed Error Response: " + errorcontent, e);
	        				}
	                    	else if (e instanceof HttpMessageNotReadableException)
	                    	{
	                    		HttpMessageNotReadableException he = (HttpMessageNotReadableException)e;
                        	
	                    		String errorcontent = he.getMessage();
                        	
	                    		ServiceDebugLog.e("NimbusService", "Call: Response parse failed: " + errorcontent, e);
	        				}
	                    	else
	                    	{
	                    		ServiceDebugLog.e("NimbusService", "Call: failed: " + e.getMessage(), e);
	                    	}
	                    	
	                    	// Back off before the next attempt, longer after repeated failures
	                		delayms = 5000;
	                		
	                		// Failures are counted across calls. The 11th consecutive failure
	                		// waits 30 s and the 31st waits 5 minutes; earlier ones wait 5 s.
	                		if (mAPICallFailures > 30)
	                			delayms = 5 * 60 * 1000;	// 5 minutes after more than 30 failures
	                		else if (mAPICallFailures > 10)
	                			delayms = 30 * 1000;		// 30 seconds after more than 10 failures
	    	    		}
    		    		
    		    		// Cleared after success and failure alike, so getCurrentAPICall is
    		    		// non-null only while an attempt is running.
    		    		mCurrentCall = null;

    		    		// Runs after every attempt made while connected, whether it succeeded or
    		    		// failed.
    		    		OnConnectivityRestored();
    	    		}
        	    	else
        	    	{
        	    		// Offline: the call is not attempted, and unless it is ServiceTested it is
        	    		// dropped after the caller is told.
        	    		ServiceDebugLog.i("NimbusService", "No connectivity, going to sleep.");

        	    		OnNoConnectivity();

        	    		// The key is cleared locally even though the request is dropped, so
        	    		// signing out while offline still ends the session on this device.
        	    		if (call.Call == APICallType.SignOut)
        	    		{
        	    			AuthKey = null;
        	    			onChanged();
        	    		}
	        	    	// Sent without a bundle, so getExtendedError returns null for this
	        	    	// message.
	        	    	if (call.Handler != null)
	        	    		call.Handler.obtainMessage(call.HandlerID, 2, -1, getString(R.string.connect_error)).sendToTarget();
	        	    	
	    	    		switch (call.Call)
	    		    	{
		    	    	case EngineerUserData:
		    		    case PortableUserData:
		    		    case WeeklyTestUserData:
						case NotifyUserData:
	    		    		mUserDataError = true;
	    		    		break;
	    		    		
	    		    	// ServiceTested goes back on the tail of the queue. processed is false and
	    		    	// delayms 0, so the thread waits until woken, for example by
	    		    	// onStartCommand once connectivity returns.
	    		    	case ServiceTested:
	    		    		synchronized(ServiceNimbusCore.this)
	    		    		{
	    		    			mAPICalls.add(call);
	    		    		}
		    	    		break;
		    	    		
		    	    	default:	
	    		    	}
        	    	}
	    	    }
	    	    else
	    	    {
	    	    	// With no call this pass, processed is true only when a work hook asked for a
	    	    	// delay.
	    	    	processed = workRemaining;
	    	    }
	    	    
	    	    // Checked before sleeping, so cancel does not have to wait out a long delay.
	    	    if (mHalt)
	    	    	break;

	    	    try
	    	    {
	            	// Waits on the thread's own monitor, the one WakeupService notifies. After an
	            	// unprocessed pass it waits delayms, or with no timeout unless a wake-up
	            	// already came in. After a processed pass it loops at once unless a delay was
	            	// set.
	            	synchronized(this)
	        	   	{
	        	   		if (!processed)
	        	   		{
		        			if (delayms  > 0)
	        	    			wait(delayms);
	        	    		else if (!mServiceThreadGotWork)
	        	    			wait();
	        	    	}
	        	    	else if (delayms > 0)
	        	    	{
	        	    		wait(delayms);
	        	    	}
	        	   	}
	    	    } catch (InterruptedException e) {}
	    	}

	    	// Cleared under the service lock, the same lock callers hold when they queue calls.
	    	synchronized(ServiceNimbusCore.this)
	    	{
    	    	// Tell the app the service thread is halted
        		mServiceThread = null;
	    	}
	    	
	    	ServiceDebugLog.i("NimbusService", "END Nimbus Service Thread");
		}
	}
	
	/**
	 * Index used whenever server selection is off. The Default entry from processServersResult
	 * replaces it, and it is persisted as defaultServer.
	 */
	private int mDefaultServer = 2;

	// Serves the server lists
	private String mMasterServer = "https://live.api.example";
	
    /**
     * API base URLs by server index. GCM_Servers, mAPIServerNames, mDeveloperServers and
     * mGeoLocateInfo run parallel to it; they are replaced together from the server lists and
     * saved comma-joined, so no entry may contain a comma.
     */
    public String[] mAPIServers = new String[] { "https://dev.api.example/api/v1", "https://pre.api.example/api/v1", "https://live.api.example/api/v1", "https://devone.api.example/api/v1", "https://devtwo.api.example/api/v1", "https://devthree.api.example/api/v1" };
    /**
     * FCM sender ids for each server index, parallel to mAPIServers.
     */
    protected String[] GCM_Servers = new String[] { "DEV_FCM_SENDER_ID", "PRE_FCM_SENDER_ID", "LIVE_FCM_SENDER_ID", "DEV_FCM_SENDER_ID", "DEV_FCM_SENDER_ID", "DEV_FCM_SENDER_ID" };
    /**
     * Null until a server list or a saved value supplies it; Save skips it while null.
     */
    protected String[] mGPRSServers;
    /**
     * Display names by server index, returned by getServers and shown by getSigninDetails.
     */
    protected String[] mAPIServerNames = new String[] { "Dev", "Pre", "Live", "devone", "devtwo", "devthree" };
    /**
     * For each server, the country codes that make it the default chosen by location; an entry may
     * be null.
     */
    protected String[][] mGeoLocateInfo = {};
    
    // This is for choosing whether to make a server available to the user or just developers
    protected Boolean[] mDeveloperServers = new Boolean[] { true, true, false, true, true, true };
    
    public static String mProductionFCM = "LIVE_FCM_SENDER_ID";
    
    /**
     * Base URL of the current server; every call except GetDevServers and GetServers is posted
     * under it.
     */
    private String mAPIURL;
    
    /**
     * Lets non-developers keep the server index they ask for. Set by processServersResult and
     * persisted as enableServerSelect.
     */
    public boolean EnableServerSelect;

    // Display info
    public String IMEI;
    
    // Engineer details
    public UserDetails SignedInEngineer;
    /**
     * server_time of the last successful user-data fetch, sent back as last_update; clearCache
     * nulls it so the next fetch goes without it.
     */
    public Date UserData_LastUpdate = null;
    /**
     * Engineer id loaded from preferences and updated on sign-in; this class does not read it
     * otherwise.
     */
    protected long AppData_Engineer_ID;

    
    // GCM
    private Date mLastGCMWakeup = new Date();

    /**
     * Lets a subclass add its own fields to the device parameters; putVersionStrings swallows any
     * exception it throws.
     */
    protected void AppVersionStrings(MultiValueMap<String, String> map) {}


    // Private members
    String mEncryptionString;
    
    /**
     * Alert ids already returned by getNextAlert; emptied by each successful user-data fetch.
     */
    protected ArrayList mIgnoredAlerts = new ArrayList();
    protected Alert[] mAlerts;
    /**
     * Failure text of a sign-in or refresh made without a handler; getSigninError returns it once
     * and clears it.
     */
    protected String mSignInFailure = null;
    /**
     * True after a user-data fetch fails or is attempted offline, false after a successful one.
     */
    private boolean mUserDataError = false;

    protected abstract String AppName();
    protected abstract boolean AppLoad(Context context, SharedPreferences prefs);
    protected abstract void AppSave(Context context, SharedPreferences.Editor editor);
    protected abstract void AppSignout();
    /**
     * Called by the worker with -1 whenever the queue is empty. It returns how many milliseconds
     * to wait before asking again, or 0 or less to wait for a wake-up.
     */
    protected abstract int AppWork(int resumeAfterId);
    protected abstract int AppBackgroundWork(int resumeAfterId);
    /**
     * Called on the worker thread with each response. Its return value matters only for
     * ServiceSaveAsset (arg2 of the success message) and for VisitStart, VisitEnd and TestingLog,
     * where a value above 0 keeps the loop going.
     */
    protected abstract int AppAPICallResponse(APICall call, Object data);
    /**
     * Called on the worker thread when a call is taken off the queue while offline.
     */
    protected abstract void OnNoConnectivity();
    protected void OnConnectivityRestored() {};
    /**
     * Called with the new index before Server and mAPIURL are updated, so Server still holds the
     * old index.
     */
    protected void OnChangeServer(int newServer) {};

    /**
     * Local time 1,005,000 ms with a server time of 1,000,000 ms gives an offset of 5000.
     * AdjustToLocalTime then turns server time 1,000,000 into 1,005,000.
     */
    private void UpdateTimeOffset( Date serverDate )
    {
        ServerTimeOffset = new Date().getTime() - serverDate.getTime();
    }

    /**
     * Builds an HTTP client whose TLS trust store holds the bundled isrgrootx1 root certificate
     * plus every system CA, with 60-second connect, write and read timeouts. It returns null when
     * any step of the key store or TLS setup fails.
     */
    public static OkHttpClient createHttpClient(Context context)
    {
        try
        {
            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // Load Let's Encrypt ISRG Root X1
            InputStream caInput = context.getResources().openRawResource(R.raw.isrgrootx1);
            Certificate isrgX1 = cf.generateCertificate(caInput);
            caInput.close();

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore trustStore = KeyStore.getInstance(keyStoreType);
            trustStore.load(null, null);
            // The bundled root goes in first under its own alias, so the system loop below cannot
            // replace it.
            trustStore.setCertificateEntry("isrgrootx1", isrgX1);

            // Add the system default trust anchors
            KeyStore systemKeyStore = KeyStore.getInstance("AndroidCAStore");
            if (systemKeyStore != null)
            {
                systemKeyStore.load(null, null);
                for (Enumeration<String> e = systemKeyStore.aliases(); e.hasMoreElements(); )
                {
                    final String alias = e.nextElement();
                    final Certificate cert = systemKeyStore.getCertificate(alias);
                    try
                    {
                        // A system alias already in the store is skipped; an entry that fails to
                        // add is logged and skipped without stopping the loop.
                        if (!trustStore.containsAlias(alias))
                            trustStore.setCertificateEntry(alias, cert);
                    } catch (Exception ex)
                    {
                        System.out.println("Error adding " + ex);
                    }
                }
            }

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The trust manager checks server chains against this combined store only.
            tmf.init(trustStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(60, TimeUnit.SECONDS);
            client.setWriteTimeout(60, TimeUnit.SECONDS);
            client.setReadTimeout(60, TimeUnit.SECONDS);
            client.setSslSocketFactory(sslContext.getSocketFactory());

            return client;
        } catch (KeyStoreException e)
        {
            e.printStackTrace();
        } catch (CertificateException e)
        {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (KeyManagementException e)
        {
            e.printStackTrace();
        }

        // Reached only after one of the caught setup errors.
        return null;
    }
    
    /**
     * Parses the server's yyyy-MM-dd HH:mm:ss form as UTC. A new formatter is made on every call
     * because SimpleDateFormat instances are not thread-safe and this static method can be called
     * from any thread.
     */
    static public Date getDateFromJSONString(String jsonDate) throws ParseException
    {
		SimpleDateFormat jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		jsonDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return jsonDateFormat.parse(jsonDate);
    }

    /**
     * Formats a date in the same UTC pattern, the inverse of getDateFromJSONString.
     */
    static public String getJSONStringFromDate(Date date)
    {
		SimpleDateFormat jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		jsonDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	
    	return jsonDateFormat.format(date);
    }

    /**
     * Turns a server timestamp into the matching local-clock time by adding ServerTimeOffset.
     */
    public Date AdjustToLocalTime(Date serverTime)
    {
        return new Date(serverTime.getTime() + ServerTimeOffset);
    }

    /**
     * Turns a local timestamp into server-clock time by subtracting ServerTimeOffset.
     */
    public Date AdjustToServerTime(Date localTime)
    {
        return new Date(localTime.getTime() - ServerTimeOffset);
    }

	/**
	 * The order matters: the key string must be set before Load decrypts with it, and the queue
	 * and Load must both be done before the worker thread starts using mAPICalls and mAPIURL.
	 */
	@Override
	public void onCreate()
    {
        // Key for the stored credentials; changing it makes saved data unreadable
        mEncryptionString = "ENCRYPTION_PASSPHRASE";

    	mAPICalls = new ArrayList();

    	mBackgroundMode = false;

        // Restores credentials, server lists and mAPIURL from preferences before any call can run.
        Load();
        
        DebugLogService = new ServiceDebugLog();
        DebugLogService.start(this, mDebugTags, AppName());

    	// Start the NimbusServiceThread
    	mServiceThread = new NimbusServiceThread();
    	mServiceThread.start();
	}
	
	/**
	 * Stops the worker first, then ends the save thread and saves once directly, so the last state
	 * is written even if a debounced save was pending.
	 */
	@Override
    public void onDestroy()
    {
		if (mServiceThread != null)
		{
			mServiceThread.cancel();
			mServiceThread = null;
		}
		if (mSaveThread != null)
		{
			mSaveThread.interrupt();
		}

		Save();
		
    	super.onDestroy();
    }

    /**
     * Wakes the worker when a connectivity broadcast arrives while connected, and sends the
     * heartbeat broadcasts on request. START_STICKY asks the system to restart the service after
     * it is killed.
     */
    @Override  
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) &&
    			isConnected())
    	{
			ServiceDebugLog.i("NimbusService", "Connectivity state changed...");
    		WakeupService();
    	}
    	
    	// Heartbeat request
    	if (intent != null && "calsadex.android.GCM_HEARTBEAT_ACTION".equals(intent.getAction()) &&
    			isConnected())
    	{
			WakeupGCM();
    	}

        return START_STICKY;  
    }

	/**
	 * Sends the two heartbeat broadcasts at most once per 5 minutes. mLastGCMWakeup starts at
	 * construction time, so requests in the first 5 minutes do nothing.
	 */
	public void WakeupGCM()
	{
    	Context context = getApplicationContext();
    	
		Date curDate = new Date();
    	
		// Make sure at most 1 GTALK / MCS heartbeat is sent every 5 minutes
		if (curDate.getTime() - mLastGCMWakeup.getTime() > (5 * 60 * 1000))
		{
			mLastGCMWakeup = curDate;
            context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
            context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
		}
	}

	/**
	 * Sets the flag and notifies while holding the thread's monitor, the same one the worker waits
	 * on, so the worker either sees the flag or is woken from its wait.
	 */
	public void WakeupService()
	{
		synchronized (mServiceThread)
		{
			mServiceThreadGotWork = true;
			mServiceThread.notify();
		}
	}
	
	/**
	 * Takes no Intent, so it does not override Service.onBind and the binding lifecycle never
	 * calls it; it only raises mUpdateUserData.
	 */
	public void onBind()
	{
		mUpdateUserData = true;
	}

    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    @Override  
    public boolean onUnbind(Intent intent)
    {
    	mBackgroundMode = false;
    	mUpdateUserData = true;
    	return false;
    }

	// Called when the data model changes; saves in the background after a short delay
	public synchronized void onChanged()
	{
		// Debounces saves. If the save thread is alive, a permit marks more changes. Otherwise a
		// new thread starts that sleeps a second, drops the permits gathered meanwhile, saves and
		// then blocks for the next permit. Three calls within that second give one save.
		if (mSaveThread != null && mSaveThread.isAlive())
		{
			mChangesSemaphore.release();
		}
		else
		{
			mChangesSemaphore = new Semaphore(0);
			mSaveThread = new Thread()
			{
				@Override
				public void run()
				{
					while (true)
					{
						SystemClock.sleep(1000);
						// Permits from changes made during the sleep are covered by the save that
						// follows, so they are dropped rather than causing extra saves.
						mChangesSemaphore.drainPermits();
						Save();
						try
						{
							// An interrupt, sent only by onDestroy, ends the thread here.
							mChangesSemaphore.acquire();
						} catch (InterruptedException e)
						{
							return;
						}
					}
				}
			};
			mSaveThread.start();
		}
	}
    
	/**
	 * Queues a low-priority fetch of the master server list.
	 */
	public void refreshServers(Handler handler, int id)
	{
		makeAPICall(APICallType.GetServers, handler, id, false);
	}

	public boolean getDeveloperMode()
	{
		return mDeveloperMode;
	}

    /**
     * Picks the server the same way signIn does, then queues a high-priority RefreshToken call
     * that carries only the refresh token.
     */
    public void refreshAuthToken(String refreshToken, int server, Handler handler, int id)
    {
        // Clamps the index into range: with six servers, -1 becomes 0 and 9 becomes 5. Then,
        // unless developer mode or server selection is on, it is replaced by mDefaultServer.
        if (server < 0)
            server = 0;

        if (server >= mAPIServers.length)
            server = mAPIServers.length - 1;

        if (!mDeveloperMode && !EnableServerSelect)
        {
            // Prevent certain changes in server from being applied if you're not a developer or have server selection enabled
            server = mDefaultServer;
        }

        if (Server != server)
        {
            OnChangeServer(server);
        }

        Server = server;
        mAPIURL = mAPIServers[server];

        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();

        params.add("refresh_token", refreshToken);

        makeAPICall(APICallType.RefreshToken, handler, id, true, params);
    }

	/**
	 * Validates the server index, handles the developer toggle, stores the credentials and app
	 * type, and queues a high-priority SignIn. The request itself runs later on the worker thread.
	 */
	public synchronized void signIn(String username, String password, int server, AppType appType, Handler handler, int id)
	{
		if (server < 0)
			server = 0;
		
		if (server >= mAPIServers.length)
			server = mAPIServers.length - 1;
		
		if (!mDeveloperMode && !EnableServerSelect)
		{
			// Prevent certain changes in server from being applied if you're not a developer or have server selection enabled
			server = mDefaultServer;
		}

		if (Server != server)
		{
			OnChangeServer(server);
		}
		
		LoginAppType = appType;
		
		// This credential pair never reaches the server. It flips developer mode, queues a fetch
		// of the developer server list and answers the handler with arg1 2 and a toggle message.
		if (username.equals("developer") && password.equals("DEVELOPER_PASSWORD"))
		{
			mDeveloperMode = !mDeveloperMode;
			onChanged();
			
			// Get the current server list
			makeAPICall(APICallType.GetDevServers, null, id, false, null);
			
			if (handler != null)
				handler.obtainMessage(id, 2, -1, "Developer mode toggled").sendToTarget();
			
			return;
		}

		// Server and mAPIURL change only for a real sign-in, after the developer check has
		// returned.
		Server = server;
		mAPIURL = mAPIServers[server];

		Username = username;
		Password = password;

        LoginAppType = appType;

		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		params.add("username", Username);
		params.add("password", Password);

		// "1" when a handler is waiting for the result and "0" for retries started by the service
		// itself.
		params.add("userInteractive", (handler == null) ? "0" : "1");
		
		// Sends the app type as a number from 1 to 5 in enum order.
		switch (appType)
		{
		case NimbusMobile: 		        params.add("type", "1"); break;
		case NimbusEngineer: 	        params.add("type", "2"); break;
		case NimbusLogBook: 	        params.add("type", "3"); break;
		case NimbusNotify: 		        params.add("type", "4"); break;
        case NimbusWeeklyTest:          params.add("type", "5"); break;
		default: break;
		}

		makeAPICall(APICallType.SignIn, handler, id, true, params);
	}

	/**
	 * Queues SignOut at low priority with no handler and clears local state at once. The worker
	 * reads AuthKey into the request when the call runs and clears it then.
	 */
	public void signOut()
	{
		makeAPICall(APICallType.SignOut, null, 0, false);

		Password = null;

		onChanged();

		mBackgroundMode = false;
		mSignedIn = false;

        AppSignout();
	}
	
	// Persistent data methods
	public void Save()
	{
	    // Writes every persisted field in one editor and commits synchronously. It runs on the
	    // save thread after onChanged and directly from onDestroy.
	    long startTime = System.currentTimeMillis();
		
		ServiceDebugLog.i("NimbusService", "Saving data...");

		// Save user info
		Context context = getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences("Nimbus", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

        // Encrypt the saved credentials with a fresh salt
        try
        {
            // Plain-text entries under the older key names are removed before the encrypted ones
            // are written.
            editor.remove("AuthKey");
            editor.remove("username");
            editor.remove("password");

            // A fresh salt on every save; it is stored as hex under hash so Load can decrypt with
            // the same value.
            byte[] hash = AESHelper.generateSalt();

            editor.putString("authKey", AESHelper.encrypt(mEncryptionString, hash, AuthKey));

            if(RefreshKey != null)
            {
                editor.putString("refreshKey", AESHelper.encrypt(mEncryptionString, hash, RefreshKey));
            }

            editor.putString("userName", AESHelper.encrypt(mEncryptionString, hash, Username));

            if (LoadedPassword != null)
                editor.putString("password", AESHelper.encrypt(mEncryptionString, hash, LoadedPassword));

            editor.putInt("encryptVersion", 2);
            editor.putString("hash", AESHelper.toHex(hash));

        } catch (Exception e)
        {
            e.printStackTrace();
        }
		
		// The app type is stored by enum name; Load reads it back with valueOf.
		if (LoginAppType != null)
        	editor.putString("type", LoginAppType.toString());
		
		editor.putBoolean("DeveloperMode", mDeveloperMode);
		editor.putBoolean("GCMHeartbeat", mGCMHeartbeat);
		
		if (UserData_LastUpdate != null)
			editor.putLong("userdata_lastupdate", UserData_LastUpdate.getTime());
		else
			editor.putLong("userdata_lastupdate", 0);
		
		if (SignedInEngineer != null)
			editor.putLong("appdata_engineer_id", SignedInEngineer.id);
		else
			editor.putLong("appdata_engineer_id", 0);

        editor.putLong("server_time_offset", ServerTimeOffset);

        // Lists are comma-joined, and Load splits them on commas again.
        editor.putString("APIServers", TextUtils.join(",", mAPIServers));
		editor.putString("GCMServers", TextUtils.join(",", GCM_Servers));
		
		if (mGPRSServers != null)
			editor.putString("GPRSServers", TextUtils.join(",", mGPRSServers));
		
		editor.putString("ServerNames", TextUtils.join(",", mAPIServerNames));
		editor.putString("DeveloperServers", TextUtils.join(",", mDeveloperServers));
		
		// Each server's country list is joined with |, and null entries become NULL. For example
		// {{"GB","IE"}, null} is stored as GB|IE,NULL.
		StringBuilder geolocate  = new StringBuilder();
		for (String geolocating_list[] : mGeoLocateInfo)
		{
			if (geolocate.length() > 0)
				geolocate.append(',');
			
			if (geolocating_list != null)
				geolocate.append(TextUtils.join("|", geolocating_list));
			else
				geolocate.append("NULL");
		}
		
		editor.putString("GeoLocateInfo", geolocate.toString());

		editor.putInt("server", Server);
		editor.putInt("defaultServer", mDefaultServer);
		editor.putBoolean("enableServerSelect", EnableServerSelect);

		// The subclass writes into the same editor before the single commit.
		AppSave(context, editor);

		editor.commit();

	    long elapsedTime = System.currentTimeMillis() - startTime;
	    
	    ServiceDebugLog.i("NimbusService", "finished (" + elapsedTime + " milliseconds)");
    }

    /**
     * Returns the index of the first server whose country list contains the device's country code.
     * With lists {null, {"GB"}, {"US","CA"}} and code CA the result is 2. With no location, no
     * code or no match it returns mDefaultServer.
     */
    public int GetDefaultServerBasedOnLocation()
    {
    	int result = mDefaultServer;
    	
    	if (mGeoLocateInfo == null)
    		return result;
    	
        String countryCode = GetCountryCodeFromLastLocation();
    	if (countryCode == null)
    		return result;
    	
    	int i = 0;
    	for (String geolocating_list[] : mGeoLocateInfo)
    	{
    		if (geolocating_list != null && geolocating_list.length > 0)
    		{
        		if (Arrays.asList(geolocating_list).contains(countryCode))
        		{
        			result = i;
        			break;
        		}
        	}
    		
    		i++;
    	}
    	
    	return result;
    }
    
    /**
     * Uses the last known GPS fix, or else the last network fix, and geocodes it to one address.
     * It returns null when location permission is denied, no fix or address exists, or the
     * geocoder fails.
     */
    public String GetCountryCodeFromLastLocation()
    {
        Location location;
        Geocoder gcd;

	    try
		{
	        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	        if (locationManager == null)
	            return null;

	        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	        if (location == null)
	            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

	        if (location == null)
	            return null;
	        
	        gcd = new Geocoder(this, Locale.getDefault());
		}
	    catch (SecurityException e)
	    {
    	    e.printStackTrace();
    	    return null;
	    }

	    try
	    {
	        List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
	        if (addresses == null || addresses.isEmpty())
	            return null;
	        
	        Address address = addresses.get(0);
	        
	        return address.getCountryCode();
		}
		catch (Exception e)
		{
    	    e.printStackTrace();
	    }
	    
	    return null;
    }
	
    public void Load()
    {
        // Reads back what Save wrote, keeping defaults for anything missing, and finishes by
        // setting mAPIURL and calling the subclass's AppLoad.
        long startTime = System.currentTimeMillis();
		
		ServiceDebugLog.i("NimbusService", "Loading data...");

		// Load user info
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("Nimbus", Context.MODE_PRIVATE);

        // A missing encryptVersion is read as 1 and passed on to AESHelper.decrypt with every
        // stored value.
        int encryptVersion = prefs.getInt("encryptVersion",1);

        byte[] hash = null;
        String hashString = prefs.getString("hash",null);
        if(hashString != null)
        {
            hash = AESHelper.toByte(hashString);
        }
        ServiceDebugLog.i("NimbusService", "encryptVersion=" + encryptVersion);

        // Data saved under the newer authKey name is decrypted; older data is read as plain text
        // under the legacy names.
        if (prefs.contains("authKey"))
        {
            try
            {
                AuthKey = AESHelper.decrypt(mEncryptionString, hash, prefs.getString("authKey",null),encryptVersion);
                RefreshKey = AESHelper.decrypt(mEncryptionString, hash, prefs.getString("refreshKey",null),encryptVersion);
                Username = AESHelper.decrypt(mEncryptionString, hash, prefs.getString("userName",null),encryptVersion);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            AuthKey = prefs.getString("AuthKey", null);
            Username = prefs.getString("username", null);
        }

        if (AuthKey != null)
			mSignedIn = true;
        
        // The password is decrypted only when a salt is stored; if that fails, the stored text is
        // used as it is.
        LoadedPassword = prefs.getString("password", null);
        if (LoadedPassword != null && hash != null)
        {
            try
            {
                LoadedPassword = AESHelper.decrypt(mEncryptionString, hash, LoadedPassword, encryptVersion);
            } catch (Exception e)
            {
                // Older saved data holds the password as it was entered
            }
        }
        Password = LoadedPassword;
        
        mDeveloperMode = prefs.getBoolean("DeveloperMode", false);
        mGCMHeartbeat = prefs.getBoolean("GCMHeartbeat", false);
        
		try
		{
			// A missing or unknown type name throws IllegalArgumentException, which leaves
			// LoginAppType null.
			LoginAppType = AppType.valueOf(prefs.getString("type", "0"));
		}
		catch (IllegalArgumentException e)
		{
			LoginAppType = null;
		}

        long lastUpdate = prefs.getLong("userdata_lastupdate", 0);
        AppData_Engineer_ID = prefs.getLong("appdata_engineer_id", 0);
        
        if (lastUpdate != 0)
            UserData_LastUpdate = new Date(lastUpdate);
        else
        	UserData_LastUpdate = null;

        ServerTimeOffset = prefs.getLong("server_time_offset", 0);

        // Each saved list replaces its default only when present, so the parallel arrays keep
        // their defaults until a list has been saved.
        String str = prefs.getString("APIServers", null);
        if (str != null)
        {
        	mAPIServers = str.split(",");
        }

        str = prefs.getString("GCMServers", null);
        if (str != null)
        {
        	GCM_Servers = str.split(",");
        }

        str = prefs.getString("GPRSServers", null);
        if (str != null)
        {
        	mGPRSServers = str.split(",");
        }

        str = prefs.getString("ServerNames", null);
        if (str != null)
        {
        	mAPIServerNames = str.split(",");
        }
        
        // Reverses the GeoLocateInfo format from Save: commas split servers, | splits codes, and
        // NULL becomes a null entry.
        str = prefs.getString("GeoLocateInfo", null);
        if (str != null)
        {
        	ArrayList array = new ArrayList();
        	
        	String geolocating_lists[] = str.split(",");
        	for (String geolocating_list : geolocating_lists)
        	{
        		if (geolocating_list.equals("NULL"))
        			array.add(null);
        		else
        			array.add(geolocating_list.split("\\|"));
        	}

        	mGeoLocateInfo = (String[][]) array.toArray(new String[0][0]);
        }
        
        str = prefs.getString("DeveloperServers", null);
        if (str != null)
        {
        	ArrayList array = new ArrayList();
        	
        	String devservers[] = str.split(",");
        	for (String devserver : devservers)
        	{
        		array.add(Boolean.parseBoolean(devserver));
        	}

        	// Each saved value is parsed with Boolean.parseBoolean, so anything other than true
        	// reads as false.
        	mDeveloperServers = (Boolean[]) array.toArray(new Boolean[array.size()]);
        }

        // The default index is read first so it can serve as the fallback for Server.
        mDefaultServer = prefs.getInt("defaultServer", mDefaultServer);
        Server = prefs.getInt("server", mDefaultServer);
        EnableServerSelect = prefs.getBoolean("enableServerSelect", false);
        // Read from preferences if present; Save never writes this key.
        mMasterServer = prefs.getString("masterServer", mMasterServer);

		// Server must be a valid index into the loaded mAPIServers list.
		mAPIURL = mAPIServers[Server];

		// A false result from the subclass drops the session key, leaving the service signed out.
		if (!AppLoad(context, prefs))
			AuthKey = null;

	    long elapsedTime = System.currentTimeMillis() - startTime;
	    
	    ServiceDebugLog.i("NimbusService", "finished (" + elapsedTime + " milliseconds)");
    }
    
    
	/**
	 * Returns this package's versionName, or "Unknown" if the package lookup fails.
	 */
	public String getAppVersionString()
	{
		String appVersion;

		try
		{
			PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			appVersion = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			appVersion = "Unknown";
        }
		
		return appVersion;
	}
	
	/**
	 * Reads launcher_version from the NimbusShared preferences of the launcher package; null when
	 * that package is not installed or the value is missing.
	 */
	public String getLauncherVersion()
    {
        String version = null;
        
        try
        {
            Context c = createPackageContext("calsadex.android.NimbusLauncher", 0);
            SharedPreferences prefs = c.getSharedPreferences("NimbusShared", Context.MODE_MULTI_PROCESS);
            
            version = prefs.getString("launcher_version", null);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        
        return version;
    }
	
	/**
	 * Prefers the serialnumber stored by the launcher package and falls back to Build.SERIAL.
	 */
	public String getSerialNumber()
    {
        String serial = Build.SERIAL;
        
        try
        {
            Context c = createPackageContext("calsadex.android.NimbusLauncher", 0);
            SharedPreferences prefs = c.getSharedPreferences("NimbusShared", Context.MODE_MULTI_PROCESS);
            
            serial = prefs.getString("serialnumber", Build.SERIAL);
        }
        catch (PackageManager.NameNotFoundException e)
        {   
        }
        
        return serial;
    }

    /**
     * Reads ccid from the launcher package's shared preferences; null if that package or value is
     * missing.
     */
    public String getCCID()
    {
        String ccid = null;

        try
        {
            Context c = createPackageContext("calsadex.android.NimbusLauncher", 0);
            SharedPreferences prefs = c.getSharedPreferences("NimbusShared", Context.MODE_MULTI_PROCESS);

            ccid = prefs.getString("ccid", null);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        return ccid;
    }
	
	/**
	 * Reads the extended detail that getMessageWithBundle stores under exteror; null for messages
	 * sent without one.
	 */
	public String getExtendedError(Message msg)
    {
        String extError = null;
         
        Bundle bundle = msg.getData();
        if (bundle != null)
        {
             extError = bundle.getString("exteror");
        }
         
        return extError;
    }

    /**
     * Builds a handler message carrying the visible text in obj and the extended detail in a
     * bundle under exteror, the key getExtendedError reads.
     */
    Message getMessageWithBundle(Handler handler, int what, int arg1, int arg2, String text, String extError)
    {
        Bundle bundle = new Bundle();
        bundle.putString("exteror", extError);

        Message msg = handler.obtainMessage(what, arg1, arg2, text);
        
        msg.setData(bundle);
        
        return msg;
    }

    /**
     * Returns the first alert whose id has not been handed out since the last user-data fetch and
     * records its id, so each alert comes back once; null when none are left.
     */
    public Alert getNextAlert()
    {
        if (mAlerts != null)
        {
            for (Alert alert : mAlerts)
            {
                if (!mIgnoredAlerts.contains(alert.id))
                {
                    mIgnoredAlerts.add(Integer.valueOf(alert.id));
                    return alert;
                }
            }
        }

        return null;
    }

    /**
     * Counts a network that is still connecting as connected.
     */
    public boolean isConnected()
    {
        NetworkInfo activeNetwork = ((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Adds device identification to a request: the IMEI or Android ID, the serial, the launcher
     * version and CCID when known, and the app version with its install and update times in UTC.
     * brief leaves out the Build hardware fields. The subclass hook runs last.
     */
    public void putVersionStrings(MultiValueMap<String, String> map, boolean brief)
    {
        // The identifier is looked up once and then kept in IMEI.
        if (IMEI == null)
            RefreshIdentificationId();

        String serial = getSerialNumber();
        String version;

        version = getLauncherVersion();
        if (version != null)
            map.add("Launcher", version);

        version = getCCID();
        if (version != null)
            map.add("ccid", version);

        map.add("IMEI", IMEI);
        map.add("Serial", serial);

        if (!brief)
        {
            map.add("BootloaderV", Build.BOOTLOADER);
            map.add("Brand", Build.BRAND);
            map.add("CPU_ABI", Build.CPU_ABI);
            map.add("CPU_ABI2", Build.CPU_ABI2);
            map.add("Device", Build.DEVICE);
            map.add("BuildNum", Build.DISPLAY);
            map.add("Fingerprint", Build.FINGERPRINT);
            map.add("Manufacturer", Build.MANUFACTURER);
            map.add("Model", Build.MODEL );
            map.add("Product", Build.PRODUCT);
            map.add("Baseband", Build.RADIO);
            map.add("AndroidV", Build.VERSION.RELEASE);
        }

        try
        {
            PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            map.add("AppV", pinfo.versionName + " (" + pinfo.versionCode + ")");
            SimpleDateFormat jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            jsonDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            map.add("Installed", jsonDateFormat.format(new Date(pinfo.firstInstallTime)));
            map.add("Updated", jsonDateFormat.format(new Date(pinfo.lastUpdateTime)));
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        try
        {
            AppVersionStrings(map);
        }
        catch(Exception ex)
        {
        }
    }

	// Core API
	public String[] getServers()
	{
		// In developer mode every name is returned. Otherwise only servers flagged false in
		// mDeveloperServers are, so a position in the returned list is not necessarily an index
		// into mAPIServers. With the default flags only Live remains.
		String servers[];
		
		if (mDeveloperMode)
		{
			servers = mAPIServerNames;
		}
		else
		{
			ArrayList array = new ArrayList();
			
			int i = 0;
			for (String s : mAPIServerNames)
			{
				if (mDeveloperServers != null && mDeveloperServers.length > i && !mDeveloperServers[i])
					array.add(s);
				
				i++;
			}
			
			servers = (String[]) array.toArray(new String[array.size()]);
		}
		
		return servers;
	}
	
	public boolean getUserDataUpdateError()
	{
		return mUserDataError;
	}
	
	/**
	 * Returns the stored sign-in failure and clears it, so a second call returns null.
	 */
	public String getSigninError()
	{
		String error = mSignInFailure;
		
		mSignInFailure = null;
		return error;
	}
	
	/**
	 * Server selection is on when the global flag is set, or when this device's IMEI is in the
	 * serial list. A non-empty server list replaces all six parallel arrays; an empty one leaves
	 * them unchanged.
	 */
	synchronized void processServersResult(AppServersResult appServersResult)
    {
		if (!appServersResult.GlobalEnableServerSelect)
		{
			EnableServerSelect = false;
			
			if (appServersResult.EnableServerSelectSerials != null && appServersResult.EnableServerSelectSerials.length > 0 &&
					Arrays.asList(appServersResult.EnableServerSelectSerials).contains(IMEI))
				EnableServerSelect = true;
		}
		else
		{
			EnableServerSelect = true;
		}
		
        if (appServersResult.Servers.length > 0)
        {
        	ArrayList<String> nimbus_urls = new ArrayList<String>();
        	ArrayList<String> gcm_servers = new ArrayList<String>();
        	ArrayList<String> gprs_servers = new ArrayList<String>();
        	ArrayList<String> nimbus_urls_desc = new ArrayList<String>();
        	ArrayList<Boolean> dev_mode_only = new ArrayList<Boolean>();
        	ArrayList<String[]> geolocate_countries = new ArrayList<String[]>();

        	int i = 0;
        	for (AppServer server : appServersResult.Servers)
        	{
	        	nimbus_urls.add(server.APIEndPoint);
	        	gcm_servers.add(server.GCMServer);
	        	gprs_servers.add(server.GPRSServer);
	        	nimbus_urls_desc.add(server.Name);
	        	dev_mode_only.add(server.DeveloperModeOnly);
	        	geolocate_countries.add(server.GeoLocateCountries);
	        	
	        	// If several entries are marked Default, the last one wins.
	        	if (server.Default != null && server.Default == true)
	        	{
	        		mDefaultServer = i;
	        	}
	        	
	        	i++;
        	}
        	
        	// Update the fields
        	mAPIServers = nimbus_urls.toArray(new String[nimbus_urls.size()]);
        	GCM_Servers = gcm_servers.toArray(new String[gcm_servers.size()]);
        	mGPRSServers = gprs_servers.toArray(new String[gprs_servers.size()]);
        	mAPIServerNames = nimbus_urls_desc.toArray(new String[nimbus_urls_desc.size()]);
        	mDeveloperServers = dev_mode_only.toArray(new Boolean[dev_mode_only.size()]);
        	mGeoLocateInfo = geolocate_countries.toArray(new String[0][0]);
        }
    }
 
    /**
     * Shows the engineer name with the current server's display name; it needs a signed-in
     * engineer.
     */
    public String getSigninDetails()
    {
    	String curServer = mAPIServerNames[Server];
    	
        return SignedInEngineer.name + " (" + curServer + ")";
    }
	    
    /**
     * Marks background mode and a pending user-data refresh, clears any parked sign-in error, and
     * wakes the worker so the work hooks run.
     */
    public void backgroundStartup()
 	{
    	mBackgroundMode = true;
    	mUpdateUserData = true;
    	mSignInFailure = null;

    	WakeupService();
 	}
    
    /**
     * Uses the telephony device id, falls back to the Android ID, and ends with null when both
     * lookups are denied permission.
     */
    public void RefreshIdentificationId()
    {
        TelephonyManager mngr = (TelephonyManager)(getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        
        try
        {
            IMEI = mngr.getDeviceId();
            
            if (IMEI == null)
            	IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }
        catch (SecurityException ex)
        {
        	try
        	{
	        	IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        	}
        	catch (SecurityException ex2)
        	{
        		IMEI = null; // Permission is required and has not been granted
        	}
        }
    }
	
    /**
     * Non-null only while the worker is making a connected attempt.
     */
    public APICallType getCurrentAPICall()
	{
		return mCurrentCall;
	}
    
    /**
     * Forgets the last update time so the next user-data call is sent without last_update, raises
     * mUpdateUserData and wakes the worker.
     */
    public void clearCache()
    {
    	UserData_LastUpdate = null;
    	mUpdateUserData = true;
    	
    	WakeupService();
    }

    /**
     * Shows a failure message from the worker, using obj as the text and the exteror bundle entry
     * as the details.
     */
    public void showErrorDialog(Context context, Message msg)
    {
        showErrorDialog(context, (String) msg.obj, getExtendedError(msg));
    }

    /**
     * The message is set through the signin_error string. The details start hidden or shown as the
     * layout sets them, and More info toggles them. When extError is null, a fixed placeholder
     * line is shown.
     */
    public void showErrorDialog(Context context, String message, String extError)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.error_dialog, null);

        ((TextView) view.findViewById(R.id.message)).setText(getResources().getString(R.string.signin_error, message));

        final TextView errorDetails = (TextView) view.findViewById(R.id.errorDetails);
        errorDetails.setText(extError == null ? "No extended error info." : extError);

        // Toggle the extended error details
        ((Button) view.findViewById(R.id.moreInfo)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (errorDetails.getVisibility() == View.GONE)
                    errorDetails.setVisibility(View.VISIBLE);
                else
                    errorDetails.setVisibility(View.GONE);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

	/**
	 * Queues the given API call for the service thread; high priority calls go to the front.
	 * 
	 * @param call - the API call to send to the server
	 */
	public synchronized void makeAPICall(APICall call)
	{
		// High-priority calls go to index 0 and others to the tail: queue [A, B] plus
		// high-priority C gives [C, A, B]. Several high-priority calls therefore run newest first.
		if (call.HighPriority)
			mAPICalls.add(0, call);
		else
			mAPICalls.add(call);
		
		WakeupService();
	}

	/**
	 * Queues a call with no parameters or tags; APICall then creates an empty parameter map.
	 */
	public void makeAPICall(APICallType call, Handler handler, int handlerID, boolean highpriority)
	{
		makeAPICall(call, handler, handlerID, highpriority, null, null);
	}

	/**
	 * Queues a call with parameters but no tags.
	 */
	public void makeAPICall(APICallType call, Handler handler, int handlerID, boolean highpriority, MultiValueMap<String, String> params)
	{
		makeAPICall(call, handler, handlerID, highpriority, params, null);
	}
	
	/**
	 * Wraps the arguments in a new APICall with Attempts at 0 and queues it.
	 */
	public synchronized void makeAPICall(APICallType call, Handler handler, int handlerID, boolean highpriority, MultiValueMap<String, String> params, Object[] tags)
	{
		makeAPICall (new APICall(call, handler, handlerID, highpriority, params, tags));
	}
}
