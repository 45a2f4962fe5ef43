/*
 * Holds four string arrays: server names, and the API, GCM and GPRS server entries.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class DevServersResult implements Serializable {

	public String[] ServerNames;
	public String[] APIServers;
	public String[] GCMServers;
	public String[] GPRSServers;
	
}
