/*
 * Result envelope whose payload is left as an untyped Object.
 */
package calsadex.android.NimbusCore.NimbusData;

public class ServiceTestedResult extends NimbusResult<Object> {
	private static final long serialVersionUID = -1326128035704562263L;
}
