/*
 * Describes one service visit: an id, a name, scheduled and end time strings, integer type and
 * complete values, and an engineer UserDetails.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class ServiceVisit implements Serializable {
	private static final long serialVersionUID = -7120158710335761789L;
	
	public int id;
	public String name;
	public String scheduled_at;
	public String ends_at;
	public int type;
	public int complete;
	public UserDetails engineer;
}
