/*
 * Serializable holder of two strings: a url and a checksum.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class UpdateAlert implements Serializable
{
	private static final long serialVersionUID = -1326128035704562263L;
	
	public String url;
	public String checksum;
}
