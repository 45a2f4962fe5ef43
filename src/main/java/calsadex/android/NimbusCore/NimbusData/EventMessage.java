/*
 * Holds one event: location fields (domain, panel, loop, address, sub-address, zone), description
 * strings, the site, protocol and client identity, and a UTC timestamp. An event can be built
 * empty or from a map of string values, and it can format its address and a display description
 * from its own fields. formatDesc calls formatAddress, and formatAddress calls hasAddressType, so
 * both results depend on protocol_number and address_type being set first.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class EventMessage implements Serializable {
	private static final long serialVersionUID = -8709943865547225288L;
	public long id;
	public int domain;
	public int panel;
	public int loop;
	public int address;
	public int sub_address;
	public int zone;
	public String mode;
	public String address_type;
	public String event_grp;
	public String event_desc;
	public String desc;
	public String panel_desc;
	public String zone_desc;
	public int site_id;
	public String site_name;
	public int protocol_number;
	public String protocol_name;
	public int client_id;
	public String client_name;
	public Date timestamp;
	
	/**
	 * Leaves every field at the Java default: 0 for numbers and null for strings and the
	 * timestamp.
	 */
	public EventMessage()
	{	
	}
	
	/**
	 * Every value in the map is cast to String, so a non-string value throws ClassCastException.
	 * Numeric fields go through parseInt or parseLong, so a missing or non-numeric entry throws
	 * NumberFormatException. The id field is read from the "event_id" key.
	 */
	public EventMessage(Map m) throws ParseException {

		id = Long.parseLong((String) m.get("event_id"));
		domain = Integer.parseInt((String) m.get("domain"));
		panel = Integer.parseInt((String) m.get("panel"));
		loop = Integer.parseInt((String) m.get("loop"));
		address = Integer.parseInt((String) m.get("address"));
		sub_address = Integer.parseInt((String) m.get("sub_address"));
		zone = Integer.parseInt((String) m.get("zone"));
		mode = (String) m.get("mode");
		address_type = (String) m.get("address_type");
		event_grp = (String) m.get("event_grp");
		event_desc = (String) m.get("event_desc");
		desc = (String) m.get("desc");
		panel_desc = (String) m.get("panel_desc");
		zone_desc = (String) m.get("zone_desc");
		site_id = Integer.parseInt((String) m.get("site_id"));
		site_name = (String) m.get("site_name");
		protocol_number = Integer.parseInt((String) m.get("protocol_number"));
		protocol_name = (String) m.get("protocol_name");
		client_id = Integer.parseInt((String) m.get("client_id"));
		client_name = (String) m.get("client_name");
		
		// The timestamp string carries no zone, so the parser is pinned to UTC: a value ending
		// T14:30:00 is read as 14:30 UTC whatever the device's zone is.
		DateFormat serverTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		serverTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		timestamp = serverTimeFormat.parse((String) m.get("timestamp"));
	}
	
	/**
	 * With loop 1, address 23, sub_address 4 this gives "01.23.04", prefixed by "Sensor - " for
	 * protocol 6 with address type M.
	 */
	public String formatAddress() {
		String str = "";
		if(hasAddressType() && "M".equals(address_type))
		{
			str = "Sensor - ";
		}
		
		// %02d pads only to a minimum of two digits: address 123 gives "01.123.04", and a negative
		// value keeps its minus sign.
		str += String.format("%02d.%02d.%02d", loop , address ,sub_address );
		
		return str;
	}
	
	public String formatDesc()
	{
		// A null or empty desc falls back to the panel description plus the formatted address. For
		// example, panel_desc "Main" with loop 1, address 2 and sub_address 3 on protocol 6 with
		// type M gives "Main - Sensor - 01.02.03".
		if(desc == null || desc.equals(""))
			return panel_desc + " - " + formatAddress();	
		else
			return desc;		
	}
	
	public boolean hasAddressType()
	{
		if (protocol_number == 6)
			return true;
		else
			return false;
	}
	
	/**
	 * Protocol numbers 1, 7 and 9 count as having a domain. Protocol.hasDomain tests
	 * firmware_number instead and accepts only 1 and 7.
	 */
	public boolean hasDomain()
	{
		if (protocol_number == 1 ||
			protocol_number == 7 ||
			protocol_number == 9)
			return true;
		else
			return false;
	}
}
