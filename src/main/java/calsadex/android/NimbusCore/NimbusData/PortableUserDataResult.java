/*
 * Result envelope whose data payload is a PortableUserData bundle.
 */
package calsadex.android.NimbusCore.NimbusData;

public class PortableUserDataResult extends NimbusResult<PortableUserData> {
	private static final long serialVersionUID = -1326128035704562263L;
}
