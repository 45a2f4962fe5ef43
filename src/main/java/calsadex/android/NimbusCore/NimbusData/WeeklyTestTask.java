/*
 * Serializable task definition with an id, an asset_type, an int type, a description and the
 * boolean flags pre, post, required and postTest.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class WeeklyTestTask implements Serializable
{
	private static final long serialVersionUID = -7120158710335761789L;
	
	public String		asset_type;
	public int		    type;
	public boolean		pre;
	public boolean		post;
	public String       desc;
	public int          id;
	public boolean		required;
	public boolean		postTest;
}
