/*
 * Sign-in screen that collects a username, a password and a server index, and returns them as
 * result extras with RESULT_OK. The server row is shown only in developer mode or when
 * EnableServerSelect is set; otherwise the index comes from GetDefaultServerBasedOnLocation. The
 * spinner is filled when the service connects, and again when the service's refresh replies to
 * mHandler with what 1.
 */
package calsadex.android.NimbusEngineer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Asks for the username, password and, for developers or where server selection is enabled, the
 * server, and returns them to the caller.
 */
public class Activity_SignIn extends ActivityBase
{
	/**
	 * These are the result extra keys; EXTRA_SERVER carries an int index, not a name.
	 */
	public static String EXTRA_USERNAME = "username";
	public static String EXTRA_PASSWORD = "password";
	public static String EXTRA_SERVER = "server";

	Spinner mServer;

	/**
	 * The server list is refreshed when the service connects; the reply (what 1) fills it again.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A reply is ignored while NimbusService is null, because RefreshServers reads it.
			if (msg.what == 1 && NimbusService != null)
				RefreshServers();
		}
	};

	@Override
	int getContentView()
	{
		return R.layout.signin;
	}

	private void RefreshServers()
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, NimbusService.getServers());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mServer.setAdapter(adapter);

		// This also decides which server value the click sends, because the click checks the row's
		// visibility.
		boolean select = NimbusService.getDeveloperMode() || NimbusService.EnableServerSelect;
		findViewById(R.id.serverRow).setVisibility(select ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void OnServiceConnected()
	{
		super.OnServiceConnected();

		RefreshServers();
		// The first RefreshServers shows the servers already known; mHandler and 1 are passed so
		// the refresh's reply triggers the second fill.
		NimbusService.refreshServers(mHandler, 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mServer = (Spinner)findViewById(R.id.server);

		Button btn = (Button)findViewById(R.id.signinButton);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A click before the service connects does nothing, since the default server comes
				// from the service.
				if (NimbusService == null)
					return;

				int server;
				// If the row is hidden, the location default is sent even when the spinner still
				// holds a selection.
				if (findViewById(R.id.serverRow).getVisibility() == View.VISIBLE)
					server = mServer.getSelectedItemPosition();
				else
					server = NimbusService.GetDefaultServerBasedOnLocation();

				Intent data = new Intent();
				data.putExtra(EXTRA_USERNAME, ((EditText)findViewById(R.id.username)).getText().toString());
				data.putExtra(EXTRA_PASSWORD, ((EditText)findViewById(R.id.password)).getText().toString());
				data.putExtra(EXTRA_SERVER, server);
				setResult(RESULT_OK, data);
				finish();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
	}
}
