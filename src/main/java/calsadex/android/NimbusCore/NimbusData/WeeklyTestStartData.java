/*
 * Serializable payload of two ints: an id and reset_timer.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class WeeklyTestStartData implements Serializable
{
	private static final long serialVersionUID = -1326128035704562263L;
	
	public int id;
	public int reset_timer;
}
