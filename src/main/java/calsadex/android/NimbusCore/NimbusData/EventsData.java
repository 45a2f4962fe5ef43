/*
 * Bundles an Events collection with a boxed site id, which can be null.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class EventsData implements Serializable {
	private static final long serialVersionUID = -1326128035704562263L;
	public Events events;
	public Integer site_id;
}
