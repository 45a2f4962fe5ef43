/*
 * Serializable description of an asset type: a name, a double weight, an int service period and a
 * service aggregate string.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class SiteTocAssetType implements Serializable
{
	private static final long serialVersionUID = -7120158710335761789L;

	public String           name;
	public double        weight;
	public int           service_period;
	public String        service_aggregate;
}
