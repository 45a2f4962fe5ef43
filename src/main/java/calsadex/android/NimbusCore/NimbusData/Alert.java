/*
 * Holds one alert record: a numeric id, a type string and a data string.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class Alert implements Serializable {
	private static final long serialVersionUID = -1326128035704562263L;
	public String data;
	public int id;
	public String type;
}
