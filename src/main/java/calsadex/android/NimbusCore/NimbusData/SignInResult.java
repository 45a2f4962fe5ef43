/*
 * Carries a sign-in reply: a message, the server time, the device serial, a refresh key, the
 * user's details and an AuthKey.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class SignInResult implements Serializable {
	private static final long serialVersionUID = 828602470765902394L;

	public String message;
	public String server_time;
	public String device_serial;
	public String refresh_key;
	public UserDetails data;
	public AuthKey auth_key;
}
