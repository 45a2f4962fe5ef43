/*
 * Describes one service task: an id, a description, a required flag, an asset type, a double
 * tolerence and an integer type.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class ServiceTask implements Serializable {
	private static final long serialVersionUID = -7120158710335761789L;
	
	public int id;
	public String desc;
	public boolean required;
	public String asset_type;
	public double tolerence;
	public int type;
}
