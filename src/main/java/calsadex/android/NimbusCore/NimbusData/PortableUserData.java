/*
 * Groups a portable user's data: clients, protocols, sites, alerts, settings and the device serial
 * string.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class PortableUserData implements Serializable {
	private static final long serialVersionUID = -1326128035704562263L;
	public Clients clients;
	public Protocols protocols;
	public PortableSites sites;
	public Alerts alerts;
	public Settings settings;
	public String device_serial;
}
