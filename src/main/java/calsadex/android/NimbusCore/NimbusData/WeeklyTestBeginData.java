/*
 * Serializable payload that bundles the allow_cantfind flag with the weekly test task list and the
 * site table.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class WeeklyTestBeginData implements Serializable
{
	private static final long serialVersionUID = -1326128035704562263L;
	
	public boolean            allow_cantfind;
	public WeeklyTestTasks    tasks;
	public SiteToc            toc;
}
