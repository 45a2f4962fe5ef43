/*
 * Records one feedback entry on an event: notification and event ids, a timestamp, comments and
 * additional comments, the user's id, name and email, a feedback type and a UserDetails object.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;
import java.util.Date;

public class EventHistory implements Serializable {
	private static final long serialVersionUID = -8709943865547225288L;

	public long notification_id;
	public long event_id;
	public Date timestamp;
	public String comments;
	public String additional_comments;
	public long user_id;
	public String user_name;
	public String user_email;
	public String feedback_type;
	public UserDetails user;
}
