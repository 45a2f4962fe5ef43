/*
 * Groups a notify user's data: a permissions int, events, feedback history entries, settings,
 * alerts and feedback response entries.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class NotifyUserData implements Serializable {
	private static final long serialVersionUID = -1326128035704562263L;
	
	public int permissions;
	public EventMessage[] events;
	public EventHistory[] feedback;
	public Settings settings;
	public Alerts alerts;
	public FeedbackResponse[] feedbackResponses;
}
