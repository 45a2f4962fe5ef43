/*
 * NimbusResult specialised to carry VisitStartData as its payload type.
 */
package calsadex.android.NimbusCore.NimbusData;

public class VisitStartResult extends NimbusResult<VisitStartData>
{
	private static final long serialVersionUID = -1326128035704562263L;
}
