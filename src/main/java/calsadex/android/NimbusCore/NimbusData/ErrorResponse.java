/*
 * Holds an error reply as three strings: a code, a message and extra data.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class ErrorResponse implements Serializable {
	private static final long serialVersionUID = -1326128035704562263L;
	public String code;
	public String message;
	public String data;
}
