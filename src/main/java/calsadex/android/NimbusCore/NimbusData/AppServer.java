/*
 * Describes one selectable server: a display name, the API, GCM and GPRS server strings,
 * developer-only and default flags, and a list of country strings used for geolocation.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class AppServer implements Serializable {
	private static final long serialVersionUID = 568312235438901636L;

	public String Name;
	public String APIEndPoint;
	public String GCMServer;
	public String GPRSServer;
	public Boolean DeveloperModeOnly;
	public Boolean Default;
	public String[] GeoLocateCountries;
}
