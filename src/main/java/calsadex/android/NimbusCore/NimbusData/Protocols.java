/*
 * Pairs an array of Protocol records with a count field that is stored separately from the array.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class Protocols implements Serializable {
	private static final long serialVersionUID = -1326128035704562263L;

	public int count;
	public Protocol[] data;
}
