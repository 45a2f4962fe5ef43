/*
 * NimbusResult typed with VisitStartData, the same payload type that VisitStartResult carries.
 */
package calsadex.android.NimbusCore.NimbusData;

public class VisitEndResult extends NimbusResult<VisitStartData>
{
	private static final long serialVersionUID = -1326128035704562263L;
}
