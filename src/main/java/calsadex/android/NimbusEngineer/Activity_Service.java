/*
 * Shows one site's table of contents of devices as a sortable, filterable list, and sends taps and
 * barcode scans to the device details screen. When the bound service connects, OnServiceConnected
 * loads the site named by the intent extra, RefreshDetails builds a TOCAdapter over the site's TOC
 * collection, and a text watcher on the filter box passes every edit to the adapter's Filter; the
 * helper buttons, the clear and events buttons and barcode scans all filter by setting that text.
 * The adapter keeps a sorted snapshot array and an optional list of matching indices into it, and
 * updateState rebuilds the snapshot when the collection's version changes, then refreshes the
 * events button, the refresh animation and the visit countdown. Barcode and notification messages
 * arrive on mHandler, which is registered with the barcode service on connection and again on
 * resume. Most methods dereference mSite and mTOCArrayAdapter, so they rely on OnServiceConnected
 * having run and found a TOC.
 */
package calsadex.android.NimbusEngineer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import calsadex.android.NimbusCore.NimbusData.EventMessage;
import calsadex.android.NimbusCore.NimbusData.ServiceTask;
import calsadex.android.NimbusCore.ServiceDebugLog;
import calsadex.android.NimbusCore.ServiceNimbusCore;
import calsadex.android.NimbusCore.UI.TextViewWithImages;
import calsadex.android.NimbusEngineer.Database.Collection;
import calsadex.android.NimbusEngineer.Database.CollectionItem;
import calsadex.android.NimbusEngineer.Database.Site;
import calsadex.android.NimbusEngineer.Database.TocEntry;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.Period;

public class Activity_Service extends ActivityBase {
	/**
	 * Intent extra key holding the Integer site ID; OnServiceConnected and onNewIntent both read
	 * it to look up the site through the service.
	 */
	public static String EXTRA_SITE_ID = "site_id";
	Site mSite;
	EditText mFilter;
	ListView mTOCListView;
	TOCAdapter mTOCArrayAdapter;
	/**
	 * Holds the "Device Tested" dialog while it is open, so ShowDeviceTestedDialog can tell that
	 * one is already showing.
	 */
	AlertDialog mTestedHelpDialog;
	/**
	 * When non-null at connection time it is processed as a barcode with source 1, and the
	 * start-of-visit task dialogs are then skipped.
	 */
	String mPendingFilter;

	/**
	 * Shared by every button inside the filter helper strip. Each button maps to a fixed filter
	 * string, either a braced keyword such as {passed} or a plain word such as detector. Setting
	 * the text fires the filter box's text watcher, which passes the string to TocEntry.filter for
	 * every entry.
	 */
	OnClickListener filterButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String filterStr = null;
			switch (v.getId()) {
				case R.id.passedButton:
					filterStr = "{passed}";
					break;
				case R.id.failedButton:
					filterStr = "{failed}";
					break;
				case R.id.testedButton:
					filterStr = "{tested}";
					break;
				case R.id.notTestedButton:
					filterStr = "{untested}";
					break;
				case R.id.assetsButton:
					filterStr = "asset";
					break;
				case R.id.noBCButton:
					filterStr = "{nobarcode}";
					break;
				case R.id.hasImageButton:
					filterStr = "has_image";
					break;
				case R.id.importedButton:
					filterStr = "imported";
					break;
				case R.id.userCreatedButton:
					filterStr = "user_created";
					break;
				case R.id.beaconButton:
					filterStr = "beacon";
					break;
				case R.id.soundersButton:
					filterStr = "sounder";
					break;
				case R.id.inputsButton:
					filterStr = "input";
					break;
				case R.id.outputsButton:
					filterStr = "output";
					break;
				case R.id.advisoryButton:
					filterStr = "{advisory}";
					break;
				case R.id.callpointsButton:
					filterStr = "mcp";
					break;
				case R.id.detectorsButton:
					filterStr = "detector";
					break;
			}

			// A button whose ID is not in the switch leaves filterStr null, so the current filter
			// text is kept.
			if (filterStr != null) {
				mFilter.setText(filterStr);
			}
		}
	};

	/**
	 * Wires only the back button here; the list, filter and other buttons are set up in
	 * OnServiceConnected, because they need the site from the service.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageButton backButton = (ImageButton)findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Activity_Service.this.onBackPressed();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns early when the user opted out or a tested dialog is still showing, so dialogs are
	 * not stacked. The Close button clears mTestedHelpDialog.
	 */
	private void ShowDeviceTestedDialog() {
		SharedPreferences prefs = this.getSharedPreferences("Nimbus", Context.MODE_PRIVATE);
		boolean skipHelp = prefs.getBoolean("skipDeviceTestedHelp", false);

		if (skipHelp || (mTestedHelpDialog != null && mTestedHelpDialog.isShowing())) {
			return;
		}

		// The editor is captured by the checkbox listener below, so each toggle writes the
		// preference at once, both checking and unchecking, and not only when the dialog closes.
		final SharedPreferences.Editor editor = prefs.edit();
		View dialogView = getLayoutInflater().inflate(R.layout.help, null);
		TextViewWithImages message = (TextViewWithImages)dialogView.findViewById(R.id.message);
		message.setText(R.string.help_pass, BufferType.SPANNABLE);
		message.setPadding(5, 5, 5, 5);

		CheckBox skip = (CheckBox)dialogView.findViewById(R.id.skip);
		skip.setText("Do not show again");
		skip.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				editor.putBoolean("skipDeviceTestedHelp", isChecked);
				editor.apply();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Device Tested")
				.setView(dialogView)
				.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						mTestedHelpDialog = null;
					}
				});

		mTestedHelpDialog = builder.create();
		mTestedHelpDialog.show();
	}

	@Override
	protected boolean allowBluetoothMenu() {
		return true;
	}

	@Override
	protected boolean allowHelpMenu() {
		return true;
	}

	@Override
	protected boolean allowSortOrderMenu() {
		return true;
	}

	@Override
	protected boolean allowAttachmentMenu() {
		return true;
	}

	/**
	 * Handles the sort order, help and attachment menu items, and passes any other item to the
	 * base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.sortOrder:
				int selected = 0;
				final CharSequence[] items = {"Most recent tested at top", "Most recent tested at bottom", "TOC Order"};
				// The comparators are compared by identity with the three fields so the dialog
				// opens with the current order checked; for example, after RefreshDetails the
				// adapter holds comparatorTestedDescending, so choice 0 is preselected.
				if (mTOCArrayAdapter.getComparator() == comparatorTestedDescending) {
					selected = 0;
				}
				else if (mTOCArrayAdapter.getComparator() == comparatorTestedAscending) {
					selected = 1;
				}
				else if (mTOCArrayAdapter.getComparator() == comparatorTOC) {
					selected = 2;
				}

				final AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
				alert2.setTitle("Select the sort order");
				// Picking a choice calls setComparator, which re-sorts the snapshot and reapplies
				// any saved filter before the dialog is dismissed.
				alert2.setSingleChoiceItems(items, selected,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {
									case 0:	mTOCArrayAdapter.setComparator(comparatorTestedDescending); break;
									case 1:	mTOCArrayAdapter.setComparator(comparatorTestedAscending); break;
									case 2:	mTOCArrayAdapter.setComparator(comparatorTOC); break;
								}
								dialog.dismiss();
							}
						});
				alert2.show();

				return true;

			case R.id.help:
				TextViewWithImages message = new TextViewWithImages(this);
				message.setText(R.string.help_service, BufferType.SPANNABLE);
				message.setPadding(5, 5, 5, 5);

				// Force the pass tested helper to show
				SharedPreferences prefs = this.getSharedPreferences("Nimbus", Context.MODE_PRIVATE);
				// Clearing the opt-out here means the next rebuild in updateState shows the Device
				// Tested dialog again, even if the user ticked "Do not show again" before.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("skipDeviceTestedHelp", false);
				editor.apply();

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Help")
					.setView(message)
					.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;

			case R.id.attachment:
				// Start the attachment activity
				Intent i = new Intent(this, Activity_Attachment.class);
				// The attachment screen gets only the site ID and loads the site itself.
				i.putExtra(Activity_Attachment.EXTRA_SITE_ID, mSite.getID());
				startActivity(i);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Adds the same slide transition used when opening the other screens.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

    /**
     * Lists the site's EventMessage objects for the events popup; each row shows the event group
     * followed by the formatted description.
     */
    public class EventsAdapter extends BaseAdapter {
    	Context context;
    	ArrayList data;
        int layoutResourceId;
        
        public EventsAdapter(Context context, int layoutResourceId, ArrayList data) {
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }
        @Override
        public int getCount() {
    		return data.size();
        }
        @Override
        public Object getItem(int position) {
        	return data.get(position);
        }

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    	
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            EventMessage item = (EventMessage)getItem(position);
            // A recycled row is reused and only its text is replaced. The context must be an
            // Activity, because its layout inflater is used.
            if (view == null) {
                view = ((Activity)context).getLayoutInflater().inflate(layoutResourceId, parent, false);
            }
            TextView listItem = (TextView)view.findViewById(android.R.id.text1);
            listItem.setText(item.event_grp + " " + item.formatDesc());
            listItem.setTextColor(0xff808080);
            // The event itself is stored as the row's tag.
            view.setTag(item);

            return view;
        }
    }

    /**
     * Lists plain strings, here the distinct mcb values shown in each task dialog; the row tag is
     * the position, not the string.
     */
    public class StringArrayAdapter extends BaseAdapter {
    	Context context;
    	ArrayList data;
        int layoutResourceId;
        
        public StringArrayAdapter(Context context, int layoutResourceId, ArrayList data) {
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }
        @Override
        public int getCount() {
    		return data.size();
        }
        @Override
        public String getItem(int position) {
        	return (String)data.get(position);
        }

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    	
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            String item = getItem(position);
            if (view == null) {
                view = ((Activity)context).getLayoutInflater().inflate(layoutResourceId, parent, false);
            }
            TextView listItem = (TextView)view.findViewById(android.R.id.text1);
            listItem.setText(item);
            listItem.setTextColor(0xff808080);
            view.setTag(position);

            return view;
        }
    }

	/**
	 * Adapter over a sorted snapshot of the TOC collection. data holds every entry in comparator
	 * order. resultsFilter is either null, meaning all of data is shown, or a list of indices into
	 * data for the entries that match. version records the collection version the snapshot was
	 * taken from, and hasChanged compares it with the live collection.
	 */
	public class TOCAdapter extends BaseAdapter implements Filterable {
		Context context;
		int layoutResourceId;	
		Collection collection;
		TocEntry[] data;
		int version;
		Site mSite;
		CharSequence filterConstraint = null;
		Filter filter = null;
		List resultsFilter = null;
		Comparator comparator;

		public TOCAdapter(Context context, int layoutResourceId, Collection collection, 
				Site site, Comparator comparator) {
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.collection = collection;
			this.version = collection.getVersion();
			this.mSite = site;
			this.comparator = comparator;

			UpdateArray();
		}

		/**
		 * Copies the collection's values into a new array and sorts it. The old index list is
		 * dropped because its indices point into the previous array; notifyDataSetChanged(true)
		 * then reapplies the saved constraint to build a new one.
		 */
		private void UpdateArray() {
			data = new TocEntry[collection.size()];
			collection.values().toArray(data);
			Arrays.sort(data, comparator);
			version = collection.getVersion();
			resultsFilter = null;
		}

		@Override
		public int getCount() {
			// With a filter applied, position counts matches only; for example, if indices [2, 7]
			// matched, getCount is 2 and position 1 maps to data[7].
			if (resultsFilter != null) {
				return resultsFilter.size();
			}
			else {
				return data.length;
			}
		}

		@Override
		public Object getItem(int position) {
			if (resultsFilter != null) {
				return data[(Integer)resultsFilter.get(position)];
			}
			else {
				return data[position];
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Fills either the asset_entry row or the device_entry row, chosen by the layout the
		 * adapter was built with. A type icon, a test status and the entry tag are then set for
		 * both layouts.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final TocEntry item = (TocEntry)getItem(position);
			if (view == null) {
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				view = inflater.inflate(layoutResourceId, parent, false);
			}

			if (layoutResourceId == R.layout.asset_entry) {
				TextView device = (TextView)view.findViewById(R.id.device);
				device.setText(item.Entry.desc);
				// Strike-through is set or cleared on every bind, because a recycled row may still
				// carry the flag from an earlier replaced entry.
				if (item.Entry.replaced_by_id != 0) {
					// replaced
					device.setPaintFlags(device.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}
				else {
					device.setPaintFlags(device.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
				}
				
				String subAddress = "";
				if (item.Entry.sub_address != 0) {
					subAddress = "." + item.Entry.sub_address;
				}

				TextView address = (TextView)view.findViewById(R.id.address);
				String addressText;
				// For firmware 256 with a panel above zero, an entry at panel 1, loop 2, address
				// 34, sub-address 1 reads "P 1 L 2 A 34.1"; otherwise it reads "Asset 34.1". A
				// zero sub-address adds no suffix.
				if ((mSite.Protocol.firmware_number == 256)
						&& (item.Entry.panel > 0)) {
					addressText = String.format("P %d L %d A %d%s", 
						item.Entry.panel, item.Entry.loop, item.Entry.address, subAddress);
				}
				else {
					// 'normal' nimbus so just use address.subaddress
					addressText = String.format("Asset %d%s", item.Entry.address, subAddress);
				}
				address.setText(addressText);
										
				TextView zone = (TextView)view.findViewById(R.id.zone);
				zone.setText(item.Entry.lcs_type);				
			}
			else {  
				TextView device = (TextView)view.findViewById(R.id.device);
				device.setText(item.Entry.desc);

				TextView panel = (TextView)view.findViewById(R.id.panel);
				// Protocols with a domain show domain.panel, for example "2.5"; others show only
				// the panel, "5".
				panel.setText(mSite.Protocol.hasDomain()
						? String.format("%d.%d", item.Entry.domain, item.Entry.panel)
						: Integer.toString(item.Entry.panel));

				TextView loop = (TextView)view.findViewById(R.id.loop);
				if (mSite.Protocol.isConventional()) {
					// Hide the loop value
					loop.setVisibility(View.GONE);
				}
				else {
					loop.setVisibility(View.VISIBLE);
					loop.setText(Integer.toString(item.Entry.loop));
				}

				TextView address = (TextView)view.findViewById(R.id.address);
				String addressStr;
				if (item.Entry.sub_address != 0) {
					addressStr = String.format("%d.%d", item.Entry.address, item.Entry.sub_address);
				}
				else {
					addressStr = Integer.toString(item.Entry.address);
				}
				address.setText(addressStr);
										
				TextView zone = (TextView)view.findViewById(R.id.zone);
				String zoneStr;
				// An entry with no zone description shows "N/A"; otherwise description and number,
				// for example "Lobby (3)".
				if (item.Entry.zone_desc == null) {
					zoneStr = "N/A";
				}
				else {
					zoneStr = String.format("%s (%d)", item.Entry.zone_desc, item.Entry.zone);
				}
				zone.setText(zoneStr);
			}

			ImageView type = (ImageView)view.findViewById(R.id.type);
			int typeRes;
			// Maps the numeric device type to an icon; types 1 to 9 and 19 share the detector
			// icon, 12 to 15 share the I/O icon, and any type not listed gets the unknown icon.
			switch (item.DeviceType) {
				case 0:
					typeRes = R.drawable.mcp;
					break;
				case 10:
					typeRes = R.drawable.sounder;
					break;
				case 11:
					typeRes = R.drawable.beacon;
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
					typeRes = R.drawable.detector;
					break;
				case 12:
				case 13:
				case 14:
				case 15:
					typeRes = R.drawable.io;
					break;
				case 17:
					typeRes = R.drawable.extinguisher;
					break;
				default:
					typeRes = R.drawable.unknown;
					break;
			}
			type.setImageResource(typeRes);

			TextView tested = (TextView)view.findViewById(R.id.tested);
			// Status precedence: unable-to-test wins over everything, then advisory, then failed,
			// then not tested, and "Passed" only when hasPassed is true with none of those.
			if (!item.isUnableToTest()) {
				if (item.hasAdvisory()) {
					tested.setText("Passed with advisory");
					tested.setTextColor(0xFF5BB75B);
				}
				else if (!item.hasPassed()) {
					if (item.hasFailed()) {
						tested.setText("Failed");
						tested.setTextColor(0xFFDA4F49);
					} else {
						tested.setText("Not Tested");
						tested.setTextColor(0xFF808080);
					}
				} else {
					tested.setText("Passed");
					tested.setTextColor(0xFF5BB75B);
				}
			}
			else {
				tested.setText("Unable to Test");
				tested.setTextColor(0xFFFC7100);
			}

			// Store the TOC entry in the tag of the View object
			view.setTag(item);

			return view;
		}

		/**
		 * True once the collection's version differs from the one recorded by the last
		 * UpdateArray; updateState polls this to decide when to rebuild.
		 */
		public boolean hasChanged() {
			return version != collection.getVersion();
		}

		/**
		 * Passing true rebuilds and re-sorts the snapshot and, if a constraint was ever applied,
		 * filters again with it. Passing false only redraws, as publishResults does after
		 * replacing the index list.
		 */
		public void notifyDataSetChanged(boolean updateArray) {
			if (updateArray) {
				UpdateArray();
				if (filterConstraint != null) {
					getFilter().filter(filterConstraint);
				}
			}
			super.notifyDataSetChanged();
		}

		/**
		 * Created once and reused. Android's Filter runs performFiltering on a worker thread and
		 * publishResults on the main thread, so resultsFilter is only replaced on the main thread.
		 */
		@Override
		public Filter getFilter() {
			if (null == filter) {
				filter = new Filter() {
					// Lower-cases the constraint and splits it on runs of whitespace, so "Failed
					// Zone" becomes ["failed", "zone"]. Every non-null entry whose filter accepts
					// those terms has its index in data recorded, in sorted order.
					@Override
					protected FilterResults performFiltering(CharSequence constraint) {
						FilterResults results = new FilterResults();

						// Save the filter constraint
						filterConstraint = constraint;

						// Indices of the matching entries
						ArrayList<Integer> items = new ArrayList<Integer>();

						String filterStr = constraint.toString().toLowerCase();
						String [] searchStrs = filterStr.split("\\s+");

						for (int i = 0; i < data.length; i++) {
							TocEntry entry = data[i];

							// Add the index of each TocEntry that matches
							if ((entry != null) && entry.filter(searchStrs)) {
								items.add(i);
							}
						}

						results.count = items.size();
						results.values = items;

						return results;
					}

					// Swaps in the new index list and redraws without rebuilding, so the snapshot
					// the indices refer to is kept.
					@SuppressWarnings("unchecked")
					@Override
					protected void publishResults(
							CharSequence constraint,
							FilterResults results) {

						// Set our filter results and display it
						resultsFilter = (List)results.values;
						notifyDataSetChanged(false);	
					}                      
				};
			}

			return filter;
		}

		/**
		 * Returns the entries currently listed, in display order. With no filter it is the
		 * adapter's own data array itself, not a copy.
		 */
		public TocEntry[] getFilteredItems()
		{
			TocEntry[] retVal;
			if (resultsFilter != null) {
				retVal = new TocEntry[resultsFilter.size()];
				int i = 0;
				for (int idx : (List<Integer>)resultsFilter) {
					retVal[i++] = data[idx];
				}
			}
			else {
				retVal = data;
			}

			return retVal;
		}

		public Comparator getComparator() {
			return comparator;
		}

		/**
		 * A new comparator only takes effect through the rebuild and re-sort triggered here.
		 */
		public void setComparator(Comparator comparator) {
			this.comparator = comparator;
			notifyDataSetChanged(true);
		}
	}

	/**
	 * Puts the most recently tested entries first and untested entries, those with a null
	 * TestedDate, last. Ties fall back to TOC order.
	 */
	private final Comparator comparatorTestedDescending = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			return compare((TocEntry) o1, (TocEntry) o2);
		}

		// For example, an entry tested at 12:00 sorts before one tested at 10:00, because
		// rhs.compareTo(lhs) is positive when lhs is the older one.
		public int compare(TocEntry lhs, TocEntry rhs) {
	    	// Sort using the following rules:
	    	// We want the devices with recent 'tested' datetime values at the top, 
	    	// with the least recently tested ones last (and the untested at the end)
	    	// If two or more devices have the same 'tested' value, then we want them to be sorted by the TOC order
	    	if ((null == lhs.TestedDate) || (!lhs.TestedDate.equals(rhs.TestedDate))) {
		    	// Reached when lhs is untested or the dates differ. If both are null, none of the
		    	// three branches returns, and the pair drops through to the TOC order below, as
		    	// equal dates do.
		    	if ((null != lhs.TestedDate) && (null != rhs.TestedDate)) {
			    	return rhs.TestedDate.compareTo(lhs.TestedDate);
		    	}
		    	else if ((null == lhs.TestedDate) && (rhs.TestedDate != null)) {
		    		return 1;
		    	}
		    	else if ((lhs.TestedDate != null) && (null == rhs.TestedDate)) {
		    		return -1;
		    	}    	    
	    	}
	    	
    		// TOC order: domain, then panel, loop, address and sub-address, each compared through
    		// CompareInt.
    		if (lhs.Entry.domain != rhs.Entry.domain) {
    			return CompareInt(lhs.Entry.domain, rhs.Entry.domain);
    		}
    		else if (lhs.Entry.panel != rhs.Entry.panel) {
    			return CompareInt(lhs.Entry.panel, rhs.Entry.panel);
    		}
    		
    		if (lhs.Entry.loop != rhs.Entry.loop) {
    			return CompareInt(lhs.Entry.loop, rhs.Entry.loop);
    		}
    		
    		if (lhs.Entry.address != rhs.Entry.address) {
    			return CompareInt(lhs.Entry.address, rhs.Entry.address);
    		}

    		return CompareInt (lhs.Entry.sub_address, rhs.Entry.sub_address); 
    	}
	};
	
	/**
	 * Same as the descending comparator but oldest tested first; untested entries still sort last,
	 * because the null cases return the same 1 and -1.
	 */
	private final Comparator comparatorTestedAscending = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			return compare((TocEntry) o1, (TocEntry) o2);
		}

		public int compare(TocEntry lhs, TocEntry rhs) {
	    	// Sort using the following rules:
	    	// We want the devices with least recent 'tested' datetime values at the top, 
	    	// with the most recently tested ones last (and the untested at the end)
	    	// If two or more devices have the same 'tested' value, then we want them to be sorted by the TOC order
	    	if ((null == lhs.TestedDate) || (!lhs.TestedDate.equals(rhs.TestedDate))) {
		    	if ((null != lhs.TestedDate) && (null != rhs.TestedDate)) {
			    	// Negating rhs.compareTo(lhs) gives lhs.compareTo(rhs), so 10:00 sorts before
			    	// 12:00.
			    	return -rhs.TestedDate.compareTo(lhs.TestedDate);
		    	}
		    	else if ((null == lhs.TestedDate) && (rhs.TestedDate != null)) {
		    		return 1;
		    	}
		    	else if ((lhs.TestedDate != null) && (null == rhs.TestedDate)) {
		    		return -1;
		    	}    	    
	    	}
	    	
    		if (lhs.Entry.domain != rhs.Entry.domain) {
    			return CompareInt(lhs.Entry.domain, rhs.Entry.domain);
    		}
    		else if (lhs.Entry.panel != rhs.Entry.panel) {
    			return CompareInt(lhs.Entry.panel, rhs.Entry.panel);
    		}
    		
    		if (lhs.Entry.loop != rhs.Entry.loop) {
    			return CompareInt(lhs.Entry.loop, rhs.Entry.loop);
    		}
    		
    		if (lhs.Entry.address != rhs.Entry.address) {
    			return CompareInt(lhs.Entry.address, rhs.Entry.address);
    		}

    		return CompareInt (lhs.Entry.sub_address, rhs.Entry.sub_address); 
    	}
	};
	
    /**
     * Pure TOC order that ignores test dates; the dialog offers it as "TOC Order".
     */
    private final Comparator comparatorTOC = new Comparator() {
    	@Override
		public int compare(Object o1, Object o2) {
    		return compare((TocEntry)o1, (TocEntry)o2);
    	}

    	public int compare(TocEntry lhs, TocEntry rhs) {
    		// Sort using the following rules:
    		// Domain is first 
    		// Panel is second
    		// Loop is third
    		// Address is fourth
    		if (lhs.Entry.domain != rhs.Entry.domain) {
    			return CompareInt(lhs.Entry.domain, rhs.Entry.domain);
    		}
    		else if (lhs.Entry.panel != rhs.Entry.panel) {
    			return CompareInt(lhs.Entry.panel, rhs.Entry.panel);
    		}
    		
    		if (lhs.Entry.loop != rhs.Entry.loop) {
    			return CompareInt(lhs.Entry.loop, rhs.Entry.loop);
    		}
    		
    		if (lhs.Entry.address != rhs.Entry.address) {
    			return CompareInt(lhs.Entry.address, rhs.Entry.address);
    		}

    		return CompareInt (lhs.Entry.sub_address, rhs.Entry.sub_address);
    	}
    };
	
	/**
	 * Returns only -1, 0 or 1 from direct comparisons, so no subtraction is done that could
	 * overflow for extreme values.
	 */
	private int CompareInt(int lhs, int rhs) {
		if (lhs > rhs) {
			return 1;
		}
		else if (lhs < rhs) {
			return -1;
		}
		else {
			return 0;
		}
	}

	/**
	 * Rows with no tag are ignored; TOCAdapter rows carry their TocEntry as the tag, which becomes
	 * the device opened in the details screen.
	 */
	private OnItemClickListener mClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			if (v.getTag() != null) {
				TocEntry entry = (TocEntry)v.getTag();
				showDeviceDetails(entry);
			}
		}
	};

	@Override
	int getContentView() {
		return R.layout.service;
	}

	/**
	 * This is used to show the status of any service el tasks that are to be performed
	 */	
	void showStartTasks() {
		// Task dialogs are only built for firmware 256 sites that have a service ID.
		if ((mSite.Protocol.firmware_number == 256) 
				&& (mSite.Service_Id != null)) {
			// Get the service type so we can get any el tasks 
			String serviceType = mSite.ActiveVisit != null ? Integer.toString(mSite.ActiveVisit.Type) : "30";
			// The suffix match uses the active visit's Type, or "30" when there is no visit. With
			// type 30, an asset_type such as "el_x_30" matches and "el_x_60" does not.
			ArrayList<ServiceTask> tasks = new ArrayList<ServiceTask>();
			mSite.AutoPassDevices = false;
						
			// AutoPassDevices is reset to false before the loop and becomes true if any matching
			// task's asset_type contains "auto_pass". The service is notified once for each such
			// task.
			for (ServiceTask task : mSite.Tasks) {
				if (task.asset_type.startsWith("el_") && task.asset_type.endsWith("_" + serviceType)) {
					// This is one of the el tasks we have so add it to the list
					tasks.add(task);
					
					// Check if we have to auto-pass all devices
					if (task.asset_type.contains("auto_pass")) {
						mSite.AutoPassDevices = true;
						
						// Notify the service of the change
						NimbusService.onChanged();
					}
				}
			}
			
			// Build a list of device mcb values 
			ArrayList<String> mcbs = new ArrayList<String>();
        	// Collects each distinct, non-empty "mcb" column value from entries not flagged
        	// not_this_service, in the map's iteration order; contains() keeps the list free of
        	// duplicates.
        	for (Map.Entry<Integer, CollectionItem> entry : mSite.Toc.entrySet()) {
        		TocEntry tocEntry = (TocEntry)entry.getValue();
        		if ((tocEntry.TocColumnValues != null) && !tocEntry.Entry.not_this_service) {
        			String mcb = tocEntry.TocColumnValues.get("mcb");
        			if ((mcb != null) && !mcb.isEmpty()) {
        				if (!mcbs.contains(mcb)) {
            				mcbs.add(mcb);
        				}
        			}
        		}
        	}

        	// Show the el tasks 
			for (ServiceTask task : tasks) {
				// Create the view
				LayoutInflater inflater = LayoutInflater.from(this);
				// One dialog is built and shown for each matching task, and every dialog lists the
				// same mcb values.
				View view = inflater.inflate(R.layout.el_task, null);
				
				// Populate the view
				TextView desc = (TextView)view.findViewById(R.id.message);
				ListView devices = (ListView)view.findViewById(R.id.listView);
				desc.setText(task.desc);
				devices.setAdapter(new StringArrayAdapter(this, android.R.layout.simple_list_item_1, 
						mcbs));

				// Build the dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Task")
					.setView(view)
					.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog dialog = builder.create();
				
				// Show the dialog
				dialog.show();
			}
		}
	}
	
	/**
	 * Rebuilds the list only when the collection version has moved, showing the Device Tested help
	 * each time. It then updates the events button, the refresh button and the countdown, and
	 * finally calls the base class.
	 */
	@Override
	protected void updateState() {
		if (mTOCArrayAdapter.hasChanged()) {
			mTOCArrayAdapter.notifyDataSetChanged(true);
			ShowDeviceTestedDialog();			
		}

		// EventsChanged is cleared right away, so the events button is updated once per change.
		// Sites with no service ID leave the flag set.
		if (mSite.EventsChanged && (mSite.Service_Id != null)) {
			mSite.EventsChanged = false;
			Button events = (Button)findViewById(R.id.eventsButton);
			if ((mSite.Events != null) && (mSite.Events.size() > 0)) {
				events.setVisibility(View.VISIBLE);
				events.setText(Integer.toString(mSite.Events.size()));
			} else {
				events.setVisibility(View.GONE);
			}
			NimbusService.WakeupService();
		}

		// Update the refresh button
		ImageButton refresh = (ImageButton)findViewById(R.id.refreshButton);
		if (NimbusService.getCurrentAPICall() == ServiceNimbusCore.APICallType.ServiceNotifications) {
			// The animation only starts when none is attached, so repeated updates during the same
			// notifications call do not restart the spin.
			if (refresh.getAnimation() == null) {
				refresh.setImageResource(R.drawable.refreshbutton);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.progress_anim);
				anim.setDuration(1000);
				refresh.startAnimation(anim);
			}
		}
		else {
			refresh.clearAnimation();
			if (NimbusService.getServiceNotificationsError()) {
				refresh.setImageResource(R.drawable.refresh_errorbutton);
			}
			else {
				refresh.setImageResource(R.drawable.refreshbutton);
			}
		}
				
		// Update the countdown timer if this is a service site 
		TextView timer = (TextView)findViewById(R.id.timer);
		// The countdown only appears for firmware 256 service sites with an active visit.
		if ((mSite.Service_Id != null) && (mSite.Protocol.firmware_number == 256) &&
				(mSite.ActiveVisit != null)) {
			// The visit Type is added to the start as minutes to get the end time.
			int length = mSite.ActiveVisit.Type;
			DateTime dtStart;
			try {
				// If the start time cannot be parsed, the method returns here, and
				// super.updateState() is not reached on that pass.
				dtStart = new DateTime(NimbusService.AdjustToLocalTime(ServiceNimbusCore.getDateFromJSONString(mSite.Service_Start)));
			}
			catch (ParseException ex) {
				ex.printStackTrace();
				return;
			}

			DateTime dtEnd = dtStart.plusMinutes(length);
			// Check if the visit has expired
			if (dtEnd.compareTo(DateTime.now()) < 0) {
				// The visit has expired
				timer.setText("Test finished, please press back and end the visit");
			}
			else {
				// For example, 90 minutes left gives a period of 1 hour 30 minutes, shown as "1
				// hour, 30 minutes of test remaining". 45 seconds left has 0 hours and 0 minutes,
				// so it falls to the seconds text. Less than a second left shows the finished
				// message.
				Duration duration = new Interval(DateTime.now(), dtEnd).toDuration();
				Period period = duration.toPeriod();
				String timerText;
				if (period.getHours() > 0) {
					timerText = String.format("%d hour, %d minutes of test remaining", 
							period.getHours(), period.getMinutes());
					timer.setText(timerText);
				}
				else if (period.getMinutes() > 0) {
					timerText = String.format("%d minutes of test remaining", 
							period.getMinutes());
					timer.setText(timerText);
				}
				else if (period.getSeconds() < 1) {
					// The visit has expired
					timer.setText("Test finished, please press back and end the visit");
				}
				else {
					timerText = String.format("%d seconds of test remaining", 
							period.getSeconds());
					timer.setText(timerText);
				}
			}

			timer.setVisibility(View.VISIBLE);						
		}
		else {
			timer.setVisibility(View.GONE);
		}
				
		super.updateState();
	}

	/**
	 * Returns false after closing the screen and updating the ongoing notification when there is
	 * no site or TOC. Otherwise it builds a new adapter, which always starts in
	 * most-recent-tested-first order, binds it to the list, and shows the site name.
	 */
	private boolean RefreshDetails() {
		// If there is no TOC to display then return to the Sites list
		if ((mSite == null) || (mSite.Toc == null)) {
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			NimbusService.updateOngoingNotification(false);
			return false;
		}

		View header = findViewById(R.id.device_header);
		// Use a different layout for asset management sites
		if (mSite.Protocol.isAssetManagement() && !mSite.Protocol.isConventional()) {
			// Asset management sites that are not conventional use the asset row layout, which has
			// no column header.
			header.setVisibility(View.GONE);
			mTOCArrayAdapter = new TOCAdapter(this, R.layout.asset_entry, mSite.Toc, mSite, comparatorTestedDescending);
        }
        else {
    		header.setVisibility(View.VISIBLE);

			if (mSite.Protocol.isConventional()) {
				// Hide the Loop header box
				header.findViewById(R.id.loop).setVisibility(View.GONE);
			}
			else {
				header.findViewById(R.id.loop).setVisibility(View.VISIBLE);
			}
						
    		mTOCArrayAdapter = new TOCAdapter(this, R.layout.device_entry, mSite.Toc, mSite, comparatorTestedDescending);
        }
		// Each call attaches a fresh adapter, so a filter typed earlier is not carried over until
		// the text watcher or OnServiceConnected filters again.
		mTOCListView = (ListView)findViewById(R.id.tocListView);
		mTOCListView.setOnItemClickListener(mClickListener);
		mTOCListView.setAdapter(mTOCArrayAdapter);
		
		TextView details = (TextView)findViewById(R.id.siteDetails);
		details.setText(mSite.Name);
		details.setSelected(true); //needed to make horizontal marquee work
		
		return true;
	}
	
	/**
	 * When the site has events, they are listed in a popup; with none, the button filters the list
	 * with {events} instead.
	 */
	OnClickListener eventButtonListener = new OnClickListener() {
		@Override
			public void onClick(View v) {
			if ((mSite.Events != null) && (mSite.Events.size() > 0)) {
				LayoutInflater inflater = LayoutInflater.from(Activity_Service.this);
				View view = inflater.inflate(R.layout.events_popup, null);
				
				ListView list = (ListView)view.findViewById(R.id.listView);
				
				list.setAdapter(new EventsAdapter(Activity_Service.this, 
						android.R.layout.simple_list_item_1, mSite.Events));
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Service.this);
				builder.setTitle("Events list")
					.setView(view)
					.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog dialog = builder.create();
				dialog.show();
				
			} else {
				mFilter.setText("{events}");
			}
			
		}
	};
	
	/**
	 * Setting empty text fires the text watcher, which filters with the empty string.
	 */
	OnClickListener clearButtonListener = new OnClickListener() {
		@Override
			public void onClick(View v) {
				mFilter.setText(new String());
			}
	};
	
	/**
	 * The barcode is written into the filter box first, so the list narrows to it even when no
	 * single device is found.
	 */
	private void processBarcodeScan(String barcode, int source) {
		// Set the barcode value in the TOC filter 
		mFilter.setText(barcode);

		// Now find a device by barcode
		TocEntry entry = mSite.getDeviceByBarcode(barcode, null, true);
		// The scan source and time are recorded on the found entry before its details screen
		// opens.
		if (entry != null) {
			entry.CodeReadType = source;
			entry.CodeReadTime = DateTime.now();
			// Found one so show its details
			showDeviceDetails(entry);
		}
	}

	/**
	 * Handles messages from the barcode service and from notification checks, after the base
	 * handler has run. Only what codes 1, 65 and 69 are acted on here.
	 */
	private final Handler mHandler = new ServiceBluetoothBarcode.BluetoothBarcodeHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				// checkNotifications is given this handler and the value 1; an arg1 of 2 with what
				// 1 sets the notifications error flag, which updateState shows as the error
				// refresh icon.
				if (msg.arg1 == 2) {
					// The flag is set only when the service is bound.
					if (NimbusService != null) {
						NimbusService.setServiceNotificationsError(true);
					}
				}
				break;

			case 65:
				// msg.obj carries the barcode text and arg2 its source, which processBarcodeScan
				// stores on the matched entry.
				String barcode = msg.obj.toString();
				processBarcodeScan(barcode, msg.arg2);
				break;

			case 69:
				// Scanning is marked active unless arg1 is 6, and an arg1 of 7 also reloads the
				// Bluetooth device list.
				BluetoothScanning(msg.arg1 != 6);
				if (msg.arg1 == 7) {
					// Populate the device list now the scan has completed
					RefreshBluetoothDevices();
				}
				break;
			}
		}
	};

	/**
	 * Only sites with a service ID have notifications to check.
	 */
	OnClickListener refreshButtonListener = new OnClickListener() {
		@Override
			public void onClick(View v) {
			// Check the service notifications
			if (mSite.Service_Id != null) {
				NimbusService.checkNotifications(mSite, mHandler, 1);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();	
		
		// Before the service is connected there is no site or adapter, so nothing is refreshed;
		// OnServiceConnected does that work instead.
		if (mServiceConnected) {
			// Setting EventsChanged makes the next updateState redraw the events button. The
			// adapter is rebuilt because the collection may have changed while another screen was
			// in front.
			mSite.EventsChanged = true;
			mTOCArrayAdapter.notifyDataSetChanged(true);

			// Take back the barcode handler and wake the scanner
			NimbusService.mBluetoothBarcodeService.setHandler(mHandler);
			NimbusService.mBluetoothBarcodeService.wake();
			
			// Check the service notifications
			if (mSite.Service_Id != null) {
				NimbusService.checkNotifications(mSite, mHandler, 1);
			}
		}		
	}

	/**
	 * When the keyboard is reported hidden, braced keyword filters such as {failed} are cleared
	 * and the helper strip shown; otherwise the strip is hidden.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		View helper = findViewById(R.id.filterHelper);
		if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
			// Text longer than one character that starts with '{' counts as a keyword filter;
			// plain search text is kept.
			if ((mFilter.getText().length() > 1) && (mFilter.getText().charAt(0) == '{')) {
				mFilter.setText("");
			}
			helper.setVisibility(View.VISIBLE);
		}
		else {
			helper.setVisibility(View.GONE);
		}
	}

	/**
	 * The new intent is stored first, so OnServiceConnected reads the new site ID if the service
	 * is not bound yet.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		Integer siteID = (Integer)getIntent().getExtras().get(EXTRA_SITE_ID);
		if (NimbusService != null) {
			mSite = NimbusService.getSite(siteID);
			RefreshDetails();
		}
	}

	/**
	 * Sends the site and device IDs to the details screen, and stores the currently listed entries
	 * on the site as FilteredToc.
	 */
	private void showDeviceDetails(TocEntry entry) {
		ServiceDebugLog.i("NimbusService", "UI Transition: View Device_Details: " + entry);

		// Send info about the selected device to the actual details activity
		Intent deviceDetailsActivity = new Intent(this, Activity_Device_Details.class);
		deviceDetailsActivity.putExtra(Activity_Device_Details.EXTRA_SITE_ID, mSite.getID());
		deviceDetailsActivity.putExtra(Activity_Device_Details.EXTRA_DEVICE_ID, entry.getID());

		// Store a local TOC containing the currently shown items on the site object
		mSite.FilteredToc = mTOCArrayAdapter.getFilteredItems();
		startActivity(deviceDetailsActivity);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * Runs the main setup once the service is available; the site must be loaded and the adapter
	 * built before any listener that uses them is attached.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void OnServiceConnected() {
		super.OnServiceConnected();

		// getExtras() must contain EXTRA_SITE_ID as an Integer, or the cast and lookup fail here.
		Integer siteID = (Integer)getIntent().getExtras().get(EXTRA_SITE_ID);
		mSite = NimbusService.getSite(siteID);

		if (!RefreshDetails()) {
			// Return if there isn't a TOC to display
			return;
		}

		mFilter = (EditText)findViewById(R.id.filterText);

		// The watcher is attached before any pending barcode is processed, so the setText in
		// processBarcodeScan also filters the list.
		mFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mTOCArrayAdapter.getFilter().filter(s);
			}

		});

		// A barcode must have been scanned
		if (mPendingFilter != null) {
			processBarcodeScan(mPendingFilter, 1);
		}

		// Apply the current filter text
		String text = mFilter.getText().toString();
		// Applies whatever text the box already holds, since setting the adapter in RefreshDetails
		// left it unfiltered.
		mTOCArrayAdapter.getFilter().filter(text);

		// Setup the button listeners
		Button events = (Button)findViewById(R.id.eventsButton);
		events.setOnClickListener(eventButtonListener);
		Button clear = (Button)findViewById(R.id.clearButton);
		clear.setOnClickListener(clearButtonListener);

		Button add = (Button)findViewById(R.id.addButton);
		// The add button only works when the site grants permission 2, and is hidden otherwise.
		if (mSite.checkPermission(2)) {
			add.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent addAssetActivity = new Intent(Activity_Service.this, Activity_Add_Asset.class);
					addAssetActivity.putExtra(Activity_Add_Asset.EXTRA_SITE_ID, mSite.getID());
					startActivity(addAssetActivity);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			});
		} else {
			add.setVisibility(View.GONE);
		}

		Button barcode = (Button)findViewById(R.id.barcodeButton);
		barcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fall back to the camera scanner when the bluetooth scanner could not be triggered
				if (NimbusService.mBluetoothBarcodeService.trigger() == 0) {
					NimbusService.mBluetoothBarcodeService.PerformGmsBarcodeScan();
				}
			}
		});

		ImageButton refresh = (ImageButton)findViewById(R.id.refreshButton);
		refresh.setOnClickListener(refreshButtonListener);

		// Shows the filter helper strip while the root view is more than 156 pixels taller than
		// the activity's root layout, and hides it otherwise. This runs on every layout pass.
		final View activityRootView = findViewById(R.id.activityRoot);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
						findViewById(R.id.filterHelper).setVisibility(heightDiff > 156 ? View.VISIBLE : View.GONE);
					}
				});

		// Every child of the scroll view's first LinearLayout is cast to Button and given the
		// shared filter listener, so that container must hold only Buttons.
		LinearLayout helperContainer = (LinearLayout)((HorizontalScrollView)findViewById(R.id.filterHelper)).getChildAt(0);
		for (int i = 0; i < helperContainer.getChildCount(); i++) {
			Button button = (Button)helperContainer.getChildAt(i);
			button.setOnClickListener(filterButtonListener);
		}

		// Ensure we are registered to the event notifications
		mSite.EventsChanged = true;
		// EventsChanged makes the first updateState show the events button; only service sites
		// register for event callbacks.
		if (mSite.Service_Id != null) {
			NimbusService.registerEventCallback(mSite);
		}

		// Starts the barcode service only when it is not already running, then routes its messages
		// to this screen's handler.
		if (!NimbusService.mBluetoothBarcodeService.isRunning()) {
			NimbusService.mBluetoothBarcodeService.start();
		}

		// Redirect messages from BluetoothBarcodeService to this Activity's handler
		NimbusService.mBluetoothBarcodeService.setHandler(mHandler);

		// The task dialogs are only shown when no pending barcode was processed above, which may
		// already have opened a details screen.
		if (mPendingFilter == null) {
			// Show the el tasks 
			showStartTasks();
		}
	}
}
