/*
 * Serializable site record for weekly testing: schedule day and time, gateway_active held as an
 * int, the last test time and the user who ran it, plus client and protocol.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class SiteWeeklyTestDetails implements Serializable
{
	private static final long serialVersionUID = -7120158710335761789L;

	public int          id;
	public int          day;
	public String      time;
	public String      reference;
	public String      name;
	public int          gateway_active;
	public String  last_tested;
	public UserDetails last_tested_by;
	public ClientDetails client;
	public Protocol		protocol;
	public String		created_at;
}
