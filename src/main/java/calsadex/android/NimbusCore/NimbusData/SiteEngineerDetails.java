/*
 * Serializable data holder for one site as an engineer sees it, linking the site's client,
 * protocol, assigned engineer user and an array of service visits.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class SiteEngineerDetails implements Serializable
{
	private static final long serialVersionUID = -7120158710335761789L;

	public int          id;
	public String 		service_id;
	public String		reference;
	public String		name;
	public String       service_start;
	public String 		notes;
	public Boolean		hasDevice;
	public ClientDetails client;
	public Protocol		protocol;
	public UserDetails	engineer;
	public ServiceVisit[] visits;
}
