/*
 * Serializable record of a site with its creation, update and deletion timestamps, owning client
 * id, protocol settings and online status.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class SitePortableDetails implements Serializable
{
	private static final long serialVersionUID = -7120158710335761789L;

	public int id;
	public String deleted_at;
	public String created_at;
	public String updated_at;
	public int client_id;
	public String reference;
	public String name;
	public String notes;
	/**
	 * Boxed so a missing value can stay null, unlike the primitive ids, which read 0 when unset.
	 */
	public Integer visit_id;
	public String protocol_field2;
	public int protocol_field1;
	public int baud_rate;
	public int protocol_id;
	public Boolean online;
	public String last_online;
}
