/*
 * Serializable list of WeeklyTestTask definitions in data, with an int count.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class WeeklyTestTasks implements Serializable
{
	private static final long serialVersionUID = -1326128035704562263L;
	
	public int                    count;
	public WeeklyTestTask[]       data;
}
