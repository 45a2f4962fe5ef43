/*
 * Copies a ServiceVisit into a serializable visit record, converting the numeric completion flag
 * and parsing the start and end times. formatName builds a display label from the name, the due
 * date when known, and the visit length on firmware 256.
 */
package calsadex.android.NimbusEngineer.Database;

import java.io.Serializable;

import calsadex.android.NimbusCore.NimbusData.ServiceVisit;
import calsadex.android.NimbusCore.NimbusData.UserDetails;
import calsadex.android.NimbusCore.ServiceNimbusCore;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Class that represents a scheduled visit
 */
public class ScheduledVisit implements Serializable {
	private static final long serialVersionUID = 7695386023779969472L;
	
	public Integer ID;
	public String Name;
	public UserDetails Engineer;
	public int Type;
	public Boolean Complete;
	public DateTime Scheduled;
	public DateTime Ends;
	
	public ScheduledVisit(ServiceVisit visit) {
		ID = visit.id;
		Name = visit.name;
		Engineer = visit.engineer;
		Type = visit.type;		
		// Only 1 means complete; 0 or any other value gives false.
		Complete = visit.complete == 1 ? true : false;
		
		// A failure in either parse leaves both times null, so one time is never set without the
		// other.
		try {
			Scheduled = new DateTime(ServiceNimbusCore.getDateFromJSONString(visit.scheduled_at));
			Ends = new DateTime(ServiceNimbusCore.getDateFromJSONString(visit.ends_at));
		} catch (Exception ignored){
			Scheduled = null;
			Ends = null;
		}
	}

	public String formatName(Site site) {
		String result = Name;
		if (Scheduled != null)
			result = String.format("%s Due %s", result,  Scheduled.toString(DateTimeFormat.mediumDate()));
		// firmware 256 shows the visit length in minutes
		if (site.Protocol.firmware_number == 256) {
			// For example, with Name "Annual", Type 30 and no Scheduled date, the result is
			// "Annual 30mins".
			result = result + " " + Type + "mins";
		}
		return result;
	}
}
