/*
 * Holds one feedback response as a group string and a description string.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class FeedbackResponse implements Serializable {
	private static final long serialVersionUID = -1326128035704562263L;
	
	public String group;
	public String desc;
}
