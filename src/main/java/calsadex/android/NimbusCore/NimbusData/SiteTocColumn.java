/*
 * Serializable pair of strings: a column's field and its description.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class SiteTocColumn implements Serializable
{
	private static final long serialVersionUID = -7120158710335761789L;

	public String          field;
	public String          desc;
}
