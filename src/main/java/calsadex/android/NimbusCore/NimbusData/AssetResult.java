/*
 * Result envelope whose data payload is a single SiteTocEntry.
 */
package calsadex.android.NimbusCore.NimbusData;

public class AssetResult extends NimbusResult<SiteTocEntry> {
	private static final long serialVersionUID = -1326128035704562263L;
}
