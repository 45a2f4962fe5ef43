/*
 * NimbusResult specialised to carry WeeklyTestBeginData as its payload type.
 */
package calsadex.android.NimbusCore.NimbusData;

public class WeeklyTestBeginResult extends NimbusResult<WeeklyTestBeginData>
{
	private static final long serialVersionUID = -1326128035704562263L;
}
