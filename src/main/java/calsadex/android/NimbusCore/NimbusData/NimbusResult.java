/*
 * Generic result envelope: a message, the server time as a string, and a payload of type T.
 */
package calsadex.android.NimbusCore.NimbusData;

import java.io.Serializable;

public class NimbusResult<T> implements Serializable {
	private static final long serialVersionUID = 1572621965048298568L;
	
	public String message;
	public String server_time;
	
	public T data;
}
