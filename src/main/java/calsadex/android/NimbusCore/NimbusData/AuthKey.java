/*
 * Pairs an authentication key string with the numeric id of its user.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class AuthKey implements Serializable {
	private static final long serialVersionUID = 568312235438901636L;

	public String key;
	public int user_id;
}
