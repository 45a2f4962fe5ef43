/*
 * Result envelope whose payload is a plain string.
 */
package calsadex.android.NimbusCore.NimbusData;

public class Result extends NimbusResult<String> {
	private static final long serialVersionUID = -1326128035704562263L;
}
