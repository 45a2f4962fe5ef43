/*
 * Shows one site's details and drives starting, viewing, resuming and ending a service visit on
 * it. The site is looked up once the base class reports the service connection, RefreshDetails
 * paints it, and three buttons start flows whose asynchronous results come back through mHandler,
 * keyed by msg.arg1 and msg.what. Starting runs GcmLibrary registration, then
 * NimbusService.serviceStart, then OnService, which opens Activity_Service. Ending walks an
 * optional list of end-of-service questions inside one dialog and collects the answers into
 * mTaskResults before calling NimbusService.serviceEnd. The dialog callbacks and RefreshTasks
 * share the step index mCurrentTask, the task list mTasks, the answer map and mEditText.
 */
package calsadex.android.NimbusEngineer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calsadex.android.NimbusCore.NimbusData.ServiceTask;
import calsadex.android.NimbusCore.NimbusData.ServiceTaskResult;
import calsadex.android.NimbusCore.ServiceDebugLog;
import calsadex.android.NimbusCore.ServiceNimbusCore;
import calsadex.android.NimbusEngineer.Database.ScheduledVisit;
import calsadex.android.NimbusEngineer.Database.Site;
import calsadex.android.NimbusEngineer.Database.SiteSummary;

import org.springframework.util.StringUtils;

public class Activity_Site_Details extends ActivityBase {
	/**
	 * Intent extra key holding the Integer site id. OnServiceConnected and onNewIntent read it,
	 * and OnService sets it on the intent that opens Activity_Service.
	 */
	public static String EXTRA_SITE_ID = "site_id";
	/**
	 * Stays null until OnServiceConnected. Every click listener reads this field when clicked, so
	 * a site swapped in by onNewIntent is used without rewiring the buttons.
	 */
	Site mSite;
	/**
	 * Scheduled visits of the signed-in engineer, filled when Start Service is pressed. The
	 * selection dialog indexes it with the list position minus one, because row 0 is the
	 * unscheduled visit.
	 */
	ArrayList mVisits;
	boolean mChanged;
	
	/**
	 * Visit chosen for the service being started, or null for an unscheduled one. OnService stores
	 * it so the handler can pass it to serviceStart and back into OnService after the asynchronous
	 * steps.
	 */
	ScheduledVisit mServiceVisit;
	
// Server End Service Questions
	
	View mEndVisitView;
	/**
	 * Tasks shown in the end dialog. RefreshTasks rebuilds it with a non-required message task (id
	 * -1) appended. On the plain end path it stays an empty list, so nextTaskButton ends the visit
	 * on the first press.
	 */
	List mTasks;
	/**
	 * Answers keyed by task id, seeded from the site's stored TaskResults when the end dialog
	 * opens. It is null when the site has no end-of-service tasks, and RefreshTasks then shows no
	 * saved answers.
	 */
	public Map mTaskResults;
	/**
	 * Box whose text the positive button reads: the comment field of the plain end layout, or the
	 * EditText that RefreshTasks adds under the current task row.
	 */
	EditText mEditText;
	/**
	 * Zero-based index into mTasks of the task being answered. It is -1 until an end dialog opens
	 * and reaches mTasks.size() once the last task is answered.
	 */
	int mCurrentTask;
	/**
	 * Confirmation text, shown as the description of the trailing message task in the question
	 * flow.
	 */
	String mAdditionalTaskMessage;
	
// GCM Code
	ProgressDialog mProgress;
	/**
	 * Registration id delivered through the handler as what 100. It is kept so the retry in the
	 * error dialog can pass it again.
	 */
	String mGCMID;
	GcmLibrary mGcmLib;
	
	/**
	 * Starts with no end dialog in progress (index -1) and with no tasks, answers or edit box.
	 */
	public Activity_Site_Details() {
		mCurrentTask = -1;
		mTasks = null;
		mTaskResults = null;
		mEditText = null;
	}
	
	/**
	 * Receives the results of the NimbusService and GcmLibrary calls made here. arg1 1 is success,
	 * and msg.what carries the code this class passed in: 1 start, 2 view, 3 end, plus 100 for the
	 * registration id. arg1 2 is an error, and arg2 picks how it is shown.
	 */
	private final Handler mHandler = new  ServiceBluetoothBarcode.BluetoothBarcodeHandler(this) {
		
		@Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        
	        switch (msg.arg1) {
		        case 1: {  	
		        	switch(msg.what) {
			        	case 1: // Service started
			        		// After a successful start OnService runs again with the stored visit.
			        		// The site state it reads then decides whether the service screen
			        		// opens.
			        		OnService(mServiceVisit, true);
			        		break;
			        		
			        	case 2: // Site view downloaded
			        		OnService(mServiceVisit, false);
			        		break;
			        	
			        	case 3: // Service ended
			        		mProgress.dismiss();
			        		
			        		// End has finished, so the progress dialog closes and the screen
			        		// leaves. The return skips the shared dismiss below, which has already
			        		// been done here.
			        		Activity_Site_Details.this.finish();
			        		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			        		return;
			        		
						case 100: { // GCM registration id received
							// The progress dialog is only retitled, not closed, so the same dialog
							// covers the serviceStart request that follows (what 1).
							mProgress.setTitle("Starting Service...");
							mGCMID = msg.obj.toString();
							
					    	NimbusService.serviceStart(mHandler, 1, mSite, mGCMID, mServiceVisit);
							return;
						}
						// Code 65 and any unknown success code return without dismissing the
						// progress dialog.
						case 65: {
							msg.obj.toString();
			
							return;
						}
						default:
							return;
	        		}
		        	// Reached only after what 1 or 2, both of which have already handed over to
		        	// OnService.
		        	mProgress.dismiss();
		        	break;
		        }
		        case 2 : { // Error
		        	switch(msg.arg2) {
		        		case 1: {
		        			// Error arg2 1 is shown as a yes/no question. Its text comes from the
		        			// extended error when one exists, otherwise from msg.obj cast to
		        			// String.
		        			String tokenStr = NimbusService.getExtendedError(msg);
		        			
		        			if(tokenStr == null) {
		        				tokenStr = (String)msg.obj;
		        			}
		        			
		        			
		        			AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Site_Details.this);
		        	    	
		        	        builder.setMessage(tokenStr)
		        	               .setCancelable(false)
		        	               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		        	                   public void onClick(DialogInterface dialog, int id) {
		        	                		// Yes repeats serviceStart with the same site,
		        	                		// registration id and visit plus an extra true
		        	                		// argument. The result comes back as what 1 again.
		        	                		NimbusService.serviceStart(mHandler, 1, mSite, mGCMID, mServiceVisit, true);
		        	                		
		        	                		dialog.cancel();
		        	                   }
		        	               })
		        	               .setNegativeButton("No", new DialogInterface.OnClickListener() {
		        	                   public void onClick(DialogInterface dialog, int id) {
		        	                        dialog.cancel();
		        	                   }
		        	               });
		        	        AlertDialog alert = builder.create();
		        	        alert.show();
		        			break;
		        		}
		        		default: {
		        			NimbusService.showErrorDialog(Activity_Site_Details.this, msg);
		        			break;
		        		}
		        	}
		        	
		        	// Every error path closes the progress dialog, even while the retry question
		        	// is still showing.
		        	mProgress.dismiss();
    	    		
		        	break;
		        }
           
			}
	    }
	};
	
	/**
	 * Runs the start path when the site has no started service, or when a new service is wanted
	 * and there is no Service_Id. Otherwise it opens the service screen. Example: started true,
	 * Service_Id null, newService true takes the start path, while the same state with newService
	 * false opens Activity_Service.
	 */
	private void OnService(ScheduledVisit visit, boolean newService) {
		ServiceDebugLog.i("NimbusService", ((newService) ? "UI: Service Site: " : "UI: View Site: ") + mSite.Name + "(" + mSite.getID() + ")");
		
		mServiceVisit = visit;
		
		if((mSite.getServiceStarted() == false) || (mSite.Service_Id == null && newService == true)) {
			// Only a site with no Service_Start asks for confirmation before being put into
			// Service mode. A site that already has a start time goes to StartService directly.
			if(mSite.Service_Start == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage("This equipment is not in Service mode. If you proceed then it will be put into Service mode, are you sure?")
		    			.setCancelable(false)
		    			.setPositiveButton("Service mode", new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int id) {
		    					StartService();
		    				}
		    			})
		    			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int id) {
		    					dialog.cancel();
		    				}
		    			});
		    	AlertDialog alert = builder.create();
		    	alert.show();
			} else {
				StartService();
			}
		} else {
			Intent intentForm = new Intent(this, Activity_Service.class);
			
			intentForm.putExtra(Activity_Site_Details.EXTRA_SITE_ID, mSite.getID());
			
			// The service is resumed on this site before the service screen is launched.
			NimbusService.serviceResume(mSite);
			
			startActivity(intentForm);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}
	
	/**
	 * Called on connection, on a new intent and on every resume, so repeated calls must not pile
	 * up rows. Earlier summary rows are therefore removed before new ones are added.
	 */
	private void RefreshDetails() {	
		{ // Service button
			Button button = (Button)findViewById(R.id.serviceButton);
			Button buttonView = (Button)findViewById(R.id.viewButton);
			
			// Start and View are offered when there is no started service, or a started one
			// without a Service_Id. Resume hides View.
			if(mSite.getServiceStarted() == false || mSite.Service_Id == null) {
				button.setText("Start Service");
				buttonView.setVisibility(Button.VISIBLE);
				
				// A site with a Toc but no Service_Id offers only View.
				if(mSite.Service_Id == null && mSite.Toc != null) {
					button.setVisibility(Button.GONE);
				} else {
					button.setVisibility(Button.VISIBLE);
				}
			} else {
				button.setText("Resume Service");
				buttonView.setVisibility(Button.GONE);
				button.setVisibility(Button.VISIBLE);
			}
		}
		
		{ // End service button
			Button button = (Button)findViewById(R.id.endButton);
			
			// End appears whenever getServiceStarted is true, including the case with no
			// Service_Id, which endServiceVisitButtonClick ends locally.
			if(mSite.getServiceStarted() == true) {
				button.setText("End");
				button.setVisibility(Button.VISIBLE);
			} else {
				button.setVisibility(Button.GONE);
			}
		}
		
		((TextView)findViewById(R.id.siteDetails)).setText(mSite.Name + "\n" + mSite.Client.name);
		((TextView)findViewById(R.id.panelDetails)).setText(String.format("%s", mSite.Protocol.name));
		String serviceDetail = (mSite.Service_Start == null) ? "Not in Service" : mSite.Service_Start;
		if(mSite.Engineer != null) {
			serviceDetail += "\n" + "By " + mSite.Engineer.name;
		}
		((TextView)findViewById(R.id.serviceDetails)).setText(serviceDetail);
		((TextView)findViewById(R.id.visitDetails)).setText((mSite.ActiveVisit != null) ? mSite.ActiveVisit.formatName(mSite) : "Unscheduled");
		
		TextView testingDetails = ((TextView)findViewById(R.id.testingDetails));
		
		// Summary rows of an earlier refresh go, whether or not the service is started. The loop
		// walks backwards so removals don't shift the rows still to be visited. Only rows tagged
		// as SiteSummary are taken out, and the fixed rows of the layout stay.
		TableLayout table = (TableLayout)findViewById(R.id.table);
		for(int i = table.getChildCount() - 1; i >= 0; --i) {
			if(table.getChildAt(i).getTag() instanceof SiteSummary) {
				table.removeViewAt(i);
			}
		}
		
		if(mSite.getServiceStarted()) {
			mSite.generateTestingReport();
			
			// Counts only assets that were actually tested. Example: 8 tested, 2 unable to test
			// and 12 assets give 6 / 12 * 100 and the text "50% (6 of 12)".
			float percentage = (float)(mSite.Testing_Tested - mSite.Testing_UnableToTest) / (float)mSite.Testing_NumAssets * 100.0f; 
			
			testingDetails.setText(String.format("%.0f%% (%d of %d)", percentage, (mSite.Testing_Tested - mSite.Testing_UnableToTest), mSite.Testing_NumAssets));
			
			// Adds one inflated row per summary entry. Each row's tag holds its SiteSummary so the
			// next refresh can find and remove it.
			Map<Integer, SiteSummary> summary = mSite.generateSiteSummary();
			
			for (Map.Entry<Integer, SiteSummary> entry : summary.entrySet()) {
				View entryView = LayoutInflater.from(this).inflate(R.layout.summary_entry, null);
				
				TextView label = (TextView)entryView.findViewById(R.id.label);
				TextView detail = (TextView)entryView.findViewById(R.id.detail);
				
				label.setText(entry.getValue().Label);
				detail.setText(String.format("Tested %d of %d", entry.getValue().Tested, entry.getValue().Count));
				
				entryView.setTag(entry.getValue());
				
				table.addView(entryView);
			}
		} else {
			testingDetails.setText("Not Started");
		}
	}

	/**
	 * Rebuilds the task rows of the end dialog view. This runs when the dialog first shows and
	 * after every Next or Previous. Rows are inserted right after tasksRow in mTasks order. The
	 * row at mCurrentTask is activated and gets a new 100dp EditText that becomes mEditText, while
	 * the other rows show their saved comments.
	 */
	private void RefreshTasks(View view) {
		View row = view.findViewById(R.id.tasksRow);
		
		// With no site tasks the header row is hidden and mTasks is left as it is.
		if(mSite.Tasks == null || mSite.Tasks.length <= 0) {
			row.setVisibility(View.GONE);
			
			return;
		}
		
		TableLayout table = (TableLayout)view.findViewById(R.id.endVisitTable);
		
		// Only rows tagged with a ServiceTask are removed, so fixed rows of the layout stay.
		for(int i = table.getChildCount() - 1; i >= 0; --i) {
			if(table.getChildAt(i).getTag() instanceof ServiceTask) {
				table.removeViewAt(i);
			}
		}
		
		// Reassigned from the site on each call, then the message task is appended. The last step
		// is therefore the confirmation text with an optional comment.
		mTasks = mSite.getEndServiceTasks();
		
		ServiceTask message = new ServiceTask();
		
		message.desc = mAdditionalTaskMessage;
		message.id = -1;
		message.required = false;
		
		mTasks.add(message);
		
		// Insertion starts just below the header row. The index grows with each row so the table
		// order matches the list order.
		int index = table.indexOfChild(row) + 1;
		int i = 0;

		for(ServiceTask task : (List<ServiceTask>)mTasks) {
			View entryView = LayoutInflater.from(this).inflate(R.layout.task_entry, null);
					
			TextView detail = (TextView)entryView.findViewById(R.id.detail);
			
			detail.setText(task.desc);
			
			ImageView iconView = (ImageView)entryView.findViewById(R.id.icon);
			
			// task.id is the key into mTaskResults, so the message task's answer is stored under
			// -1.
			ServiceTaskResult result = (mTaskResults != null) ? (ServiceTaskResult)mTaskResults.get(task.id) : null;
			
			TextView response = (TextView)entryView.findViewById(R.id.response);
			
			// Saved comments show as read-only text on every row except the current one, where
			// they prefill the edit box instead.
			if(result != null && mCurrentTask != i) {
				response.setText(result.comments);
				response.setVisibility(View.VISIBLE);
			} else {
				response.setVisibility(View.GONE);
			}
			
			if(mCurrentTask == i) {				
				entryView.setActivated(true);
	
				EditText editText = new EditText(this);
				if(result != null) {
					editText.setText(result.comments);
				}
				
				LinearLayout layout = (LinearLayout)response.getParent();
				
				// Converts 100dp to pixels for the current display density.
				int h = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
				
				layout.addView(editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
				editText.requestFocus();
				
				mEditText = editText;
			}
			
			entryView.setTag(task);
			
			table.addView(entryView, index);
			++index;
			++i;
		}
	}
	
	/**
	 * Registers with GcmLibrary using mHandler. The id arrives later as what 100, which starts the
	 * service. The progress dialog is shown only when register returns true, and nothing else
	 * happens here when it returns false.
	 */
	private void StartService() {
		mGcmLib = new GcmLibrary();
    	if(mGcmLib.register(this, mHandler, NimbusService.getGCMServer())) {
    		mProgress = new ProgressDialog(this);
	        mProgress.setTitle("Registering...");
	        mProgress.setMessage("Please wait.");
	        mProgress.setCancelable(false);
	        mProgress.setIndeterminate(true);
	        mProgress.show();
    	} 
	}
	
	/**
	 * Called only from nextTaskButton once the last step is passed. Code 3 makes the handler close
	 * the progress dialog and finish the screen.
	 */
	private void endServiceVisit(String endVisitComment, boolean sendReport) {
		mGcmLib = new GcmLibrary();
		mGcmLib.unregister(this, NimbusService.getGCMServer());
    	
    	// mTaskResults is null on the plain path and holds the answers on the question path.
    	NimbusService.serviceEnd(mSite, endVisitComment, sendReport, mTaskResults, mHandler, 3);
    	
    	mProgress = new ProgressDialog(this);
        mProgress.setTitle("Ending service...");
        mProgress.setMessage("Please wait.");
        mProgress.setCancelable(false);
        mProgress.setIndeterminate(true);
        mProgress.show();
	}
	
	/**
	 * A site without Service_Id is ended locally right away, with an empty comment, no report and
	 * no handler, and the screen closes. Otherwise the method builds a confirmation text and an
	 * end dialog.
	 */
	private void endServiceVisitButtonClick() { // End service visit Button Click
		if(mSite.Service_Id == null) {
			NimbusService.serviceEnd(mSite, "", false, null, null, 0);
			
			Activity_Site_Details.this.finish();
    		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    	} else {
	    	String message;
	    	
	    	if(mSite.AutoPassDevices == true) {
	    		// Example: 10 assets with 7 tested in this service gives "auto pass 3 devices".
	    		if(mSite.Testing_ThisService < mSite.Testing_NumAssets) {
	    			message = "Are you sure you want to auto pass " + (mSite.Testing_NumAssets - mSite.Testing_ThisService)  + " devices and end the servicing of this equipment?";
	    		} else {
	    			message = "Are you sure you want to end the servicing of this equipment?";
	    		}
	    	} else {
		    	if(mSite.Testing_Tested < mSite.Testing_NumAssets) {
		    		message = "There are some devices which haven't been tested, are you sure you want to end the servicing of this equipment?";
		    	} else {
		    		message = "Are you sure you want to end the servicing of this equipment?";
		    	}
	    	}
	    	
	    	// Each opening restarts at the first task with fresh answers.
	    	mCurrentTask = 0;
	    	mTaskResults = null;
	    	
	    	int contentView = R.layout.end_servicing;
			
			// Whether the site has end-of-service tasks decides the layout and whether answers are
			// collected.
			if(mSite.getEndServiceTasks().size() > 0) {
				contentView = R.layout.end_service_questions;
				
				mTaskResults = new HashMap();
				
				if(mSite.TaskResults != null) {
					for(ServiceTaskResult result : mSite.TaskResults) {
						mTaskResults.put(result.id, result);
					}
				}
			}
			
			mEndVisitView = LayoutInflater.from(this).inflate(contentView, null);
	    	mEditText = (EditText)mEndVisitView.findViewById(R.id.commentText);

	    	TextView messageView = (TextView)mEndVisitView.findViewById(R.id.message);
	    	CheckBox serviceReport = (CheckBox)mEndVisitView.findViewById(R.id.serviceReport);
	    	
	    	// An empty list makes the plain path end on the first positive press. The question
	    	// path replaces it inside RefreshTasks.
	    	mTasks = new ArrayList();
	    	
			AlertDialog.Builder builder;
			
			if(contentView == R.layout.end_service_questions) {
				// The confirmation text becomes the description of the final question.
				mAdditionalTaskMessage = message;
				
				RefreshTasks(mEndVisitView);
				
				builder = new AlertDialog.Builder(this);
				
				builder.setView(mEndVisitView)
						.setCancelable(false)
						.setPositiveButton("Next", new DialogInterface.OnClickListener() {  
		                	   // Left empty because real handlers are set on the buttons after the
		                	   // dialog is shown.
		                	   public void onClick(DialogInterface dialog, int id) {
		                		   
		                	   }  
		                })
		               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        
		                   }
		               });
			} else {
				mEditText.setHint("Please provide some comments for this visit...");
				messageView.setText(message);
				
				builder = new AlertDialog.Builder(this);
		    	
				builder.setView(mEndVisitView)
		    			.setCancelable(false)
		    			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int id) {
		    					
		    				}
		    			})
		    			.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int id) {
		    					dialog.cancel();
		    				}
		    			});
			}
						
	    	final AlertDialog dialog = builder.create();
	        dialog.show();
	        // Setting the listener on the shown dialog's button replaces the builder's
	        // dismiss-on-click, so the dialog stays open after a failed required check and between
	        // steps. mEditText is read at click time because RefreshTasks swaps it on each step.
	        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	nextTaskButton(dialog, mEditText.getText().toString(), serviceReport.isChecked());
	            }
	        });
			
	        // Only the question flow reroutes the negative button to step back. The plain path
	        // keeps No, which cancels.
	        if(contentView == R.layout.end_service_questions) {
	        	dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	previousTaskButton(dialog);
		            }
		        });
	        }
    	}
	}
	
	/**
	 * Stores the current answer and advances. Trace with 2 real tasks plus the message task (size
	 * 3): two Next presses reach index 2 and the button reads End Visit, and a third press reaches
	 * 3 ≥ 3 and ends the visit, passing that last text as the visit comment. On the plain path the
	 * size is 0, so nothing is stored, the index becomes 1 and the visit ends.
	 */
	private void nextTaskButton(AlertDialog dialog, String message, boolean sendReport) {
		if(mCurrentTask < mTasks.size()) {
			ServiceTask task = (ServiceTask)mTasks.get(mCurrentTask);
			
			if(task.required == true) {
				// A required task needs at least 2 characters. Otherwise an alert shows and the
				// step does not advance.
				if(StringUtils.isEmpty(message) || message == null || message.length() < 2) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Site_Details.this);
			    	builder.setMessage("This field is required, please enter at least 2 characters")
			    			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			    				public void onClick(DialogInterface dialog, int id) {
			    					dialog.cancel();
			    				}
			    			});
			    	AlertDialog alert = builder.create();
			    	alert.show();  
					return;
				}
			}
			
			// mCurrentTask < mTasks.size() is reached only on the question path, since the plain
			// path's list is empty, so mTaskResults is non-null here.
			ServiceTaskResult result = (ServiceTaskResult)mTaskResults.get(task.id);
			
			if(result == null) {
				result = new ServiceTaskResult();
				mTaskResults.put(task.id, result);
			}
			
			// Each stored answer gets a server-adjusted timestamp, the typed text and result "P".
			result.created_at = ServiceNimbusCore.getJSONStringFromDate(NimbusService.AdjustToServerTime(new Date()));
			result.comments = message;
			result.result = "P";
		}
		++mCurrentTask;
		
		// size < 1 covers the plain path, which has no tasks.
		if(mTasks.size() < 1 || mCurrentTask >= mTasks.size()) {
			endServiceVisit(message, sendReport);
			dialog.cancel();
		} else {
			RefreshTasks(mEndVisitView);
			
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("Previous");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText((mCurrentTask == (mTasks.size() - 1)) ? "End Visit" : "Next");
		}
	}
	
	/**
	 * Steps back one task, or closes the dialog from the first task. Answers are stored only by
	 * Next, so the rebuilt rows show what was last saved for each task.
	 */
	private void previousTaskButton(AlertDialog dialog) {
		if(mCurrentTask > 0) {
			--mCurrentTask;
			RefreshTasks(mEndVisitView);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Next");
			
			if(mCurrentTask == 0) {
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("Cancel");	
			}
		} else {
			dialog.cancel();
		}
	}

	/**
	 * Lists the visits for selection. Position 0 is a fixed "Unscheduled Visit" row whose item is
	 * null, and position p ≥ 1 maps to data index p - 1. Example: 3 visits give 4 rows.
	 */
	public class VisitsAdapter extends BaseAdapter {
	    int layoutResourceId;
	    Context context;
	    ArrayList data;
	    Site site;

	    public VisitsAdapter(Context context, int layoutResourceId, Site site, ArrayList data) {
	        this.layoutResourceId = layoutResourceId;
	        this.context = context;
	        this.site = site;
	        this.data = data;
	    }

	    @Override
		public int getCount() {
			return data.size() + 1;
		}

		@Override
		public ScheduledVisit getItem(int position) {
			if(position == 0)
				return null;
			
			return ((ScheduledVisit)data.get(position - 1));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View row = convertView;

	        ScheduledVisit item = getItem(position);
	        
	        if(row == null) {
	            // The context is cast to Activity to inflate a new row when no recycled row is
	            // given.
	            LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
	            row = inflater.inflate(layoutResourceId, parent, false);
	        }
	        
	        CheckedTextView textView = (CheckedTextView)row.findViewById(R.id.name);
	        
	        if(item != null) {
	        	textView.setText(item.formatName(site));
	            textView.setChecked(item.Complete);
	        } else {
	        	textView.setText("Unscheduled Visit");
	            textView.setChecked(false);
	        }
        
            textView.setTextColor(0xFF808080);
            
            // The row's tag is its list position.
            row.setTag(position);
	        
	        return row;
	    }
	    
	}
	
	@Override
	int getContentView() {
		return R.layout.site_details;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Uses the same slide transition as the other exits from this screen.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the back button is wired here. The other buttons wait for OnServiceConnected
        // because their handlers need mSite.
        super.onCreate(savedInstanceState);
	    
	    ImageButton btnBack = (ImageButton)findViewById(R.id.backButton);
	    btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	onBackPressed();
            }
        });
    }
	
	@Override
	protected void OnServiceConnected() {
		super.OnServiceConnected();
				
		Bundle extras = getIntent().getExtras();
		
		Integer id = (Integer)extras.get(EXTRA_SITE_ID);
		
		mSite = NimbusService.getSite(id);
		
		if(mSite == null) {
			finish();
			return;
		}
		
		mChanged = false;
		
		RefreshDetails();
		
		Button button = (Button)findViewById(R.id.serviceButton);
		
		button.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View view) {
    	    	// Servicing needs Has_Device and a Service_Id. Otherwise a message explains why it
    	    	// cannot start.
    	    	if(mSite.Has_Device && mSite.Service_Id != null) {
					mVisits = mSite.getVisitsFor(NimbusService.SignedInEngineer);
					
					boolean alreadyStarted = mSite.getServiceStarted() && mSite.Service_Id != null;
					
			    	// An already started service, or no scheduled visits, skips the selection and
			    	// continues with no visit.
			    	if(alreadyStarted || mVisits.size() <= 0) {
			    		NimbusService.updateReminder(false, false);
			    		
			    		OnService(null, true);
			    	} else {		    		
			    		View selectView = LayoutInflater.from(Activity_Site_Details.this).inflate(R.layout.select_visit, null);
			    		
			    		final ListView listView = (ListView)selectView.findViewById(R.id.listView);
			    		
			    		VisitsAdapter adapter = new VisitsAdapter(Activity_Site_Details.this, R.layout.visit_entry, mSite, mVisits);
			    		listView.setAdapter(adapter);
			    		
			    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							
							@Override
							public void onItemClick(AdapterView parent, View view, int position, long id) {
								// The tapped position is also kept in the list's tag as a second
								// record of the choice.
								listView.setItemChecked(position, true);
								listView.setTag(position);
							}
						});
			    		
			    		AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Site_Details.this);
			    		
			    		builder.setTitle("Please select a visit")
			    				.setView(selectView)
			    				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
					                   public void onClick(DialogInterface dialog, int id) {
					                	   
					                   }  
					                })
					               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					                   public void onClick(DialogInterface dialog, int id) {
					                        dialog.cancel();
					                   }
					               });
			    		
			    		final AlertDialog dialog = builder.create();
			            dialog.show();
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The list's first row is the unscheduled visit, so positions are shifted by one
                                int checkedPosition = listView.getCheckedItemPosition() - 1;
			                	Object tag = listView.getTag();
			                	
			                	// No tag gives -2, meaning nothing was tapped, and the tag wins
			                	// when the two records differ. Example: tapping the first row
			                	// gives tag 0 → -1, an unscheduled visit, and tapping row 3 picks
			                	// mVisits index 2.
			                	int tagPosition = (tag != null) ? ((Integer)tag).intValue() - 1 : -2;
			                	
			                	if(checkedPosition != tagPosition) {
			                		ServiceDebugLog.i("NimbusService", "UI: getCheckedItemPosition: " + checkedPosition + ", getTag: " + tagPosition);
			                		
			                		checkedPosition = tagPosition;
			                	}
			                	
			                	ServiceDebugLog.i("NimbusService", "UI: Visit: " + checkedPosition + " selected, starting service...");
			                	
			                	if(checkedPosition == -2) {
			                		AlertDialog.Builder builder1 = new AlertDialog.Builder(Activity_Site_Details.this);
			        		    	builder1.setMessage("Please select a visit")
			        		    			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			        		    				public void onClick(DialogInterface dialog, int id) {
			        		    					dialog.cancel();
			        		    				}
			        		    			});
			        		    	AlertDialog alert = builder1.create();
			        		    	alert.show();
			        		    	return;
			                	}
			                	
			                	// -1 maps to a null visit, which means unscheduled.
			                	ScheduledVisit visit = (checkedPosition >= 0) ? (ScheduledVisit)mVisits.get(checkedPosition) : null;
			                	
			                	if(visit != null && visit.Complete == true) {
			                		
			                		AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Site_Details.this);
			                    	
			                        builder.setMessage("This visit has already been completed, are you sure you wish to start this visit?")
			                               .setCancelable(false)
			                               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			                                   public void onClick(DialogInterface dialog, int id) {
			                                	   OnService(visit, true);
			                                   }
			                               })
			                               .setNegativeButton("No", new DialogInterface.OnClickListener() {
			                                   public void onClick(DialogInterface dialog, int id) {
			                                        dialog.cancel();
			                                   }
			                               });
			                        AlertDialog alert = builder.create();
			                        alert.show();  
			                		} else {
			                			OnService(visit, true);
			                        }
			                        // The selection dialog closes in both branches, even while the
			                        // completed-visit question is showing.
			                        dialog.dismiss();
			                    }

                        });
			    	}
			    	
    	    	} else {
	    			String failMessage = (mSite.Protocol.isAssetManagement()) ? "The subscription has expired or hasn't been activated, there must be an upto date subscription to service an Asset Management site!" : "There is no Gateway or Mobile visit active for this equipment, please connect a Gateway or start a Mobile visit! If you have an active Mobile visit, please end the visit and start a new visit.";
	    			
	    			ServiceDebugLog.i("NimbusService", "UI: Service Site: " + mSite.Name + "(" + mSite.getID() + ") - " + failMessage);
	    			
	    			AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Site_Details.this);
	    	    	builder.setMessage(failMessage)
	    	    			.setCancelable(false)
	    	    			.setNegativeButton("ok", new DialogInterface.OnClickListener() {
	    	    				public void onClick(DialogInterface dialog, int id) {
	    	    					dialog.cancel();
	    	    				}
	    	    			});
	    	    	AlertDialog alert = builder.create();
	    	    	alert.show(); 
    	    	}
    	    }
    	});
		
		button = (Button)findViewById(R.id.viewButton);
    	
    	button.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View view) {
    	    	// A started site goes straight to OnService with newService false. Otherwise,
    	    	// after confirmation, serviceView runs with code 2, and its success reaches
    	    	// OnService through the handler.
    	    	if(mSite.getServiceStarted()) {
    	    		OnService(null, false);
    	    	} else {
    	    		AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Site_Details.this);
    		    	builder.setMessage("View equipment will not register you for notifications or allow testing, its only to view servicing or edit assets.\n\nStart Service does allow servicing and notifications. Proceed with view only?")
    		    			.setCancelable(false)
    		    			.setPositiveButton("View", new DialogInterface.OnClickListener() {
    		    				public void onClick(DialogInterface dialog, int id) {
    		    					mProgress = new ProgressDialog(Activity_Site_Details.this);
    					        	mProgress.setTitle("Downloading servicing...");
    					        	mProgress.setMessage("Please wait.");
    					        	mProgress.setCancelable(false);
    					        	mProgress.setIndeterminate(true);
    					        	mProgress.show();
    					        	
    					        	NimbusService.serviceView(mHandler, 2, mSite);
    		    				}
    		    			})
    		    			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		    				public void onClick(DialogInterface dialog, int id) {
    		    					dialog.cancel();
    		    				}
    		    			});
    		    	AlertDialog alert = builder.create();
    		    	alert.show();  	
    	    	}
    	    }
    	});
		
		button = (Button)findViewById(R.id.endButton);
		
		button.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View view) {
    	    	endServiceVisitButtonClick();
    	    }
    	});
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the old one so getIntent reads the new site id. The button
		// listeners set earlier stay, and they read mSite.
		setIntent(intent);
		
		Bundle extras = getIntent().getExtras();
		Integer id = (Integer)extras.get(EXTRA_SITE_ID);
		
		mSite = NimbusService.getSite(id);
		if(mSite == null) {
			finish();
			return;
		}
		RefreshDetails();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// mSite stays null until the service connects, so refreshing waits for OnServiceConnected,
		// which does the first refresh itself.
		if(mServiceConnected) {
			RefreshDetails();
		}
	}
	
    @Override
    protected void onStop() {
        super.onStop();
        
    }
    
    @Override
    protected void updateState() {
    	super.updateState();
    }
}
