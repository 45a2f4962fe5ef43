/*
 * Result envelope whose data payload is an EventsData bundle.
 */
package calsadex.android.NimbusCore.NimbusData;

public class EventsResult extends NimbusResult<EventsData> {
	private static final long serialVersionUID = -1326128035704562263L;
	
}
