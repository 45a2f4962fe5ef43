/*
 * NimbusResult specialised to carry WeeklyTestUserData as its payload type.
 */
package calsadex.android.NimbusCore.NimbusData;

public class WeeklyTestUserDataResult extends NimbusResult<WeeklyTestUserData>
{
	private static final long serialVersionUID = 6903885828334910933L;
}
