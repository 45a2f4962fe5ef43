/*
 * Records one task result: an id, a creation time string, a result string, a weight value and
 * comments.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class ServiceTaskResult implements Serializable {
	private static final long serialVersionUID = -7120158710335761789L;

	public int id;
	public String created_at;
	public String result;
	public double weight;
	public String comments;
}
