/*
 * Serializable visit record linking user, site and protocol ids, with start and end strings, notes
 * and timestamps.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class VisitDetails implements Serializable
{
	private static final long serialVersionUID = -7120158710335761789L;
	
	public int id;
	public int user_id;
	public int site_id;
	public int protocol_id;
	public String deleted_at;
	public String created_at;
	public String updated_at;
	public String start;
	public String end;
	public String notes;
	
	/**
	 * Location fields are boxed, so a visit without a fix can leave them null instead of reading
	 * 0.
	 */
	public Double lat;
	public Double lon;
	public Double altitude;
	public Float accuracy;
}
