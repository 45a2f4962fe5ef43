/*
 * Lists the available AppServer entries, with a global server-select flag and a list of serial
 * strings that are allowed to select a server.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class AppServersResult implements Serializable {

	public Boolean GlobalEnableServerSelect;
	public String[] EnableServerSelectSerials;  
	
	public AppServer[] Servers;
}
