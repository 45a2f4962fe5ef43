/*
 * Runs the launch flow. A one-second splash leads either straight to the sites list, when the
 * service already holds an auth key, or to a landing screen whose sign-in button checks
 * phone-state and location permissions and then opens the sign-in activity. The returned
 * credentials go to NimbusService.signIn, and mHandler chains its success into gatherDetails, then
 * saves and opens the sites list. The ViewFlipper's children serve as splash, landing and progress
 * screens, moved with showNext and showPrevious. The service may connect after sign-in returns, so
 * credentials wait in mPendingLogin and are replayed from OnServiceConnected.
 */
package calsadex.android.NimbusEngineer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

import calsadex.android.NimbusCore.ServiceNimbusCore;

public class Activity_Bootup extends ActivityBase
{
	public static String EXTRA_SIGNOUT = "signout";

	/**
	 * Runs the splash delay on a background thread; onDestroy cancels it so the task cannot fire
	 * after the activity is gone.
	 */
	Timer mTimer;

	ViewFlipper mViewFlipper;

	Intent mPendingLogin = null;
	/**
	 * Set once the sign-in activity has returned, so a later service connection skips the splash.
	 */
	boolean mBooted = false;


	class splashScreenDelayTask extends TimerTask
	{
		public void run()
		{
			// TimerTask runs off the UI thread, so the view change is posted to it.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (NimbusService == null || TextUtils.isEmpty(NimbusService.AuthKey))
						mViewFlipper.showNext();//show next screen
					else//autoconnect
						showSites(false);
				}
			});
		}
	}


	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// arg1 selects success (1) or failure (2), then what tells which step answered: 1 for
			// signIn and 3 for gatherDetails.
			switch (msg.arg1)
			{
			case 1:
				switch (msg.what)
				{
				case 1://initial login
					// Each step reveals its own progress marker, which onActivityResult hides
					// again before a new attempt.
					View view = findViewById(R.id.connecting);
					view.setVisibility(View.VISIBLE);

					// Now async gather the details
					if (NimbusService != null)
						NimbusService.gatherDetails(mHandler, 3);
					break;

				case 3://after login: details
					view = findViewById(R.id.details);
					view.setVisibility(View.VISIBLE);

					if (NimbusService != null)
						NimbusService.Save();

					// Proceed to main activity now
					showSites(true);
					break;
				}
				break;

			case 2://failed
				NimbusService.showErrorDialog(Activity_Bootup.this, msg);
				// revert back to the landing screen
				mViewFlipper.showPrevious();
				break;
			}
		}
	};


	private void doLogin(Intent data)
	{
		String username = data.getExtras().getString(Activity_SignIn.EXTRA_USERNAME);
		String password = data.getExtras().getString(Activity_SignIn.EXTRA_PASSWORD);
		int serverId = data.getExtras().getInt(Activity_SignIn.EXTRA_SERVER);

		// Show progress, and async process login
		mViewFlipper.showNext();

		NimbusService.signIn(username, password, serverId, ServiceNimbusCore.AppType.NimbusEngineer, mHandler, 1);
	}


	private void showLogin()
	{
		// CheckPermissions returns true when it has just asked for a permission; sign-in then does
		// not open, and after a grant onRequestPermissionsResult goes to the sites only when an
		// auth key exists.
		if (CheckPermissions())
			return;

		startActivityForResult(new Intent(Activity_Bootup.this, Activity_SignIn.class), 1);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}


	//if we had a pending intent from 'signin', do the signin now
	//or begin the timer delayed task
	@Override
	protected void OnServiceConnected()
	{
		super.OnServiceConnected();
		if (mBooted)
			mViewFlipper.setDisplayedChild(1);//signin already done, skip the splash screen
		else if (mViewFlipper.getDisplayedChild() == 0)
			mTimer.schedule(new splashScreenDelayTask(), 1000);

		if (mPendingLogin != null)
		{
			// A saved login runs only once the service has an IMEI, and only once.
			if (NimbusService.IMEI != null)
			{
				doLogin(mPendingLogin);
				mPendingLogin = null;
			}
		}
	}


	@Override
	int getContentView()
	{
		return R.layout.bootup;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) 
		{
		case 1: // signin
			// Set before the result check, so a cancelled sign-in also skips the splash on
			// reconnect.
			mBooted = true;
			if (resultCode != RESULT_OK)
				return;

			findViewById(R.id.connecting).setVisibility(View.GONE);
			findViewById(R.id.details).setVisibility(View.GONE);

			if (NimbusService == null)
				mPendingLogin = data;//save login details, do it when the service is available, or has connected
			else
				doLogin(data);
			break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mTimer = new Timer();

		//initialize controls
		mViewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);
		mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
		mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));

		// Sign-out leads straight to the landing screen.
		if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(EXTRA_SIGNOUT))
			mViewFlipper.showNext();//skip the splash screen

		Button btn = (Button)findViewById(R.id.signinButton);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showLogin();
			}
		});
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mTimer.cancel();
	}


	/**
	 * Asks for one permission at a time, phone state first and then location; returns true when a
	 * request was made and false when both are already held.
	 */
	protected boolean CheckPermissions()
	{
		// check permissions
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			//request READ_PHONE_STATE permission
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
			return true;
		}
		else
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
			   != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
				return true;
			}
		}

		// Before the service has connected, the sign-in refreshes the ID itself.
		if (NimbusService != null)
			NimbusService.RefreshIdentificationId();

		//good to go!
		return false;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:// If request is cancelled, the result arrays are empty.
			// A cancelled request gives empty result arrays, which counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted
				NimbusService.RefreshIdentificationId();

				if (!TextUtils.isEmpty(NimbusService.AuthKey))
					showSites(false);
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// A denial clears the auth key so the app does not auto-connect without the
				// permission.
				NimbusService.AuthKey = null;
				builder.setMessage("READ_PHONE_STATE permission is required to authenticate the app with Nimbus, please login again and grant permission.")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted
				NimbusService.RefreshIdentificationId();

				if (!TextUtils.isEmpty(NimbusService.AuthKey))
					showSites(false);
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				NimbusService.AuthKey = null;
				builder.setMessage("Location permission is required to locate your nearest server, and for RFID readers.")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
			return;
		}
	}


	private void showSites(boolean firstRun)
	{
		//proceed to sites activity
		Intent intent = new Intent(this, Activity_Sites.class);
		intent.putExtra(Activity_Sites.EXTRA_FIRSTRUN, firstRun);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		// Finishing removes this activity, so going back from the sites list does not return here.
		finish();
	}

}
