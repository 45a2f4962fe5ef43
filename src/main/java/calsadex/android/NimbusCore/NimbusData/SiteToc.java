/*
 * Serializable site table: an int count, an array of SiteTocEntry rows and a string-to-string map
 * of custom columns.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;
import java.util.Map;

public class SiteToc implements Serializable
{
	private static final long serialVersionUID = -1326128035704562263L;

	public int                               count;
	public Map<String, String>               custom_columns;
	public SiteTocEntry[]                    data;
}
