/*
 * Serializable user record with timestamps, name, email, phone and company details; active is an
 * int rather than a boolean.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class UserDetails implements Serializable
{
	private static final long serialVersionUID = -7120158710335761789L;
	
	public int    id;
	public String deleted_at;
	public String created_at;
	public String updated_at;
	public String name;
	public String email;
	public String company_name;
	public String company_address;
	public String company_website;
	public String phone;
	public int    active;
}
