/*
 * Groups the data for starting a service: permissions, users, a site table of contents, tasks,
 * task results, device comment entries, and asset types keyed by string.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;
import java.util.Map;

public class ServiceStartData implements Serializable {
	private static final long serialVersionUID = -1326128035704562263L;

	public int permissions;
	public Users users;
	public SiteToc toc;
	public ServiceTask[] tasks;
	public Map<String, SiteTocAssetType> asset_types;
	public FeedbackResponse[] device_comments;
	public ServiceTaskResult[] task_results;
}
