/*
 * Wraps one device record from a site's table of contents and adds this app's test state on top of
 * it: result letter, tester, time, barcodes, photos, GPS fix, dB level and per-task results. The
 * constructor and update copy the barcodes, the column values and a DeviceType code from the
 * record, taking the code from the static name table. compare decides whether an event message
 * addresses this device, and handleEvent turns such an event into a failure or an automatic pass
 * through canAutoPass and setTested. filter searches a cached lowercase text built from the
 * record. Every setter bumps Version and then calls onChanged and WakeupService on the shared
 * ServiceNimbus.mNimbusService.
 */
package calsadex.android.NimbusEngineer.Database;

import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import calsadex.android.NimbusCore.NimbusData.EventMessage;
import calsadex.android.NimbusCore.NimbusData.ServiceTask;
import calsadex.android.NimbusCore.NimbusData.ServiceTaskResult;
import calsadex.android.NimbusCore.NimbusData.SiteTocAssetType;
import calsadex.android.NimbusCore.NimbusData.SiteTocEntry;
import calsadex.android.NimbusCore.NimbusData.UserDetails;
import calsadex.android.NimbusCore.ServiceNimbusCore;
import calsadex.android.NimbusEngineer.ServiceNimbus;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * getID, update and onRemoved override CollectionItem; getID returns the ID copied from the
 * record.
 */
public class TocEntry extends CollectionItem implements Serializable {
	private static final long serialVersionUID = 7695386023779969472L;

	// maps LCS type names to device type values (16 is used for unknown types)
	private static HashMap ms_LCS_Type_Lookup = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 8626712557621503353L;
		{
			put("CallPoint",	0);
			put("OpticalSmoke",	1);
			put("HeatSensor",	2);
			put("IonisationSmoke",3);
			put("DualOptoHeat",	4);
			put("FlameDetector",5);
			put("Aspirating",	6);
			put("BeamDetector",	7);
			put("MultiSensor",	19);
			
			put("Gas",			8);
			put("CarbonMonoxide",9);
			
			put("Sounder",		10);
			put("Beacon",		11);
			put("Relay",		12);
			put("Interface",	13);
			put("Input",       	14);
			put("Output",       15);
			put("NoneFireInput",14);
			put("NoneFireOutput",15);
			
			// Several names share one value: Water, Foam, CO2 and Dry Powder all become 17, and
			// Speaker shares 10 with Sounder, so DeviceType alone cannot tell them apart.
			put("Water",		17);
			put("Foam",			17);
			put("CO2",			17);
			put("Dry Powder",	17);
			
			put("Speaker",		10);
			
			put("Room",			18);
		}
	};
	
	public EventMessage Event;
	
    public SiteTocEntry Entry;
    
    /**
     * Set by setTested and read by canAutoPass and filter; a result loaded from the record leaves
     * this false, so canAutoPass treats that result as not yet counted this service.
     */
    public boolean TestedThisService;
    public boolean PassedThisService;
    /**
     * handleEvent sets this after setTested has cleared it, so it is true only when the latest
     * result came from an event.
     */
    public boolean AutoTested;
    
    public Integer ID;
    public String Code;
    public String CodeType;
    public String ProductCode;
    public String ProductCodeType;
    public int DeviceType;
    
    private String FilterString;
    public Map<String, String> TocColumnValues;
    public Map<Integer, ServiceTaskResult> TaskResults;
    
    // result
    public String Tested;
    public Date TestedDate;
    public String TestedBy;
    public String Comments;
    public float DBLevel;
    /**
     * Incremented by every setter, so each local edit changes the number.
     */
    public int Version;
    public int UploadedVersion;
    public int UploadingVersion;
    public String ImageUri;
    /**
     * setImageUri keeps at most two entries here.
     */
    public ArrayList<String> UploadImageUri;
    public int UploadingImageIndex;
    public Double Lat;
    public Double Long;
    public Double Altitude;
    public Float Accuracy;
    public int CodeReadType;
    public boolean gotLocation;
    public boolean findOn;
    public DateTime CodeReadTime;

    
    /**
     * Leaves ID, the barcodes, TocColumnValues and the result fields null; only Entry is created.
     */
    public TocEntry()
    {
    	Entry = new SiteTocEntry();
    }

    // aSigninEngineer may be null, then TestedBy is left unset
    public TocEntry(SiteTocEntry aEntry, UserDetails aSigninEngineer)
    {
    	Entry = aEntry;
        
    	ID = Entry.id;
    	Code = Entry.barcode;
    	CodeType = Entry.barcode_type;
    	ProductCode = Entry.product_barcode;
    	// The raw map needs the Integer cast; a null or unknown lcs_type yields null, which
    	// becomes 16.
    	Integer DeviceLookupType = (Integer)ms_LCS_Type_Lookup.get(Entry.lcs_type);
    	DeviceType = DeviceLookupType == null ? 16 : DeviceLookupType; 
    	
    	TocColumnValues = Entry.column_values;
    	// The empty map replaces a missing one only in this field and is not written back to
    	// Entry.column_values.
    	if (TocColumnValues == null) TocColumnValues = new HashMap<String, String>();
    	    	
    	// May stay null; setTaskResult creates the map when the first result arrives.
    	TaskResults = Entry.task_results;
    	
    	// construct result
        String Res = Entry.tested;
        // Without a stored result, Tested stays null and isTested reports false, with the other
        // result fields left unset.
        if (Res != null)
        {
        	Tested = Res;
        	Comments = Entry.comments;
        	DBLevel = Entry.db_level;
        	if (aSigninEngineer != null)
        		TestedBy = aSigninEngineer.name;
        	try
        	{
        		// Any failure while parsing or adjusting the stored date, including a null string,
        		// falls through to the fixed date below.
        		TestedDate = ServiceNimbus.mNimbusService.AdjustToLocalTime(ServiceNimbusCore.getDateFromJSONString(Entry.tested_date));
        	}
        	catch (Exception ex)
        	{
        		// Date.UTC counts the year from 1900 and the month from 0, so this is a long-past
        		// moment, and the hold-off checks in canAutoPass and handleEvent treat such a
        		// result as older than the hold-off.
        		TestedDate = new Date(Date.UTC(2000 - 1900, 0, 1, 0, 0, 0));
        	}
        }
    }
    
    /**
     * Builds a new list on each call; "Other" and "None" are not keys of the lookup table, so
     * records with those names get DeviceType 16.
     */
    public static List getAssetTypes()
    {
    	List result = new ArrayList<String>();
    	result.add("CallPoint");
    	result.add("OpticalSmoke");
    	result.add("HeatSensor");
    	result.add("IonisationSmoke");
    	result.add("DualOptoHeat");
    	result.add("FlameDetector");
    	result.add("Aspirating");
    	result.add("BeamDetector");
    	result.add("Gas");
    	result.add("CarbonMonoxide");
    	result.add("MultiSensor");
    	result.add("Sounder");
    	result.add("Beacon");
    	result.add("Relay");
    	result.add("Interface");
    	result.add("Input");
    	result.add("Output");
    	result.add("Other");
    	result.add("None");
    	return result;
    }
    
    // returns true if this device can be automatically passed
    public boolean canAutoPass(ServiceNimbus aNimbus)
    {
    	// Checks run in order: a missing result or one not set this service always allows a pass,
    	// and an auto result of "A" returns true before the advisory check is reached, because
    	// hasPassed counts "A".
    	if (Tested == null || !TestedThisService) return true;
    	else if (AutoTested && (hasPassed() || hasFailed())) return true; // auto event can cancel out previous result from this service
    	else if (isUnableToTest()) return true;
    	else if (hasAdvisory()) return false;
        else return Minutes.minutesBetween(new DateTime(TestedDate), DateTime.now()).getMinutes() > aNimbus.mHoldOffTimerMins;
    }
    
    public boolean compare(Object obj, boolean bSubAddressOptional)
    {
    	// Any object other than an EventMessage never matches.
    	if (obj instanceof EventMessage)
    	{
    		EventMessage message = (EventMessage)obj;
            if (message.panel != Entry.panel) return false;
            if (message.loop != Entry.loop) return false;
            if (message.address != Entry.address) return false;
            if (!message.address_type.equals(Entry.address_type)) return false;
            // When the sub-address is optional, an event for a.1 also matches the entry at a.0.
            if (!bSubAddressOptional && message.sub_address != Entry.sub_address) return false;
            // The domain is compared only when the message carries one.
            return !message.hasDomain() || message.domain == Entry.domain;
        }
        return false;
    }
    
    public boolean filter(String[] tokens)
    {
   		// Excluded entries and entries not in this service are hidden unless they were tested
   		// during this service.
   		if ((!Entry.excluded && !Entry.not_this_service) || TestedThisService)
   		{
	    	// The filter text is built once and cached. Only the barcode setters and update clear
	    	// it, so TestedBy, ImageUri and Event are captured as they were at the first build.
	    	if (FilterString == null)
	    	{
		    	StringBuffer filterStr = new StringBuffer();
		    	// add all filter elements to string
		    	if (Entry.desc != null) filterStr.append(Entry.desc.toLowerCase());
		    	if (Entry.panel_desc != null) filterStr.append(Entry.panel_desc.toLowerCase());
		    	if (Entry.zone_desc != null) filterStr.append(Entry.zone_desc.toLowerCase());
                 
		    	if (Entry.type != null) filterStr.append(Entry.type.toLowerCase());
		    	if (Entry.lcs_type != null) filterStr.append(Entry.lcs_type.toLowerCase());
                 
		    	if (Code != null) filterStr.append(Code.toLowerCase());
		    	if (ProductCode != null) filterStr.append(ProductCode.toLowerCase());
                 
		    	// Parts are joined without separators and tokens match as substrings, so "loop2"
		    	// also matches an entry on loop 21.
		    	filterStr.append(String.format("loop%d", Entry.loop));
		    	filterStr.append(String.format("address%d", Entry.address));
		    	filterStr.append(String.format("zone%d", Entry.zone));
		    	filterStr.append(String.format("panel%d", Entry.panel));
		    	filterStr.append(String.format("domain%d", Entry.domain));
		    	// The asset tag reuses the address number, giving for example "asset15".
		    	if (Entry.asset) filterStr.append(String.format("asset%d", Entry.address));
		    	 
		    	filterStr.append(Entry.user_created ? "user_created" : "imported");
                if (TestedBy != null) filterStr.append(TestedBy.toLowerCase());
                if (ImageUri != null) filterStr.append("has_image");
                 
                // add results
                if (Event != null) filterStr.append(Event.event_grp.toLowerCase() + Event.event_desc.toLowerCase());
                
		    	// build based on object types
		    	switch (DeviceType)
		    	{
		    		case 0: filterStr.append("mcp"); break;
		    		case 1:
		    		case 2:
		    		case 3:
		    		case 4:
		    		case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 19:
		    			filterStr.append("detectors"); break;
		    		case 12:
                    case 15:
                    	filterStr.append("outputs"); break;
                    case 13:
                    case 14:
		    			filterStr.append("inputs"); break;
		    		case 16:
		    			filterStr.append("other"); break;
		    	}
	    		FilterString = filterStr.toString();
	    	}
	    	// A braced keyword returns at once, so any tokens after it are not checked:
	    	// {"loop1","{failed}"} needs loop1 and a fail, while {"{failed}","loop1"} ignores
	    	// loop1.
	    	for (String filter : tokens)
	    	{
	    		if (filter.equals("{tested}")) return Tested != null;
	    		else if (filter.equals("{untested}")) return Tested == null;
	    		else if (filter.equals("{passed}")) return Tested != null ? hasPassed() : false;
	    		else if (filter.equals("{advisory}")) return Tested != null ? Tested.equals("A") : false;
	    		else if (filter.equals("{passed_only}")) return Tested != null ? Tested.equals("P") : false;
	    		else if (filter.equals("{failed}")) return Tested != null ? Tested.equals("F") : false;
	    		else if (filter.equals("{nobarcode}")) return Code == null;
	    		else if (!FilterString.contains(filter)) return false;
	    	}
    	}
    	else return false;
		// An empty token array accepts every entry that passed the exclusion check.
		return true;
    }
    
    public String getAssetTypeForTasks(Site aSite) throws Exception
    {
    	// Only firmware 257 builds a suffixed asset type; any other firmware gets lcs_type
    	// unchanged.
    	if (aSite.Protocol.firmware_number == 257)
    	{
    		if (Entry.lcs_type.equals("Other"))
    			return Entry.type;
    		else
    		{
	    		// The site's asset types are keyed by Entry.type, not by lcs_type.
	    		SiteTocAssetType aAsset = aSite.AssetTypes.get(Entry.type);
	    		if (aAsset == null)
	    			throw new Exception("Asset type \"" + Entry.type + "\" not found!");
	    		else
	    		{
		    	    // check if going to extended period
	    			String NextPeriodSuffix = "_std"; 
	    			if (TocColumnValues != null)
	    			{
	    				String aManufacturedDateStr = TocColumnValues.get("manufactured_date");
	    				if (aManufacturedDateStr != null && !aManufacturedDateStr.isEmpty())
	    				{
    						// The date must be in dd/MM/yyyy form; Joda throws on any other text,
    						// and that exception leaves this method.
    						DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy"); 
    						DateTime DevManufacturedDate = formatter.parseDateTime(aManufacturedDateStr);
    						Period Diff = new Period (DevManufacturedDate, DateTime.now());
    						// getYears gives the whole-year part of the period: with
    						// service_period 10, a device made 11 years 2 months ago gives
    						// "OpticalSmoke_ext", while one made exactly 10 years ago stays
    						// "_std".
    						if (Diff.getYears() > aAsset.service_period) NextPeriodSuffix = "_ext";
	    				}
	    			}
	    			return Entry.lcs_type + NextPeriodSuffix;
	    		}
    		}
    	}
    	else return Entry.lcs_type;
    }
    
    @Override
    public boolean onRemoved() {
        return true;
    }
    
    public boolean hasPassed()
    {
    	return Tested != null ? Tested.equals("P") || Tested.equals("A") : false;
    }
    public boolean hasFailed()
    {
    	return Tested != null ? Tested.equals("F") : false;
    }
    public boolean hasAdvisory()
    {
    	return Tested != null ? Tested.equals("A") : false;
    }
    public boolean isUnableToTest()
    {
    	return Tested != null ? Tested.equals("U") : false;
    }
    public boolean isTested()
    {
    	return Tested != null;
    }
    public boolean isAsset()
    {
    	return Entry.asset;
    }
    
    public boolean isDetector()
    {
    	switch (DeviceType)
    	{
	    	case 1:
	    	case 2:
	    	case 3:
	    	case 4:
	    	case 5:
	    	case 6:
	    	case 7:
	    	case 8:
	    	case 9:
	    	case 19:
	    		return true;
    	}
    	return false;
    }
    
    public boolean isProtocolTestable(Site aSite)
    {
    	if (aSite.Protocol.isConventional()) return false;
    	
    	switch (DeviceType)
    	{
	    	case 0:
	    	case 1:
	    	case 2:
	    	case 3:
	    	case 4:
	    	case 5:
	    	case 6:
	    	case 7:
	    	case 8:
	    	case 9:
	    	case 19:
	    		return true;
    	}
    	return false;
    }
    
    public boolean isTaskForDevice(ServiceTask aTask, Site aSite) throws Exception
    {
    	// Computed before the type check, so a missing asset type throws even for a task that
    	// would be rejected.
    	String AssetTypeNew = getAssetTypeForTasks(aSite);
    	    	
    	if (aTask.type == 5) return false;
    	// For firmware 257 also check for external or extended
        else if (aSite.Protocol.firmware_number == 257 && !Entry.lcs_type.equals("Other"))
        	return aTask.asset_type.isEmpty() || aTask.asset_type.equals("ext") || aTask.asset_type.equals(AssetTypeNew);
        else
        {
        	if (aSite.Protocol.firmware_number == 256)
        		return aTask.asset_type.isEmpty() || aTask.asset_type.equals("el") || aTask.asset_type.equals(AssetTypeNew);	
        	else return aTask.asset_type.isEmpty() || aTask.asset_type.equals(AssetTypeNew);
        }
    }
    
    public boolean handleEvent(EventMessage aEvent, Site aSite)
    {
    	ServiceNimbus aNimbus = ServiceNimbus.mNimbusService;
    	// Only the exact group "FAULT" counts as a failure; every other group is handled as a
    	// possible pass.
    	boolean bFault = aEvent.event_grp.equals("FAULT");
        if (bFault)
        {
        	if (aNimbus.mDisableAutoFail) return false; // ignore auto faults
        	// A fault within the hold-off of any existing result is dropped: with a hold-off of 5,
        	// a manual pass made 2 minutes ago survives the fault.
        	if (Tested != null && Minutes.minutesBetween(new DateTime(TestedDate), DateTime.now()).getMinutes() <= aNimbus.mHoldOffTimerMins) return false;
            Event = aEvent;
            setTested(aSite, "F", aEvent.event_desc);
        }
        else
        {
        	// Event and PassedThisService are set even when canAutoPass then refuses the pass.
        	PassedThisService = true;
            Event = aEvent;
            if (!canAutoPass(aNimbus)) return false;
            setTested(aSite, "P", "Auto Passed");
        }
        // Must follow setTested, which resets AutoTested to false.
        AutoTested = true;
        return true;
    }
    
    public void setTested(Site aSite, String aRes, String aComments)
    {
    	ServiceNimbus aNimbus = ServiceNimbus.mNimbusService;
 
        // set test data
        TestedDate = new Date();
        Comments = aComments;
        // Requires a signed-in engineer, because its name is read without a null check.
        TestedBy = aNimbus.SignedInEngineer.name;
        AutoTested = false;
        Version++;
        
        // clear the site's pending events
        if (aSite.Events != null) aSite.Events.clear();
        aSite.EventsChanged = true;
        
        // save location
        Location currentLocation = aNimbus.mGPSService.getLocation();
        if (currentLocation != null)
        {
        	Lat = currentLocation.getLatitude();
        	Long = currentLocation.getLongitude();
        	Altitude = currentLocation.getAltitude();
        	Accuracy = currentLocation.getAccuracy();
        	gotLocation = true;
        }
        
        Tested = aRes;
        TestedThisService = true;
        
        aNimbus.onChanged();
        aNimbus.WakeupService();
    }
    
    public void setBarCode(Site aSite, String aBarCode, String aBarCodeType) throws Exception
    {
    	// A null code skips both checks and clears the barcode.
    	if (aBarCode != null)
    	{
    		if (ProductCode != null && ProductCode.equals(aBarCode))
    			throw new Exception("This code is used by the product code, please scan another code!");
    		
    		TocEntry ExistingEntry = aSite.getDeviceByBarcode(aBarCode, this, false);
    		if (ExistingEntry != null)
    			throw new Exception("This code is already used by another asset, please scan another code!");
    	}
    	    		
    	Code = aBarCode;
    	CodeType = aBarCodeType;
    	Version++;
    	// The cached filter text includes Code, so it must be rebuilt.
    	FilterString = null;
    	ServiceNimbus.mNimbusService.onChanged();
    	ServiceNimbus.mNimbusService.WakeupService();    	
    }
    
    public void setProductBarCode(Site aSite, String aBarCode, String aBarCodeType) throws Exception
    {
    	if (aBarCode != null)
    	{
    		if (Code != null && Code.equals(aBarCode))
    			throw new Exception("This code is used by the device code, pleas scan another code!");
    		
    		TocEntry ExistingEntry = aSite.getDeviceByBarcode(aBarCode, this, false);
    		if (ExistingEntry != null)
    			throw new Exception("This code is already used by another asset, please scan another code!");
    	}
    	    		
    	ProductCode = aBarCode;
    	ProductCodeType = aBarCodeType;
    	Version++;
    	FilterString = null;
    	ServiceNimbus.mNimbusService.onChanged();
    	ServiceNimbus.mNimbusService.WakeupService();    	
    }
    
    public void setImageUri(Site aSite, String aUri)
    {
    	ImageUri = aUri;
    	if (UploadImageUri == null) UploadImageUri = new ArrayList<String>();
    	// The first URI is kept and the second is replaced: a list holding [a, b] becomes [a, c]
    	// after adding c.
    	if (UploadImageUri.size() > 1) UploadImageUri.remove(UploadImageUri.size() - 1);
    	UploadImageUri.add(aUri);
    	
    	Version++;
        ServiceNimbus.mNimbusService.onChanged();
        ServiceNimbus.mNimbusService.WakeupService();    	
    }
    
    public void setColumnValue(String aType, String aNewValue)
    {
    	// Assumes TocColumnValues was filled by the record constructor or by update.
    	TocColumnValues.put(aType, aNewValue);
    	Version++;
		ServiceNimbus.mNimbusService.onChanged();
    	ServiceNimbus.mNimbusService.WakeupService();    	
    }
    
    public void setdBLevel(Site aSite, float fNewValue)
    {
    	DBLevel = fNewValue;
    	Version++;
		ServiceNimbus.mNimbusService.onChanged();
    	ServiceNimbus.mNimbusService.WakeupService();    	
    }
    
    public void setTaskResult(Site aSite, ServiceTask aTask, String aResult, String aComments, double aSubResult)
    {
        ServiceNimbusCore aNimbus = ServiceNimbus.mNimbusService;
    	    	
    	// set test data
    	if (TaskResults == null) TaskResults = new LinkedHashMap<Integer, ServiceTaskResult>(); // keeps insertion order
    	// There is one result per task id; a repeat call overwrites the fields of the existing
    	// result and keeps its original position in the map.
    	ServiceTaskResult aTaskResult = TaskResults.get(aTask.id);
    	if (aTaskResult == null)
    	{
    		aTaskResult = new ServiceTaskResult();
    		TaskResults.put(aTask.id, aTaskResult);
    	}
    	
    	// Stored in server time, mirroring the local-time adjustment made when the record is
    	// loaded.
    	aTaskResult.created_at = ServiceNimbusCore.getJSONStringFromDate(aNimbus.AdjustToServerTime(new Date()));
    	aTaskResult.comments = aComments;
    	aTaskResult.result = aResult;
    	aTaskResult.weight = aSubResult;
        
    	Version++;
        aNimbus.onChanged();
        aNimbus.WakeupService();    	
    }
    
    @Override
    public void update(CollectionItem aUpdateItem)
    {
    	// Only the record-derived fields are refreshed; the local result fields, Version,
    	// TaskResults, images and ID are kept.
    	TocEntry UpdateEntry = (TocEntry)aUpdateItem;
    	Entry = UpdateEntry.Entry;
    	DeviceType = UpdateEntry.DeviceType;
    	
    	Code = Entry.barcode;
    	CodeType = Entry.barcode_type;
    	ProductCode = Entry.product_barcode;
    	Integer DeviceLookupType = (Integer)ms_LCS_Type_Lookup.get(Entry.lcs_type);
    	DeviceType = DeviceLookupType == null ? 16 : DeviceLookupType; 
    	
    	TocColumnValues = Entry.column_values;
    	if (TocColumnValues == null) TocColumnValues = new HashMap<String, String>();    	
    	FilterString = null;
    }
    
    @Override
    public Integer getID()
    {
    	return ID;
    }
    
    @Override
    public String toString()
    {
    	// For example, domain 1, panel 2, loop 3, address 45 and sub-address 0 give "d1, p2, l3,
    	// a45.0".
    	return String.format("d%d, p%d, l%d, a%d.%d", Entry.domain, Entry.panel, Entry.loop, Entry.address, Entry.sub_address);
    }
    
}
