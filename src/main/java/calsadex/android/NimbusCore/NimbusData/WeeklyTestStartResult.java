/*
 * NimbusResult specialised to carry WeeklyTestStartData as its payload type.
 */
package calsadex.android.NimbusCore.NimbusData;

public class WeeklyTestStartResult extends NimbusResult<WeeklyTestStartData>
{
	private static final long serialVersionUID = -1326128035704562263L;
}
