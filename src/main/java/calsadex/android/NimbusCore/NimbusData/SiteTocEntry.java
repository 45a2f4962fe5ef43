/*
 * Serializable row of a site table describing one item. It holds the item's barcodes and type, a
 * GPS fix, its panel, loop and address position, zone and domain, and flags for testing, removal
 * and exclusion. It also links to other entries by id, and carries free-form column values and
 * per-task results.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;
import java.util.Map;

public class SiteTocEntry implements Serializable
{
	private static final long serialVersionUID = -7120158710335761789L;

	public int                                         id;
	public String                                      barcode;
	public String                                      barcode_type;
	public String                                      type;
	public String                                      product_barcode;
	/**
	 * Position of the entry: latitude, longitude and altitude as doubles, and accuracy as a float;
	 * like every primitive field here, these read 0 when never set.
	 */
	public double                                      lat;
	public double                                      lon;
	public float                                       accuracy;
	public double                                      altitude;
	public String                                      tested;
	public boolean                                     user_created;
	public boolean                                     removed;
	/**
	 * Links to the entry this one replaces and the entry that replaces it, by id; as primitive
	 * ints they read 0 rather than null when unset.
	 */
	public int                                         replaces_id;
	public int                                         replaced_by_id;
	/**
	 * Panel, loop, address and sub_address are plain ints that together place the entry; db_level
	 * is a float kept among them.
	 */
	public int                                         panel;
	public int                                         loop;
	public float                                       db_level;
	public int                                         address;
	public int                                         sub_address;
	public boolean                                     excluded;
	public boolean                                     not_this_service;
	public int                                         domain;
	public int                                         zone;
	public String                                      desc;
	public String                                      panel_desc;
	public String                                      zone_desc;
	public int                                         user_id;
	public boolean                                     task_asset;
	/**
	 * Extra values as a string-to-string map, alongside the fixed fields.
	 */
	public Map<String, String>                         column_values;
	public String                                      lcs_type;
	public String                                      address_type;
	/**
	 * Results keyed by Integer, each value a ServiceTaskResult.
	 */
	public Map<Integer, ServiceTaskResult>             task_results;
	public boolean                                     asset;
	public String                                      comments;
	public String                                      tested_date;
}
