/*
 * Pairs an array of SitePortableDetails with a count field that is stored separately from the
 * array.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class PortableSites implements Serializable {
	private static final long serialVersionUID = -1326128035704562263L;
	public int count;
	public SitePortableDetails[] data;
}
