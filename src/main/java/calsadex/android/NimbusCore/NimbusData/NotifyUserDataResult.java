/*
 * Result envelope whose data payload is a NotifyUserData bundle.
 */
package calsadex.android.NimbusCore.NimbusData;

public class NotifyUserDataResult extends NimbusResult<NotifyUserData> {
	private static final long serialVersionUID = 6903885828334910933L;
}
