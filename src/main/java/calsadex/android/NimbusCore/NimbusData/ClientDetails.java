/*
 * Carries one client record: its id, parent id, name, address, phone, website and a reference
 * string.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class ClientDetails implements Serializable {
	private static final long serialVersionUID = -3708619234000562868L;
	
	public String address;
	public int id;
	public String name;
	public int parent_id;
	public String phone;
	public String reference;
	public String website;
}
