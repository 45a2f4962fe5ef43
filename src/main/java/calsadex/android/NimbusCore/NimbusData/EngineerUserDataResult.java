/*
 * Result envelope whose data payload is an EngineerUserData bundle.
 */
package calsadex.android.NimbusCore.NimbusData;

public class EngineerUserDataResult extends NimbusResult<EngineerUserData> {
	private static final long serialVersionUID = 6903885828334910933L;
}
