/*
 * Groups an engineer user's data: sites, alerts and settings, plus a map from integer keys to
 * attachment folder strings.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;
import java.util.HashMap;

public class EngineerUserData implements Serializable {
	private static final long serialVersionUID = -1326128035704562263L;
	
	public EngineerSites sites;
	public Alerts alerts;
	public Settings settings;
	public HashMap<Integer, String> attachmentFolders;
}
