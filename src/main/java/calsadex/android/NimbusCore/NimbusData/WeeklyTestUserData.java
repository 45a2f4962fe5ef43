/*
 * Serializable payload combining the weekly test site list with Alerts and Settings objects.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class WeeklyTestUserData implements Serializable
{
	private static final long serialVersionUID = -1326128035704562263L;
	
	public WeeklyTestSites    sites;
	public Alerts             alerts;
	public Settings           settings;
	
}
