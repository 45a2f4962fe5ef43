/*
 * Holds one group's label with its device and tested counts.
 */
package calsadex.android.NimbusEngineer.Database;

public class SiteSummary {
	public SiteSummary(String s) {
		Label = s;
	}
	public String Label;
	public int Count;
	public int Tested;
}
