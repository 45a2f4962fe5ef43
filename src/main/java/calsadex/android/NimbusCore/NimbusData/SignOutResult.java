/*
 * Carries a sign-out reply as message, server time and data strings.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class SignOutResult implements Serializable {
	private static final long serialVersionUID = 828602470765902394L;

	public String message;
	public String server_time;
	public String data;
}
