/*
 * Describes one protocol: its id, name, firmware number, default baud rate, flow control and
 * framing, and a deleted_at string. It classifies the protocol by firmware number into domain,
 * conventional and asset-management groups.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class Protocol implements Serializable {
	private static final long serialVersionUID = 1416942378960769688L;
	public int id;
	public String name;
	public int firmware_number;
	public int default_baud_rate;
	public String default_flow_control;
	public String default_framing;
	public String deleted_at;
	
	public Boolean hasDomain()
	{
		switch(firmware_number)
		{
		case 0x1:
		case 0x7:
			return true;
		}
		return false;
	}
	
	public Boolean isConventional()
	{
		switch(firmware_number)
		{
		case 0x12:
		case 0x19:
		// 0x103 is also listed in isAssetManagement, so one protocol can be both conventional and
		// asset management.
		case 0x103:
			return true;
		}
		return false;		
	}
	
	public Boolean isAssetManagement()
	{
		switch(firmware_number)
		{
		case 0x100:
		case 0x101:
		case 0x102:
		case 0x103:
			return true;
		}
		return false;
	}
}
