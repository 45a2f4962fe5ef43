/*
 * Result envelope whose data payload is a ServiceStartData bundle.
 */
package calsadex.android.NimbusCore.NimbusData;

public class ServiceStartResult extends NimbusResult<ServiceStartData> {
	private static final long serialVersionUID = -1326128035704562263L;
}
