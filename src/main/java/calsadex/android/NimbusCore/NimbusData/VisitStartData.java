/*
 * Serializable payload holding a single int visit_id.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class VisitStartData implements Serializable
{
	private static final long serialVersionUID = -1326128035704562263L;
	
	public int visit_id;
}
