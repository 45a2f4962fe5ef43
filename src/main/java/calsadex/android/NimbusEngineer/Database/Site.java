/*
 * Holds one site's details, its scheduled visits and, while a service runs, its table of devices
 * (Toc) keyed by device id. A Site is built from SiteEngineerDetails and later refreshed through
 * update(). updateToc loads the device table, updateTocEntry patches it and EndService clears it,
 * so a non-null Toc is what marks a service as started. Device events are routed to matching
 * entries or queued in Events. uploadTests sends changed devices in address order and then runs
 * any end of service queued by SetDelayedEndService. The counting methods fill the Testing_ fields
 * and SiteSummary groups.
 */
package calsadex.android.NimbusEngineer.Database;

import android.os.Handler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calsadex.android.NimbusCore.NimbusData.ClientDetails;
import calsadex.android.NimbusCore.NimbusData.EventMessage;
import calsadex.android.NimbusCore.NimbusData.FeedbackResponse;
import calsadex.android.NimbusCore.NimbusData.Protocol;
import calsadex.android.NimbusCore.NimbusData.ServiceTask;
import calsadex.android.NimbusCore.NimbusData.ServiceTaskResult;
import calsadex.android.NimbusCore.NimbusData.ServiceVisit;
import calsadex.android.NimbusCore.NimbusData.SiteEngineerDetails;
import calsadex.android.NimbusCore.NimbusData.SiteToc;
import calsadex.android.NimbusCore.NimbusData.SiteTocAssetType;
import calsadex.android.NimbusCore.NimbusData.SiteTocEntry;
import calsadex.android.NimbusCore.NimbusData.UserDetails;
import calsadex.android.NimbusCore.NimbusData.Users;
import calsadex.android.NimbusCore.ServiceDebugLog;
import calsadex.android.NimbusEngineer.ServiceNimbus;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class Site extends CollectionItem implements Serializable {

	private static final long serialVersionUID = -3407317344895114256L;

	public Integer Id;
	
	public Protocol Protocol;
	
	public String Name;
	
	public String Reference;
	
	public UserDetails Engineer;
	
	public ClientDetails Client;
	
	public String Notes;
	
	/**
	 * Null until updateToc runs and again after EndService. getDeviceTypes, getZoneDesc,
	 * getDeviceByBarcode, findDevicesForEvent and getNextAssetNumber iterate it without a null
	 * check, so call them only while a service is started.
	 */
	public Collection Toc = null;

	/**
	 * Ordered list that getFilteredToc steps through for previous/next navigation; while it is
	 * null, that method returns null.
	 */
	public TocEntry[] FilteredToc = null;
	
	public Map<String,SiteTocAssetType> AssetTypes = null;

	public ServiceTask[] Tasks = null;
	
	/** ServiceTaskResult array for this site */
	public ServiceTaskResult[] TaskResults = null;
	
	/** Device feedback responses */
	public FeedbackResponse[] DeviceComments;
	
	// custom TOC columns
	public Map<String,String> TocColumns;
	
	// EventMessage array
	public ArrayList<EventMessage> Events;
	
	public boolean EventsChanged = false;
	
	public boolean AutoPassDevices = false;
	
	/**
	 * Last_Service_Id always takes the newest id received in update(), while Service_Id may be
	 * held back during a running service.
	 */
	public String Service_Id, Last_Service_Id, Service_Start;
	
	public boolean Has_Device;
	
	public int TotalUploads = 0;
	
	public boolean Service_Ended;
	
	/**
	 * Bit mask of permissions, tested with checkPermission.
	 */
	public int Permissions = 0x0;
	
	/** This is calculated and cached from the Visits field, see getNextVisit */
	public boolean bCachedNextVisit = false;
	/**
	 * Meaningful only while bCachedNextVisit is true; update() clears both so the next call
	 * recomputes.
	 */
	public DateTime NextVisit = null;

	public ArrayList<ScheduledVisit> Visits;
	
	public ScheduledVisit ActiveVisit = null;
	
	// SiteTestingReport values
	public int Testing_NumAssets, Testing_Passed, Testing_Failed, Testing_UnableToTest, 
		Testing_Advisory, Testing_ThisService, Testing_Tested;

	/*
	 * Delayed end of service variables
	 */
	transient boolean delayedEndService = false;
	transient String delayedEndService_Comments;
	transient boolean delayedEndService_SendReport;
	transient Map delayedEndService_TaskResults;
	/**
	 * These fields are transient, so a deserialized Site has no pending end of service and no
	 * handler.
	 */
	transient Handler delayedEndService_Handler;
	transient int delayedEndService_HandlerID;		
	
	/**
	 * @return
	 * Distinct device types in the TOC
	 */
	public ArrayList getDeviceTypes() {
		// Keeps types in first-seen order and skips nulls; the contains check makes this quadratic
		// in the number of distinct types.
		ArrayList res = new ArrayList();
		for (Map.Entry<Integer, CollectionItem> ent : Toc.entrySet()) {
			TocEntry toc = (TocEntry) ent.getValue();
			if ( ! res.contains(toc.Entry.type) && toc.Entry.type != null )
				res.add(toc.Entry.type);
		}
		return res;
	}
	
	public ArrayList<ScheduledVisit> getVisitsFor(UserDetails user) {
		ArrayList<ScheduledVisit> list = new ArrayList<ScheduledVisit>();
		for(ScheduledVisit v : Visits) {
			// && binds tighter than ||, so a visit with no engineer is returned for every user,
			// and user.id is read only when the visit has an engineer.
			if(v.Engineer != null && v.Engineer.id == user.id || v.Engineer == null)
				list.add(v);
		}
		return list;
	}

	public Site() {
		
	}
	
	public Site(SiteEngineerDetails data) {
		Id = data.id;
		Protocol = data.protocol;
		Name = data.name;
		Reference = data.reference;
		Engineer = data.engineer;
		Client = data.client;
		Notes = data.notes;
		
		// Both ids start equal; update() later lets them diverge.
		Last_Service_Id = Service_Id = data.service_id;
		Service_Start = data.service_start;
		Has_Device = data.hasDevice;
		Visits = new ArrayList<ScheduledVisit>();
		
		for(ServiceVisit v : data.visits) {
			Visits.add(new ScheduledVisit(v));
		}
	}
	
	public boolean filter(String[] filter) {
		// Fields are joined without separators, so a term can match across a boundary (name "ab",
		// reference "cd" matches "bc"). Terms are not lowercased here, so callers must pass
		// lowercase; every term must be present, and an empty array matches.
		String str = (
				Name.toLowerCase() +
				Reference.toLowerCase() + 
				Client.name.toLowerCase() + 
				Protocol.name.toLowerCase()
				);
		for(String s : filter) {
			if(str.contains(s) == false) return false;
		}
		return true;
	}
	
	public boolean getServiceStarted() {
		return (Toc != null);
	}
	
	/**
	 * The site's end-of-service tasks (type 5, which are not device tasks), in a new list that
	 * the caller may add to.
	 */
	public ArrayList<ServiceTask> getEndServiceTasks() {
		ArrayList<ServiceTask> list = new ArrayList<ServiceTask>();
		if(Tasks != null) {
			for(ServiceTask task : Tasks) {
				if(task.type == 5)
					list.add(task);
			}
		}
		return list;
	}
	
	/**
	 * The site's tasks that apply to the given device, in the site's order.
	 */
	public ArrayList<ServiceTask> getTasksForDevice(TocEntry device) throws Exception {
		ArrayList<ServiceTask> list = new ArrayList<ServiceTask>();
		if(Tasks != null) {
			for(ServiceTask task : Tasks) {
				// Whether a task applies is decided entirely by TocEntry.isTaskForDevice.
				if(device.isTaskForDevice(task, this))
					list.add(task);
			}
		}
		return list;
	}
	
	public boolean checkPermission(int n) {
		// True if any bit of n is set, e.g. Permissions 0x6 with n 0x3 gives true.
		return ((Permissions & n) != 0);
	}
	
	public DateTime getNextVisit(ServiceNimbus ns) {
		// The cached value, even null, is returned until update() resets it; it is not tied to ns,
		// so a different signed-in engineer still gets the earlier result.
		if(bCachedNextVisit) return NextVisit;

		NextVisit = null;

		if(Visits != null) {

			// Comparing with the start of today lets a visit scheduled earlier today still count.
			DateTime today = DateTime.now().withTimeAtStartOfDay();

			// Takes the first qualifying visit in list order, not the earliest date, so the order
			// of Visits decides the result.
			for(ScheduledVisit v : Visits) {

				// visit for user?
				if(v.Engineer == null || v.Engineer.id == ns.SignedInEngineer.id) {

					if(v.Scheduled != null) {
						if (v.Scheduled.isEqual(today) || v.Scheduled.isAfter(today)) {

							NextVisit = v.Scheduled;
							break;

						}
					}

					// A visit that has already begun but ends today or later also counts;
					// NextVisit is still its Scheduled time, which may be null.
					if(v.Ends != null) {
						if(v.Ends.isEqual(today) || v.Ends.isAfter(today)) {

							NextVisit = v.Scheduled;
							break;

						}
					}

				}
			}

		}

		bCachedNextVisit = true;

		return NextVisit;
	}
	
	public String getVisitDueIn(ServiceNimbus ns) {
		DateTime next = getNextVisit(ns);
		if(next == null) return "";
		
		// calc date to
		Period p = new Period(DateTime.now(), next, PeriodType.standard().withYearsRemoved().withMonthsRemoved());

		    if (p.getWeeks() > 0) {
		        // Weeks are folded into days and leftover hours dropped: 1 week 3 days 5 hours
		        // gives "Due in 10 days".
		        return "Due in " + ((p.getDays() + (p.getWeeks() * 7)) + " days");
		    } else if (p.getDays() > 0) {
	            // Part days round up: 2 days 4 hours gives "Due in 3 days"; likewise 3 hours 20
	            // minutes gives "Due in 4 hours".
	            return "Due in " + ((p.getHours() > 0 ? p.getDays() + 1 : p.getDays()) + " days");
		    } else if (p.getHours() > 0) {
	            return "Due in " + ((p.getMinutes() > 0 ? p.getHours() + 1 : p.getHours()) + " hours");
		    } else if (p.getMinutes() > 0) {
		            return "Due in " + ( p.getMinutes() + " minutes");
		    } else {
		            return "Due now";
		    }		
	}
	
	public String getZoneDesc(int zone) {
		// Returns the description of the first entry found in that zone, in the collection's
		// iteration order, or "" if none.
		for (Map.Entry<Integer, CollectionItem> ent : Toc.entrySet()) {
			TocEntry d = (TocEntry) ent.getValue();
			if(d.Entry.zone == zone)
				return d.Entry.zone_desc;
		}
		return "";
	}
	
	public int pendingUploads() {
		int count = 0;
		if(Toc != null) {
			for (Map.Entry ent : Toc.entrySet()) {
				TocEntry e = (TocEntry)ent.getValue();
				// Counts only changed entries that also have a test result, unlike
				// haveTestsToUpload, which accepts any change.
				if(e.UploadedVersion < e.Version && e.Tested != null)
					count++;
			}
		}
		return count;
	}
	
	public TocEntry getDeviceByBarcode(String barcode, TocEntry ignore, boolean only_code) {
		for (Map.Entry<Integer, CollectionItem> ent : Toc.entrySet()) {
			TocEntry e = (TocEntry)ent.getValue();
			// Entries are checked in map order, so a ProductCode match on an earlier entry wins
			// over a Code match on a later one. The ignore entry is never returned, and only_code
			// restricts matching to Code.
			if (e.Code != null && e.Code.equals(barcode) && e != ignore )
				return e;
			if (e.ProductCode != null && e.ProductCode.equals(barcode) && !only_code && e != ignore)
				return e;
		}
		return null;
	}
	
	/**
	 * Returns the sign only, so no subtraction is done that could overflow.
	 */
	private int CompareInt(int i1, int i2) {
		if(i1>i2) return 1;
		if(i1<i2) return -1;
		return 0;
	}
	
	/**
	 * Orders entries ascending by domain, then panel, loop, address and sub_address; entries equal
	 * on all five compare as 0.
	 */
	class ComparatorTOCOrder implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			// The raw Comparator method casts and delegates to the typed overload below.
			return compare((TocEntry)arg0, (TocEntry)arg1);
		}

		public int compare(TocEntry arg0, TocEntry arg1) {
			if(arg0.Entry.domain != arg1.Entry.domain)
				return CompareInt(arg0.Entry.domain, arg1.Entry.domain);
			if(arg0.Entry.panel != arg1.Entry.panel)
				return CompareInt(arg0.Entry.panel, arg1.Entry.panel);
			if(arg0.Entry.loop != arg1.Entry.loop)		
				return CompareInt(arg0.Entry.loop, arg1.Entry.loop);
			if(arg0.Entry.address != arg1.Entry.address)		
				return CompareInt(arg0.Entry.address, arg1.Entry.address);
			if(arg0.Entry.sub_address != arg1.Entry.sub_address)		
				return CompareInt(arg0.Entry.sub_address, arg1.Entry.sub_address);
			return 0;
		}
	}
	
	public boolean haveTestsToUpload() {
		if (Toc == null) return false;
		for (Map.Entry ent : Toc.entrySet()) {
			TocEntry e = (TocEntry)ent.getValue();
			// True as soon as any entry has a version newer than its uploaded one, tested or not.
			if(e.UploadedVersion < e.Version)
				return true;
		}
		return false;
	}

	public HashMap generateSiteSummary() {
		HashMap summaries = new HashMap();
		// Total is seeded first so it is present even with no devices; other groups appear only
		// when a device falls into them.
		summaries.put("Total", new SiteSummary("Total"));
		int count = 0;
		int tested = 0;
		if(Toc != null) {
			for (Map.Entry<Integer, CollectionItem> ent : Toc.entrySet()) {
				TocEntry e = (TocEntry)ent.getValue();
				// count devices in this service, plus any tested this service
				if((e.Entry.excluded || e.Entry.not_this_service || e.Entry.replaced_by_id != 0)
						&& e.TestedThisService == false)
					continue;
				String group;
				// Maps device type codes to groups; for example 19 counts as a detector, and 16 to
				// 18 fall into Other.
				switch(e.DeviceType) {
				case 0:
					group = "Callpoints";
					break;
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
					group = "Detectors";
					break;
				case 10:
				case 11:
					group = "Sounders";
					break;
				case 12:
				case 13:
				case 14:
				case 15:
					group = "IO";
					break;
				default:
					group = "Other";
					break;
				}
				if(!summaries.containsKey(group))
					summaries.put(group, new SiteSummary(group));
				SiteSummary summary = (SiteSummary)summaries.get(group);
				summary.Count++;
				count++;
				// Unable-to-test results are not counted as tested.
				if(e.Tested != null && !e.isUnableToTest()) {
					summary.Tested++;
					tested++;
				}
			}
		}
		// Of the Testing_ fields, only Testing_NumAssets is updated here.
		Testing_NumAssets = count;
		SiteSummary total = (SiteSummary)summaries.get("Total");
		total.Count = count;
		total.Tested = tested;
		return summaries;
	}

	public void generateTestingReport() {
		// Resets every counter so a null Toc leaves a zeroed report.
		Testing_NumAssets = Testing_Passed = Testing_Failed = Testing_UnableToTest = Testing_Advisory = 
				Testing_ThisService = Testing_Tested = 0;
		if(Toc == null) return;
		for (Map.Entry<Integer, CollectionItem> ent : Toc.entrySet()) {
			TocEntry e = (TocEntry)ent.getValue();
			if((e.Entry.excluded || e.Entry.not_this_service || e.Entry.replaced_by_id != 0)
					&& e.TestedThisService == false)
				continue;
			Testing_NumAssets++;
			// The outcome counters are exclusive and checked in this order, so a failed device is
			// never also counted as passed; a device with none of these outcomes adds to none of
			// them.
			if(e.hasFailed())
				Testing_Failed++;
			else if(e.hasPassed())
				Testing_Passed++;
			else if(e.isUnableToTest())
				Testing_UnableToTest++;
			else if(e.hasAdvisory())
				Testing_Advisory++;
			// Counted independently of the outcome above.
			if(e.TestedThisService)
				Testing_ThisService++;
			if(e.isTested())
				Testing_Tested++;
		}	
	}
	
	/**
	 * Uploads changed device tests and runs any delayed end of service.
	 * @return true if device changes were uploaded
	 */
	public boolean uploadTests(ServiceNimbus ns) {
		
		// Auto-pass happens only as part of a queued end of service; SetNoneTestedDevicesAsPassed
		// also checks AutoPassDevices itself.
		if(delayedEndService && AutoPassDevices) {
			SetNoneTestedDevicesAsPassed();
		}
		boolean ok = haveTestsToUpload();
		if(ok) {
			ServiceDebugLog.i("NimbusService", "uploadTests...");

			ArrayList<TocEntry> devices = new ArrayList<TocEntry>();
			
			// Changed entries are collected from a sorted snapshot taken under the Toc lock, so
			// they go to devicesTested in address order.
			synchronized(Toc) {
				int size = Toc.size();
				TocEntry[] tl = new TocEntry[size];
				Toc.values().toArray(tl);
				Arrays.sort(tl,new ComparatorTOCOrder());
				
				for(int i=0; i<size; i++) {
					TocEntry e = tl[i];
					if ( e.UploadedVersion < e.Version )
						devices.add(e);
				}
			}
			
			if(devices.size() > 0) {
				ServiceDebugLog.i("NimbusService", devices.size() + " device changes to upload");
				ok = ns.devicesTested(this, devices);
			} else {
				// Reports false when every change was uploaded between the check and the snapshot.
				ok = false;
			}
			ServiceDebugLog.i("NimbusService", "uploadTests...done");
		}
		// if we are delaying ending a service then do it after all tests are uploaded
		if(delayedEndService) {
			// The queued end of service runs whether or not the upload succeeded or anything was
			// pending; clearing the flag afterwards makes it run only once.
			ns.serviceEnd(this, delayedEndService_Comments, delayedEndService_SendReport, delayedEndService_TaskResults, delayedEndService_Handler, delayedEndService_HandlerID, true);
			delayedEndService = false;
		}
		return ok;
	}
	
	public List getCommentsForDevice(TocEntry entry, String group) {
		ArrayList res = new ArrayList();
		// The ADVISORY group always begins with a fixed "no advisories" choice ahead of the
		// configured comments.
		if ("ADVISORY".equals(group)) res.add("Passed, no advisories");
		for (int i=0; i<DeviceComments.length; i++) 
			if(DeviceComments[i].group.equals(group))
				res.add(DeviceComments[i].desc);
		return res;
	}
	
	public void updateToc(
			SiteToc toc,
			Users user,
			Map assetTypes,
			ServiceTask[] tasks,
			ServiceTaskResult[] results,
			int permissions,
			FeedbackResponse[] comments) {
		
		HashMap users = new HashMap();
		// Index users by id so each entry can be linked to its user; an unknown user_id links
		// null.
		for(UserDetails u : user.data)
			users.put(u.id, u);
		
		// A new Collection replaces the old one, so devices missing from the new table are
		// dropped.
		Toc = new Collection();
		TocColumns = toc.custom_columns;
		AssetTypes = assetTypes;
		Tasks = tasks;
		TaskResults = results;
		Permissions = permissions;
		DeviceComments = comments;
		
		// Auto-pass is reset on every load.
		AutoPassDevices = false;
		
		// add devices
		for(SiteTocEntry e : toc.data) {
			UserDetails u = (UserDetails)users.get(e.user_id);
			TocEntry se = new TocEntry(e,u);
			Toc.addOrUpdate(se);
		}
	}
	
	public void updateTocEntry(SiteTocEntry e) {
		if(e.removed == true) {
			Toc.remove(e.id);
		} else {
			// Single-entry updates carry no user details.
			TocEntry te = new TocEntry(e,null);
			Toc.addOrUpdate(te);
		}
	}
	
	public void EndService() {
		// Clearing Toc makes getServiceStarted false.
		Toc = null;
	}

	public boolean SetNoneTestedDevicesAsPassed() {
		
		if(AutoPassDevices == false) return false;
		
		ServiceDebugLog.i("NimbusService", "SetNoneTestedDevicesAsPassed..");
		
		int none_tested = 0;
		if(Toc != null) {
			synchronized(Toc) {
				for (Map.Entry<Integer, CollectionItem> ent : Toc.entrySet()) {
					TocEntry ce = (TocEntry)ent.getValue();
					// Skips only not-this-service entries and those already tested this service;
					// each other entry is marked passed with an "Auto passed" note.
					if(ce.Entry.not_this_service == false && ce.TestedThisService == false) {
						ce.setTested(this, "P", "Auto passed");
						none_tested++;
					}
				}
			}
		}
		
		ServiceDebugLog.i("NimbusService", "SetNoneTestedDevicesAsPassed..done");
		ServiceDebugLog.i("NimbusService", "Auto passed " + none_tested + " devices");
		
		return (none_tested > 0);
	}

	/**
	 * Only one end can be queued; a later call overwrites the earlier values.
	 */
	public void SetDelayedEndService(String comments, boolean SendReport, Map TaskResults, Handler h, int messageID) {
		delayedEndService_Comments = comments;
		delayedEndService_SendReport = SendReport;
		delayedEndService_TaskResults = TaskResults;
		delayedEndService_Handler = h;
		delayedEndService_HandlerID = messageID;
		delayedEndService = true;
	}
	
	public void CallEndVisitHandler(int status, String result) {
		if(delayedEndService_Handler != null)
			delayedEndService_Handler.obtainMessage(delayedEndService_HandlerID, status, -1, result).sendToTarget();
	}
	
	@Override
	public void update(CollectionItem item) {
		// Copies identity and visit data only; Toc, Tasks and other service data are left as they
		// are, so a running service is kept.
		Site r = (Site)item;
		this.Id = r.Id;
		this.Protocol = r.Protocol;
		this.Name = r.Name;
		this.Reference = r.Reference;
		this.Engineer = r.Engineer;
		this.Client = r.Client;
		this.Notes = r.Notes;
		this.Visits = r.Visits;
		this.Has_Device = r.Has_Device;
		// touch NextVisit
		this.NextVisit = null;
		this.bCachedNextVisit = false;
		
		this.Last_Service_Id = r.Service_Id;
		
		// while a service is started, only take the new service id if it is in the same group
		if(
			Toc == null || 
			(Service_Id != null && r.Service_Id != null &&
			Service_Id.substring(0, 1).equals(r.Service_Id.substring(0, 1))))
		{
			this.Service_Id = r.Service_Id;
			this.Service_Start = r.Service_Start;
		}
	}
	
	@Override
	public Integer getID() {
		return Id;
	}
	
	@Override
	public String toString() {
		return Name;
	}
	
	@Override
	public boolean onRemoved() {
		// Marks the service ended and notifies the service, returning true only when no service is
		// in progress.
		Service_Ended = true;
		ServiceNimbus.mNimbusService.onChanged();
		return (getServiceStarted() == false);
	}
	
	public TocEntry getDevice(int device_id) {
		if(Toc != null && Toc.containsKey(device_id))
			return (TocEntry) Toc.get(device_id);
		return null;
	}
	
	private List findDevicesForEvent(EventMessage msg, boolean subaddress) {
		ArrayList res = new ArrayList();
		for (Map.Entry<Integer, CollectionItem> ent : Toc.entrySet()) {
			TocEntry toc = (TocEntry)ent.getValue();
			// TocEntry.compare decides the match; the flag selects matching by sub-address.
			if( toc.compare(msg, subaddress) )
				res.add(toc);
		}
		return res;
	}
	
	private void handleSubAddressesForEvent(TocEntry t, EventMessage msg) {
		// For detectors, other entries matched by sub-address with the same lcs_type receive the
		// event as well.
		if(t.isDetector()) {
			List l = findDevicesForEvent(msg, true);
			for(int i=0; i<l.size(); i++) {
				TocEntry t2 = (TocEntry)l.get(i);
				if(t2!=t && t2.Entry.lcs_type.equals(t.Entry.lcs_type))
					t2.handleEvent(msg, this);
			}
		}
	}
	
	/**
	 * Returns -1 when no service is started or no device matches (the event is then queued in
	 * Events), 0 when the first match does not handle it, and otherwise that device's id.
	 */
	public int handleEvent(EventMessage msg) {
		if (Toc == null)
			return -1;
		List l = findDevicesForEvent(msg, false);
		if( l.size() > 0 ) {
			TocEntry t = (TocEntry)l.get(0);
			if( t.handleEvent(msg, this) == true ) {
				handleSubAddressesForEvent(t, msg);
				// Invalidate the collection and flag the change so observers refresh.
				Toc.invalidate();
				EventsChanged = true;
				return t.getID();
			} else
				return 0;
		} else {
			if(Events==null) Events = new ArrayList<EventMessage>();
			Events.add(msg);
			EventsChanged = true;
			return -1;
		}
	}
	
	/**
	 * Finds item by id in FilteredToc and returns the entry delta places away (1 for next, -1 for
	 * previous); returns null if it is not found or the step goes past either end.
	 */
	public TocEntry getFilteredToc(TocEntry item, int delta) {
		if(FilteredToc == null)
			return null;
		int iLoc = -1;
		int i = 0;
		for(TocEntry e : FilteredToc) {
			if(e.getID().equals(item.getID())) {
				iLoc = i;
				break;
			}
			i++;
		}
		if(iLoc != -1) {
			iLoc += delta;
			if(iLoc >= 0 && iLoc < FilteredToc.length)
				return FilteredToc[iLoc];
		}
		return null;
	}
	
	// next asset number: one past the highest address in use
	public int getNextAssetNumber() {
		
		// Asset protocols use a flat address, so the highest address across every loop plus one is
		// used: addresses 3, 7 and 5 give 8, and an empty table gives 1.
		if(Protocol.isAssetManagement()) {
			
			int maxId = 0;
			
			// asset protocols use a flat address, so we can look for the highest address currently in use
			for (Map.Entry<Integer, CollectionItem> ent : Toc.entrySet()) {
				TocEntry t = (TocEntry)ent.getValue();
				if(t.Entry.address > maxId)
					maxId = t.Entry.address;
			}
			
			maxId += 1;
			
			return maxId;
			
		} else {

			// Other protocols number assets within loop 0.
			return getNextAssetNumber(0);
		}
	}
	
	public int getNextAssetNumber(int loop) {
		int max = 0;
		for ( Map.Entry<Integer, CollectionItem> ent : Toc.entrySet() ) {
			SiteTocEntry d = ((TocEntry)ent.getValue()).Entry;
			// Only addresses on the given loop count, so an empty loop gives 1.
			if(d.loop == loop && d.address > max)
				max = d.address;
		}
		max++;
		return max;
	}
}
