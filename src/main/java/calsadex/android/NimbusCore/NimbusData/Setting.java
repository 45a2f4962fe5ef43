/*
 * Holds one settings entry as a key string and a value string.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class Setting implements Serializable {
	private static final long serialVersionUID = -1326128035704562263L;
	
	public String key;
	public String value;
}
