/*
 * Shows one device of a site and records its test outcome, photo, barcodes, sound level and custom
 * column values. OnServiceConnected loads mSite and mDevice from the intent extras, wires the
 * buttons and calls RefreshDetails, which rebuilds the screen and hands the task rows to
 * RefreshTasks. The shared listener passorFailListener walks the engineer through two dialogs. It
 * stores the result on the whole device, or on the task at mCurrentTask, and then advances; once
 * past the last task, PassOrFailBasedOnTasks sums the task results into a device result. mSite and
 * mDevice must be set before any refresh, which is why onResume waits for mServiceConnected.
 */
package calsadex.android.NimbusEngineer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import calsadex.android.NimbusCore.NimbusData.EventMessage;
import calsadex.android.NimbusCore.NimbusData.ServiceTask;
import calsadex.android.NimbusCore.NimbusData.ServiceTaskResult;
import calsadex.android.NimbusCore.ServiceDebugLog;
import calsadex.android.NimbusEngineer.Database.Site;
import calsadex.android.NimbusEngineer.Database.TocEntry;

import org.joda.time.DateTime;

public class Activity_Device_Details extends ActivityBase {
	/**
	 * Keys of the intent extras; both are read back as Integer in onNewIntent and
	 * OnServiceConnected.
	 */
	public static String EXTRA_SITE_ID	= "site_id";
	public static String EXTRA_DEVICE_ID= "device_id";

	/**
	 * Looked up through NimbusService.getSite; the activity finishes when the site or the device
	 * cannot be found.
	 */
	Site	mSite;
	TocEntry	mDevice;
	boolean	mChanged;
	/**
	 * A photo result that arrives before mDevice is known is parked here and processed at the end
	 * of OnServiceConnected.
	 */
	boolean mPendingPhotoResult	= false;
	Uri	mPendingPhotoData;
	/**
	 * Static flag that picks what the next scan sets: true means the product barcode, false the
	 * main barcode. The two barcode buttons set it, and handleSetBarcode clears it only after a
	 * product code has been stored.
	 */
	static boolean mProductBarcode;

	/**
	 * Running sum and sample count of dB readings, built up by the handler.
	 */
	long				mSPLStartTime;
	int					mDBLevelSamples;
	double				mDBLevel;
	/**
	 * Shown by the find button and dismissed when the handler receives the reply with what 4.
	 */
	ProgressDialog		mProgress;
	/**
	 * True while RefreshDetails rebuilds the views, so that focus changes caused by the rebuild do
	 * not open the date picker.
	 */
	boolean				mIgnoreFocusChanged	= false;
	/**
	 * Index into mTasks of the task that the next pass or fail is stored against; -1 means the
	 * result applies to the whole device. Switching device resets it to -1.
	 */
	int					mCurrentTask		= -1;
	/**
	 * Raw list of ServiceTask, rebuilt on every RefreshTasks from getTasksForDevice.
	 */
	List				mTasks				= null;
	/**
	 * Weight last parsed by CalculateTolerance; it is stored with a task result in
	 * passorFailListener.
	 */
	double				mWeight;
	/**
	 * Toc version seen at the last RefreshDetails; updateState rebuilds the screen when the site's
	 * version moves past it.
	 */
	int					mDeviceListVersion;

    /**
     * Copies every edit of a custom weight column straight into the device's column values.
     */
    class columnTextWatcher implements TextWatcher {
        EditText  mView;

        public columnTextWatcher(EditText view) {
			super();
			mView = view;
		}

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	// The tag holds the column key and is set in RefreshDetails after the watcher is
        	// added; it is read here only when the text changes.
        	mDevice.setColumnValue(mView.getTag().toString(), s.toString());
        }
    }

    /**
     * Recomputes the percentage difference against the reference weight on each keystroke and
     * updates the pass or fail icon and the text in the same row.
     */
    class weightWatcher implements TextWatcher {
        EditText  mView;
        double mTolerance;

        public weightWatcher(EditText view, double tolerance) {
			super();
			mView = view;
			mTolerance = tolerance;
		}

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // If the text cannot be parsed, the difference stays at 100, so the icon shows failed
            // for any task tolerance below 100.
            double tolerance = 100;
        	try {
                tolerance = CalculateTolerance(s.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

            // The icon and the result text are siblings of the EditText inside the weight_entry
            // LinearLayout.
            ImageView icon = (ImageView) ((LinearLayout)mView.getParent()).findViewById(R.id.icon);
            icon.setImageResource(tolerance > mTolerance ? R.drawable.failed : R.drawable.passed);
            TextView result = (TextView) ((LinearLayout)mView.getParent()).findViewById(R.id.result);
            // Example: reference 50 and typed 52 give |100 - 104| = 4, shown as " = 4.0% diff".
            result.setText(" = " + String.format("%.1f", tolerance )+"% diff");
        }
    }

    // Handles messages sent by asynchronous services
    private final Handler mHandler = new ServiceBluetoothBarcode.BluetoothBarcodeHandler(this) {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    	    // The superclass handler runs first; the cases below react to messages from the
    	    // service.
    	    switch (msg.what) {
            case 2:
                // Each message with what 2 carries one dB reading as a Double, which is added to
                // the running sum and the sample count.
                Double _dbLevel 	= (Double) msg.obj;
                mDBLevel   			+= _dbLevel;
                mDBLevelSamples++;
                long currentTime 	= System.currentTimeMillis();
                if (currentTime-mSPLStartTime>10000) {
                }
                break;

            case 65:
                // Messages with what 65 carry the scanned code in obj and its read type in arg2.
                String code = msg.obj.toString();
                int readType = msg.arg2;

                handleSetBarcode(code, "", readType);
                // The refresh keeps any weight that has already been typed, since clearWeight is
                // false.
                RefreshDetails(false);
                break;

            case 4:
            	// Reply to the find command: arg1 1 marks success and arg1 2 an error, which is
            	// shown in a dialog. The progress dialog is dismissed in both cases.
            	switch (msg.arg1) {
				
				case 1:
					// Flipping findOn makes the next press of find send command code 12 instead of
					// 11, or the reverse.
					mDevice.findOn = !mDevice.findOn;
                    mProgress.dismiss();
					break;
					
				case 2:
                    mProgress.dismiss();
                    NimbusService.showErrorDialog(Activity_Device_Details.this, msg);
				default:
					break;
				}
            	break;
            }
    	}
    };

    /**
     * A single listener serves the pass, failed and unable buttons and tells them apart by view
     * id. It first offers a list of stock comments for the category, then a free-text comment. The
     * result goes to the device, or to the current task, after which the listener moves on.
     */
    View.OnClickListener passorFailListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final LayoutInflater li = LayoutInflater.from(Activity_Device_Details.this);

			// Validation runs before any dialog opens. The passing flag is true only for the pass
			// button, so an out-of-tolerance weight blocks only a pass.
			if (!validateInput(v.getId() == R.id.passButton))
				return;
			
			String s = "Testing?";
			// The title suffix shows a 1-based task number; for example, mCurrentTask 0 gives
			// "Task 1?".
			if (mCurrentTask != -1)
				 s = "Task " + (mCurrentTask+1) + "?";
			
			String title = "";
			View view = li.inflate(R.layout.select_entry, null);
			if (mCurrentTask != -1)
			{
				TextView label = (TextView) view.findViewById(R.id.label);
				label.setText(((ServiceTask) mTasks.get(mCurrentTask)).desc);
			}
			final ListView detail = (ListView) view.findViewById(R.id.listView);

			List dataList;
			// The button picks the comment category: UNABLETOTEST, ADVISORY or FAILED.
			if (v.getId() == R.id.unableButton) {
				title = "Unable To Test " + s;
				dataList = mSite.getCommentsForDevice( mDevice, "UNABLETOTEST" );
			} else {
				if (v.getId() == R.id.passButton) {
					title = "Pass " + s;
					dataList = mSite.getCommentsForDevice( mDevice, "ADVISORY" );
				} else {
					title = "Fail " + s;
					dataList = mSite.getCommentsForDevice( mDevice, "FAILED" );
				}
			}
			CommentsAdapter adapter = new CommentsAdapter(Activity_Device_Details.this, android.R.layout.simple_list_item_single_choice, dataList);
			detail.setAdapter(adapter);
			
			final String sDialogTitle = title;
			AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Device_Details.this);
			builder.setTitle(title).setView(view)
			.setPositiveButton("Yes",
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				final ListView detail = (ListView) view.findViewById(R.id.listView);
				
				// getCheckedItemPosition is negative when nothing is checked. The Yes button stays
				// disabled until an item is clicked, so this return is only a guard.
				long index = detail.getCheckedItemPosition();
            	String passOrFail = "U";
            	if (v.getId() == R.id.unableButton) {
            		passOrFail = "U";
            	} else {
	            	if (v.getId() == R.id.passButton)
	            		passOrFail = (detail.getCheckedItemPosition()==0) ? "P" : "A";
	            	else
	            		passOrFail = "F";
            	}

				if (index<0)
					return;
				// The text of the chosen list entry becomes the first line of the stored comment;
				// the free text is added below it after a newline.
				final String sOuterComment = detail.getItemAtPosition(detail.getCheckedItemPosition()).toString();
				final String sPassOrFail = passOrFail;

            	String title = sOuterComment;
            	LayoutInflater li = LayoutInflater.from(Activity_Device_Details.this);
                final View view = li.inflate(R.layout.comment_entry, null);
                final EditText comments = (EditText) view.findViewById(R.id.commentText);
            	String hint = "";
            	if (v.getId() == R.id.unableButton) {
            		title += " (unable to test)";
            		hint = "Eg. description of why unable to test.";
            	} else {
                	if (v.getId() == R.id.passButton) {
                		// Picking the first entry keeps the outer title, for example "Pass Task
                		// 2?", and leaves the hint empty.
                		if (detail.getCheckedItemPosition()==0)
                			title = sDialogTitle;
                		else {
                    		title += " (advisory)";
                    		hint = "Eg. advisory, materials required, time required, etc.";
                		}
                	} else {
                		title += " (failed)";
                		hint = "Eg. description of failure, height from floor, materials required, time required, etc.";
                	}
            	}

        		// The hint starts with "Optional" unless the entry is "Other", in which case the
        		// free text is required.
        		hint = (sOuterComment.equals("Other")) ? hint : ("Optional\n" + hint);
        		comments.setHint(hint);

       	        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Device_Details.this);
       	        builder.setTitle(title).setView(view)
       	        .setPositiveButton("Ok",
       	            new DialogInterface.OnClickListener() {
       	                public void onClick(DialogInterface dialog, int id) {
       	                	String sInnerComment = comments.getText().toString();
       	                	// With no current task, the result is stored on the whole device and
       	                	// the activity closes.
       	                	if (mCurrentTask==-1) {
       	                		mDevice.setTested( mSite, sPassOrFail, sOuterComment+"\n"+sInnerComment );
       	                		finish();
       	                	}
       	                	else {
       	        				// The task result carries mWeight from the last
       	        				// CalculateTolerance. Example: with 3 tasks and index 2 being
       	        				// recorded, mCurrentTask becomes 3, which equals the size, so the
       	        				// tasks are summed and the activity finishes.
       	        				mDevice.setTaskResult( mSite, (ServiceTask) mTasks.get(mCurrentTask), sPassOrFail, sOuterComment+"\n"+sInnerComment, mWeight );
       	                		mCurrentTask++;
       	            			if (mCurrentTask<mTasks.size())
       	            				RefreshTasks(true, true);
       	            			else {
       	                			PassOrFailBasedOnTasks();
       	                    		finish();
       	                		}
       	                	}
       	                	dialog.dismiss();
       	                }
       	            })
       	        .setNegativeButton("Cancel",
       	            new DialogInterface.OnClickListener() {
       	                public void onClick(DialogInterface dialog, int id) {
       	                    dialog.cancel();
       	                }
       	            });

       	        final AlertDialog commentDialog = builder.create();
       	     // For "Other", OK starts disabled, and the text watcher below enables it once
       	     // something is typed.
       	     commentDialog.setOnShowListener(new DialogInterface.OnShowListener() {

               @Override
               public void onShow(DialogInterface dialog) {
            	   if (sOuterComment.equals("Other"))
	                   commentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
               }
           });
 

       	     comments.addTextChangedListener(new TextWatcher() {
         		@Override
         		public void afterTextChanged(Editable arg0) {
         		}

         		@Override
         		public void beforeTextChanged(CharSequence arg0, int arg1,
         				int arg2, int arg3) {
         		}

         		@Override
         		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
         				int arg3) {
         			// && binds tighter than ||, so OK is enabled when text is present or when the
         			// entry is not "Other".
         			commentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(comments.getText()!=null && comments.getText().length()>0 || !sOuterComment.equals("Other"));
         		}});

         		commentDialog.show();
			}
			})
			.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}
			);

			final AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

		        @Override
		        public void onShow(DialogInterface dialog2) {
		            // Yes stays disabled until an item in the list is clicked.
		            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		        }
		    });

			dialog.show();

			detail.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView arg0, View arg1, int arg2,
						long arg3) {
		            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			});

		}
    };

    /**
     * Swaps the sides so that width is the longer one; portrait and landscape photos are then
     * measured against the same landscape target. The smaller of the two rounded ratios is
     * returned, so neither side is cut far below its target. Example: 3000x4000 becomes 4000x3000,
     * and against 1200x900 both ratios are round(3.33) = 3, which gives 3. A result of 0, as with
     * 1250x100, is treated by BitmapFactory as 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int t = height;
        if (height>width) {
        	t=width;
        	width = height;
        	height = t;
        }
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int widthRatio = Math.round((float) width / (float) reqWidth);
            int heightRatio = Math.round((float) height / (float) reqHeight);
            inSampleSize = (widthRatio < heightRatio) ? widthRatio : heightRatio;
        }
        return inSampleSize;
    }

	/**
	 * Parses the typed weight into mWeight as a side effect and returns |100 -
	 * weight/reference*100|. The reference comes from the device's "weight" column, and a missing
	 * or empty value is treated as "0". Example: reference 50 and weight 45 give 90% and a return
	 * of 10. A parse failure is rethrown as "Invalid weight", and validateInput shows that
	 * message.
	 */
	private double CalculateTolerance(String sWeight) throws Exception {
		try {
			mWeight = Double.parseDouble(sWeight);
		} catch (Exception e) {
			throw new Exception("Invalid weight", e);
		}
		String sReferenceWeight = mDevice.TocColumnValues.get("weight");
		if (sReferenceWeight==null || sReferenceWeight.isEmpty())
			sReferenceWeight = "0";
		double referenceWeight = Double.parseDouble(sReferenceWeight);
		double diff = Math.abs(100 - ((mWeight / referenceWeight) * 100));
		return diff;
	}

	/**
	 * If the scanned code belongs to a device of the site, the screen switches to that device and
	 * records how and when the code was read. Otherwise the code is assigned to the current
	 * device, either as its product code or as its main code. Any exception is shown in a dialog.
	 */
	private void handleSetBarcode(String code, String type, int readType) {

		if (code == null) {
			return;
		}
		try {
			TocEntry device = mSite.getDeviceByBarcode(code, null, false);
			if (device != null) {
				// Another device's tasks start again from its first.
				if (device != mDevice)
					mCurrentTask = -1;
				mDevice = device;
				mDevice.CodeReadType = readType;
				mDevice.CodeReadTime = DateTime.now();
			} else {
				if (mProductBarcode) {
					// An existing product code cannot be overwritten by scanning; the exception
					// message reaches the dialog below.
					if (mDevice.ProductCode != null)
						throw new Exception(
								"The product barcode is already set, please Edit the asset to change it");
					mDevice.setProductBarCode(mSite, code, type);
					// The flag is cleared only after a successful set, so after a failure the next
					// scan is still treated as a product code.
					mProductBarcode = false;
				} else {
					// An unknown code is ignored without a message when the device already has a
					// main code.
					if (mDevice.Code == null)
						mDevice.setBarCode(mSite, code, type);
				}
			}
		} catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(e.getMessage())
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			builder.create().show();
		}
	}

	/**
	 * Called by both barcode buttons when the Bluetooth trigger returns 0.
	 */
	private void performBarcodeScan() {
        NimbusService.mBluetoothBarcodeService.PerformGmsBarcodeScan();
	}

	/**
	 * A null uri means the camera has already written the device's image file, because the camera
	 * intent was given that file as EXTRA_OUTPUT. A gallery uri is first decoded and written to
	 * the same file as JPEG. The file is then subsampled, shown, written back and recorded on the
	 * device. Any failure shows a toast and clears the image reference.
	 */
	private void processPhotoResult(Uri uri) {
		
		final File file = getImageFile();
        try {

        	if (uri!=null) {
	            final InputStream imageStream = getContentResolver().openInputStream(uri);
	            final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
	            imageStream.close();

	            try (FileOutputStream out = new FileOutputStream(file)) {
	            	selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
	            }
        	}

	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        // A bounds-only decode fills outWidth and outHeight without loading the pixels.
	        BitmapFactory.decodeFile( file.getPath(), options);

	        // Calculate inSampleSize
	        options.inSampleSize = calculateInSampleSize(options, 1200, 900);

	        // Decode bitmap with inSampleSize set
	        options.inJustDecodeBounds = false;
	        Bitmap sampledImage = BitmapFactory.decodeFile( file.getPath(), options);
        
	        ImageView photo = (ImageView) findViewById(R.id.photoButton);
            photo.setImageBitmap(sampledImage);
            photo.setVisibility(View.VISIBLE);

            // Overwrites the full-size file with the subsampled bitmap, so the stored photo is the
            // smaller version.
            FileOutputStream out2 = new FileOutputStream(file);
            sampledImage.compress(Bitmap.CompressFormat.JPEG, 100, out2);
            out2.close();

            mDevice.setImageUri(mSite, Uri.fromFile(file).toString());
        } catch (final Exception e) {
			e.printStackTrace();
			Toast.makeText( getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			// On failure, the field on the in-memory device is cleared directly.
			mDevice.ImageUri = null;
		}
	}

	/**
	 * Runs two checks and reports the first failure in a dialog, returning false. A manufactured
	 * date is required unless lcs_type is "Other". When the current task has type 3, its weight
	 * must be within tolerance for a pass. CalculateTolerance runs even for fail and unable, so a
	 * weight that cannot be parsed blocks those too.
	 */
	private boolean validateInput(boolean passing) {
		try {
			Map<String, String> columns = mSite.TocColumns;
			if (columns != null) {
				for (Map.Entry<String, String> entry : columns.entrySet()) {
					String value = mDevice.TocColumnValues.get(entry.getKey());
					if (entry.getKey().equals("ext_manufactured_date") && (value == null || value.isEmpty())
							&& !mDevice.Entry.lcs_type.equals("Other"))
						throw new Exception(entry.getValue() + " is required, please enter a valid date");
				}
			}
			// Only the current task's weight field has the id R.id.weight, so that field is the
			// one read here.
			if (mCurrentTask != -1 && ((ServiceTask) mTasks.get(mCurrentTask)).type == 3) {
				EditText weightEdit = (EditText) findViewById(R.id.weight);
				double diff = CalculateTolerance(weightEdit.getText().toString());
				double tolerance = ((ServiceTask) mTasks.get(mCurrentTask)).tolerence;
				// Example: a difference of 12.3 against tolerance 10 on pass gives "Weight is
				// 12.3% different ... within 10.0%".
				if (diff > tolerance && passing)
					throw new Exception("Weight is " + String.format("%.1f", diff)
							+ "% different than the reference weight, it must be within "
							+ String.format("%.1f", tolerance) + "%. You cannot pass this device!");
			}
			return true;
		} catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(e.getMessage())
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			builder.create().show();
			return false;
		}
	}

	/**
	 * Rebuilds every part of the screen from mSite and mDevice: the buttons, the address,
	 * replacement, zone and custom column rows, type, photo, result, barcodes, testing details,
	 * SPL and edit. It ends with RefreshTasks and focus. clearWeight is passed on to RefreshTasks.
	 */
	private void RefreshDetails(boolean clearWeight)
	{
		// The flag is cleared again on both exit paths at the end.
		mIgnoreFocusChanged = true;
		mDeviceListVersion = mSite.Toc.getVersion();
		//Update pass and failed button visibility:
		final Button passButton = (Button) findViewById(R.id.passButton);
		final Button failedButton = (Button) findViewById(R.id.failedButton);
		// Pass and fail appear only while a service is active and the device has not been
		// replaced.
		if (mSite.Service_Id!=null && mDevice.Entry.replaced_by_id==0) {

			if (mDevice.isAsset() || mSite.Protocol.isAssetManagement()) {
				boolean requirePassFail = false;
				// The pass requirement comes from NimbusService and depends on whether the
				// protocol is conventional. Requirement 1 hides pass unless CodeReadType is 1 or
				// 2, and requirement 2 hides it unless CodeReadType is 2. Example: requirement 2
				// with read type 1 hides pass.
				int passreqs = mSite.Protocol.isConventional() ? NimbusService.mConventionalPassRequirements : NimbusService.mAssetPassRequirements;
				switch (passreqs) {
				case 1:
					requirePassFail = (mDevice.CodeReadType != 1 && mDevice.CodeReadType != 2);
					break;
				case 2:
					requirePassFail = (mDevice.CodeReadType != 2);
				default:	// Dont require
					break;
				}
				// Outside the asset case, pass shows when the device is not protocol-testable or
				// has already passed in this service.
				passButton.setVisibility(requirePassFail ? View.GONE : View.VISIBLE);
			} else if (!mDevice.isProtocolTestable(mSite) || mDevice.PassedThisService)
				passButton.setVisibility(View.VISIBLE);
			else
				passButton.setVisibility(View.GONE);
			
			failedButton.setVisibility(View.VISIBLE);
		}
		else
		{
			passButton.setVisibility(View.GONE);
			failedButton.setVisibility(View.GONE);
		}
			
		TextView device = (TextView) findViewById(R.id.device);
		device.setText(mDevice.Entry.desc);

		TextView deviceLabel = (TextView) findViewById(R.id.deviceLabel);
		TextView addrLabel = (TextView) findViewById(R.id.addrLabel);
		TableRow zoneRow = (TableRow) findViewById(R.id.zoneRow);
		TableRow addressRow = (TableRow) findViewById(R.id.addressRow);
		TextView address = (TextView) findViewById(R.id.address);
		if (mSite.Protocol.isAssetManagement() && !mSite.Protocol.isConventional()) {
			if (mSite.Protocol.firmware_number == 256 && mDevice.Entry.panel>0) {

				String sd = "";
				if (mDevice.Entry.sub_address != 0)
					sd = "." + mDevice.Entry.sub_address;
				address.setText( String.format("Panel %d, Line %d, Addr %d%s",
						mDevice.Entry.panel, mDevice.Entry.loop, mDevice.Entry.address, sd ) );
				deviceLabel.setText("Device");
				addrLabel.setText("Address");
				addressRow.setVisibility(View.VISIBLE);
			}
			else{
				String sd = "";
				if (mDevice.Entry.sub_address != 0)
					sd = "." + mDevice.Entry.sub_address;
				// In this case the asset number moves into the device label, for example "Asset
				// 15", and the address row is hidden.
				deviceLabel.setText(String.format("Asset %d%s", mDevice.Entry.address, sd));
				addressRow.setVisibility(View.GONE);
				
			}
		} else if (mDevice.isAsset()) {
			address.setText(String.format("%d", mDevice.Entry.address));
			deviceLabel.setText("Name");
			addrLabel.setText("Asset");
			addressRow.setVisibility(View.VISIBLE);
		} else if (!mSite.Protocol.isConventional()) {
			// Example: domain 2 with panel_desc "Main" gives "Domain 2, Main, Lp 1, Addr 7";
			// protocols without domains drop the first part.
			String panelLine = (mSite.Protocol.hasDomain()) ? ("Domain " + mDevice.Entry.domain + ", ") : "";
			String sd = "";
			if (mDevice.Entry.sub_address != 0) {
				sd = "." + mDevice.Entry.sub_address;
			}
			address.setText(String.format("%s%s, Lp %d, Addr %d%s",
					panelLine, mDevice.Entry.panel_desc, mDevice.Entry.loop,
					mDevice.Entry.address, sd));
			deviceLabel.setText("Device");
			addrLabel.setText("Address");
			addressRow.setVisibility(View.VISIBLE);
		}
		else {// Conventional
			String sd = "";
			if (mDevice.Entry.sub_address != 0) {
				sd = "." + mDevice.Entry.sub_address;
			}
			address.setText( String.format("Panel %s, Addr %d%s",
					mDevice.Entry.panel_desc, mDevice.Entry.address, sd));

			deviceLabel.setText("Device");
			addrLabel.setText("Address");
			addressRow.setVisibility(View.VISIBLE);
		}

		TableRow replacesRow = (TableRow) findViewById(R.id.replacesRow);
		TextView replacesText;
		// Replaced-by is checked before replaces; either way the other device's address is shown
		// as "Asset N".
		if (mDevice.Entry.replaced_by_id != 0) {
			TextView replacesLabel = (TextView) findViewById(R.id.replacesLabel);
			replacesText = (TextView) findViewById(R.id.replaces);
			TocEntry replaces = mSite.getDevice(mDevice.Entry.replaced_by_id);
			replacesLabel.setText("Replaced By");
			replacesText.setText(String.format("Asset %d", replaces.Entry.address));
			replacesRow.setVisibility(View.VISIBLE);
		} else if (mDevice.Entry.replaces_id != 0) {
			TextView replacesLabel = (TextView) findViewById(R.id.replacesLabel);
			replacesText = (TextView) findViewById(R.id.replaces);
			TocEntry replaces = mSite.getDevice(mDevice.Entry.replaces_id);
			replacesLabel.setText("Replaces");
			replacesText.setText(String.format("Asset %d", replaces.Entry.address));
			replacesRow.setVisibility(View.VISIBLE);
		} else {
			replacesRow.setVisibility(View.GONE);
		}
		
		// The zone row is hidden when there is no zone text. Otherwise it shows "desc (number)",
		// labelled "Fire Point" for firmware 257 and "Zone" for any other.
		if (mDevice.Entry.zone_desc == null) {
			zoneRow.setVisibility(View.GONE);
		} else {
			TextView zoneLabel;
			zoneLabel = (TextView) findViewById(R.id.zoneLabel);
			if (mSite.Protocol.firmware_number == 257) {
				zoneLabel.setText("Fire Point");
				TextView zone = (TextView) findViewById(R.id.zone);
				zone.setText( String.format("%s (%d)", mDevice.Entry.zone_desc, mDevice.Entry.zone));
			} else {
				zoneLabel.setText("Zone");
				TextView zone = (TextView) findViewById(R.id.zone);
				zone.setText( String.format("%s (%d)", mDevice.Entry.zone_desc, mDevice.Entry.zone));
			}
			zoneRow.setVisibility(View.VISIBLE);
		}

		TableLayout table = (TableLayout) findViewById(R.id.table);
		// Removes the custom column rows of the previous build, which carry String tags; task rows
		// carry ServiceTask tags and are left for RefreshTasks. Walking backwards keeps the
		// remaining indexes valid while rows are removed.
		for (int i = table.getChildCount() - 1; i >= 0; i--) {
			final View child = table.getChildAt(i);
			if (child.getTag() instanceof String)
				table.removeViewAt(i);
		}

        View toFocus = null;
		if (mSite.TocColumns != null && mSite.TocColumns.size()>0) {
			// Columns are inserted before tasksRow, and position++ keeps them in map order.
			int position = table.indexOfChild(findViewById(R.id.tasksRow)); // Before the tasksRow (if any)
			for (Map.Entry<String, String> entry : mSite.TocColumns.entrySet()) {
				LayoutInflater inflater = LayoutInflater.from(this);
	            View view = inflater.inflate(R.layout.custom_column_entry, null);
	            TextView label = (TextView) view.findViewById(R.id.label);
	            EditText detail = (EditText) view.findViewById(R.id.detail);
	            label.setText(entry.getValue());
	            String value = null;

	            Map<String, String> columnMap = mDevice.TocColumnValues;
	            if (columnMap!=null)
	            	value = columnMap.get(entry.getKey());
	            // A column with a stored value is read-only. An empty one stays editable, with a
	            // date picker when its label contains "Date" and numeric input plus a watcher when
	            // it contains "Weight".
	            if(value!=null && !value.isEmpty()) {
	            	detail.setText(value);
	                detail.setEnabled(false);
	            }
            	else {

	                detail.setEnabled(true);
	                if (entry.getValue().contains("Date")) {
	                    datePickerListener dateListener = new datePickerListener();
	                	detail.setOnFocusChangeListener(dateListener);
	                	detail.setOnClickListener(dateListener);
	                } else if (entry.getValue().contains("Weight")) {
	                	detail.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

	                	columnTextWatcher columnTextWatcher = new columnTextWatcher(detail);
	                    detail.addTextChangedListener(columnTextWatcher);
		            }
	                // An empty manufactured date becomes the focus target, unless lcs_type is
	                // "Other".
	                if (entry.getKey().equals("ext_manufactured_date") && !mDevice.Entry.lcs_type.equals("Other")) {
	                	toFocus = detail;
	                }
            	}
	            // Without an active service, or for a replaced device, every column is read-only
	            // and nothing takes focus.
	            if (mSite.Service_Id==null || mDevice.Entry.replaced_by_id!=0) {
	                detail.setEnabled(false);
	                toFocus = null;
	            }
	            // The tag on the EditText gives the column key to the watchers and the date
	            // picker; the tag on the row lets the next rebuild remove it.
	            detail.setTag(entry.getKey());
	            view.setTag(entry.getKey());
	            table.addView(view, position++);
			}
		}

		TextView type = (TextView) findViewById(R.id.type);
		type.setText(mDevice.Entry.type + "\n" + mDevice.Entry.lcs_type);

		ImageView photo = (ImageView) findViewById(R.id.photoButton);
		Button clearPhotoButton = (Button) findViewById(R.id.clearButton);
		if (mDevice.ImageUri != null) {
			photo.setImageURI(Uri.parse(mDevice.ImageUri));
			photo.setVisibility(View.VISIBLE);
			clearPhotoButton.setVisibility(View.VISIBLE);
		} else {
			photo.setVisibility(View.GONE);
			clearPhotoButton.setVisibility(View.GONE);
		}

		TextView textResult = (TextView) findViewById(R.id.testingResult);
		TextView textComment = (TextView) findViewById(R.id.testingComment);
		TextView textTestedBy = (TextView) findViewById(R.id.testedBy);
		String testingResult = "None";
		String testingComment = "None";
		String testedBy = "Nobody";
        SimpleDateFormat dateFormat = new SimpleDateFormat(("yyyy-MM-dd HH:mm:ss"));	

        // The checks run in order from unable to test through advisory and passed to failed, and
        // the first match sets the text, colour, comment and tester.
        if (mDevice.isUnableToTest()) {
			testingResult = "Unable to Test";
			textResult.setBackgroundColor(0xFFFC7100);
			testingComment = mDevice.Comments;
			testedBy = mDevice.TestedBy;
		} else if (mDevice.hasAdvisory()) {
			testingResult = "Passed with advisory";
			textResult.setBackgroundColor(0xFF5BB75B);
			testingComment = mDevice.Comments;
			testedBy = mDevice.TestedBy;
		} else if (mDevice.hasPassed()) {
			testingResult = "Passed";
			textResult.setBackgroundColor(0xFF5BB75B);
			testingComment = mDevice.Comments;
			testedBy = mDevice.TestedBy;
		} else if (mDevice.hasFailed()) {
			testingResult = "Failed";
			textResult.setBackgroundColor(0xFFDA4F49);
			testingComment = mDevice.Comments;
			testedBy = mDevice.TestedBy;
		} else {
			textResult.setBackgroundColor(Color.TRANSPARENT);
		}
		textResult.setText(testingResult);
		textComment.setText(testingComment);
		textTestedBy.setText(testedBy);


		Button resetBarcodeButton = (Button) findViewById(R.id.barcodeButton);
		TextView barcode = (TextView) findViewById(R.id.barcode);
		// Each scan button shows only while its code is unset, so a code cannot be rescanned from
		// here once it is stored.
		if (mDevice.Code != null) {
			barcode.setText(mDevice.Code);
			resetBarcodeButton.setVisibility(View.GONE);
		} else {
			barcode.setText("");
			resetBarcodeButton.setVisibility(View.VISIBLE);
		}
		
		Button resetProductBarcodeButton = (Button) findViewById(R.id.productBarcodeButton);
		TextView productBarcode = (TextView) findViewById(R.id.productBarcode);
		if (mDevice.ProductCode != null) {
			productBarcode.setText(mDevice.ProductCode);
			resetProductBarcodeButton.setVisibility(View.GONE);
		} else {
			productBarcode.setText("");
			resetProductBarcodeButton.setVisibility(View.VISIBLE);
		}

		TextView testingDetails = (TextView) findViewById(R.id.testingDetails);
		// A device event takes precedence, with its timestamp adjusted to local time; otherwise
		// the tested date is shown for a passed or failed device.
		if (mDevice.Event != null) {
			EventMessage event = mDevice.Event;
        	testingDetails.setText(String.format("%s\n%s\n%s",
        			dateFormat.format(NimbusService.AdjustToLocalTime(event.timestamp)),
        		event.event_grp,
        		event.event_desc));
		} else if (mDevice.hasFailed() || mDevice.hasPassed()) {
        	testingDetails.setText(dateFormat.format(mDevice.TestedDate));
		} else {
			testingDetails.setText("Not Tested");
		}
		
		// The SPL row appears for DeviceType 10 or an lcs_type of Room, Area or Zone. A level of 0
		// shows as blank.
		if (mDevice.DeviceType == 10
				|| mDevice.Entry.lcs_type.equals("Room")
				|| mDevice.Entry.lcs_type.equals("Area")
				|| mDevice.Entry.lcs_type.equals("Zone")) {
			findViewById(R.id.splRow).setVisibility(View.VISIBLE);
			TextView splValue = (TextView) findViewById(R.id.spl);
			if (mDevice.DBLevel != 0)
				splValue.setText(String.format("%.2f dB", mDevice.DBLevel));
			else
				splValue.setText("");
		} else {
			TableRow splRow = (TableRow) findViewById(R.id.splRow);
			splRow.setVisibility(View.GONE);
		}

		Button editButton = (Button) findViewById(R.id.editButton);
		// Edit shows for user-created devices or for asset-management and conventional protocols,
		// and in every case needs permission 2 and a device that has not been replaced.
		editButton.setVisibility((mDevice.Entry.user_created || mSite.Protocol.isAssetManagement() || mSite.Protocol.isConventional()) && mSite.checkPermission(2)
				&& mDevice.Entry.replaced_by_id == 0 ? View.VISIBLE : View.GONE);

        // Tasks may take focus only when no column claimed it. When RefreshTasks has focused and
        // scrolled to a task, it returns true and the column focus below is skipped.
        if (RefreshTasks(toFocus==null, clearWeight)) {
        	mIgnoreFocusChanged = false;
			return;
        }

        ScrollView sv = (ScrollView)findViewById(R.id.scrollView1);
        if (toFocus!=null) {
        	toFocus.requestFocus();
        	final View tofocus2 = toFocus;
        	// The scroll is posted so that it runs after layout, once the new rows have real
        	// positions.
        	sv.post(new Runnable() {
        		public void run() {
        			sv.scrollTo(0, tofocus2.getBottom());
        		}
        	});
        }else
        	sv.requestFocus();
        mIgnoreFocusChanged = false;
	}

	/**
	 * Removes the rows tagged with a ServiceTask and rebuilds them after tasksRow, marking the row
	 * at mCurrentTask. Returns true only when it focused and scrolled to that row. Errors are
	 * shown in a dialog, and the method then returns false.
	 */
	private boolean RefreshTasks(boolean focusToTasks, boolean clearWeight) {
		try
		{
			// The weight typed into the current task's field is read before the rows are removed,
			// so it can be restored below.
			EditText weightEdit = (EditText) findViewById(R.id.weight);
			String sWeight = null;
			if (weightEdit!=null) {
				sWeight = weightEdit.getText().toString();
			}
	        TableLayout table = (TableLayout) findViewById(R.id.table);
	        for (int i = table.getChildCount() - 1; i >= 0; i--) {
	            final View child = table.getChildAt(i);
	            if( child.getTag() instanceof ServiceTask) {
	                table.removeViewAt(i);
	            }
	        }
			View tasksRow = findViewById(R.id.tasksRow);
			//Tasks
			if (mSite.Tasks == null || mSite.Tasks.length<=0) {
				tasksRow.setVisibility(View.GONE);
			} else {
				tasksRow.setVisibility(View.VISIBLE);

				mTasks = mSite.getTasksForDevice(mDevice);
				mDevice.getAssetTypeForTasks(mSite);
				// After this loop and the check below, mCurrentTask is 0 whenever it was -1 and
				// the device has at least one task; a value that is already set is kept. With no
				// site tasks, it stays -1.
				for (ServiceTask task : (List<ServiceTask>) mTasks) {
					ServiceTaskResult result = null;
					if (mDevice.TaskResults!=null)
						result = mDevice.TaskResults.get(task.id);
					if (result!=null && mCurrentTask==-1)
						mCurrentTask = 0;
				}
				if (mCurrentTask==-1 && mTasks.size()>0)
					mCurrentTask = 0;

				int position = table.indexOfChild(tasksRow);
				position++;
				// t counts the task rows built so far, and t == mCurrentTask marks the current
				// one.
				int t=-1;
				View toFocus = null;
				for (ServiceTask task : (List<ServiceTask>) mTasks) {
					ServiceTaskResult result = null;
					if (mDevice.TaskResults!=null)
						result = mDevice.TaskResults.get(task.id);
					
					LayoutInflater inflater = LayoutInflater.from(this);
					View view;
					
					view = inflater.inflate(R.layout.task_entry, null);
					TextView label = (TextView) view.findViewById(R.id.detail);
					label.setText(task.desc);
					ImageView icon = (ImageView) view.findViewById(R.id.icon);
					switch (task.type) {
					case 1:
					case 3:
						// Types 1 and 3 show failed when there is no result or the result is "F";
						// "A", "P" and "U" show advisory, passed and unable to test. Type 2 always
						// shows the info icon.
						if (result==null || result.result.equals("F")) {
							icon.setImageResource(R.drawable.failed);
						}
						else
						if (result.result.equals("A")) {
							icon.setImageResource(R.drawable.advisory);
						}
						else
						if (result.result.equals("P")) {
							icon.setImageResource(R.drawable.passed);
						}
						else
						if (result.result.equals("U")) {
							icon.setImageResource(R.drawable.unabletotest);
						}
							
						break;
						
					case 2:
						icon.setImageResource(R.drawable.info);
						break;
					}
					TextView response = (TextView) view.findViewById(R.id.response);
					if (result!=null) {
						response.setText(result.comments);
						response.setVisibility(View.VISIBLE);
					} else {
						response.setVisibility(View.GONE);
					}

					// The ServiceTask tag lets the next rebuild find and remove this row.
					view.setTag(task);
					table.addView(view, position++);
					t++;
					if(task.type == 3) {
						LayoutInflater inflatorForWeight = LayoutInflater.from(this);
				        View weightView = inflatorForWeight.inflate(R.layout.weight_entry, null);
				        TextView weightLabel = (TextView) weightView.findViewById(R.id.label);
				        weightLabel.setText("Weight");
				        EditText detail = (EditText) weightView.findViewById(R.id.detail);
						// A stored weight is shown first; text typed into the current task's field
						// before this rebuild replaces it there unless clearWeight is set.
						detail.setText(result!=null?Double.toString(result.weight):"");

				        if (sWeight!=null && !clearWeight && mCurrentTask==t)
				        	detail.setText(sWeight);
				        detail.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				        // This id lets validateInput and the next rebuild find the current task's weight
				        // field.
				        if (mCurrentTask==t)
				        	detail.setId(R.id.weight);
				        double tolerance = task.tolerence;
				        weightWatcher weightWatcher = new weightWatcher(detail, tolerance);
				        detail.addTextChangedListener(weightWatcher);
				        // Called once by hand so that the icon and the percentage match the
				        // initial text.
				        weightWatcher.onTextChanged(detail.getText(), 0, 0, 0);
						if (mSite.Service_Id==null || mDevice.Entry.replaced_by_id!=0) {
			                detail.setEnabled(false);
						} else {
							if (mCurrentTask==t) {
								view.setActivated(true);
								toFocus = detail;
								// tasksRow is pointed at the current task's row, so the scroll
								// below targets that row instead of the header.
								tasksRow = view;
							}
							
						}
						weightView.setTag(task);
						table.addView(weightView, position++);
					} else if(task.type != 2 && mSite.Service_Id!=null && mDevice.Entry.replaced_by_id==0 && mCurrentTask==t) {
						view.setActivated(true);
						tasksRow = view;
						toFocus = tasksRow;
					}
				}
				// Focus is taken only when the caller allows it.
				if (toFocus!=null && focusToTasks)
				{
					ScrollView sv = (ScrollView)findViewById(R.id.scrollView1);
					toFocus.requestFocus();
					final View tofocus2 = tasksRow;
					sv.post(new Runnable() {
						public void run() {
							sv.scrollTo(0, tofocus2.getTop());
						}
					});
		            return true;
				}
				
			}
		}catch(Exception e)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(e.getMessage())
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			builder.create().show();
			e.printStackTrace();
		}
        return false;
	}
	
	/**
	 * Combines the device's task results into one device result. Any required "F" gives "F" and
	 * lists the failed task numbers. Otherwise a required "U" gives "U". Otherwise results made up
	 * only of "U" give "U". Otherwise any "A" or "P" gives "A" or "P", with "A" when there are
	 * optional failures or advisory comments. Failing all of these, the result is "F". Errors are
	 * shown in a dialog.
	 */
	private void PassOrFailBasedOnTasks()
	{
		try {
			String comments = "";
			String uncomments = "";
			String failedTasks = "";
			boolean requiredfail = false;
			boolean requiredunable = false;
			Boolean unable = null;
			boolean passed = false;
			boolean optionalissue = false;
			ServiceTask[] assettasks = mSite.Tasks;
	
			// pos is the 1-based position among the tasks that apply to this device and is used in
			// labels such as "Task 2".
			int pos = 1;
			for (ServiceTask task : assettasks) {
				if (mDevice.isTaskForDevice(task, mSite)) {
					ServiceTaskResult result = mDevice.TaskResults.get(task.id);
	
					if (result!=null) {
						switch (result.result) {
						case "F":
					    	if (task.required)
					    		requiredfail = true;
					    	else
					    		optionalissue = true;
							unable = false;
							failedTasks += failedTasks=="" ? "" : ", ";
							failedTasks += "Task " + pos;
							break;
	
						case "A":
							unable = false;
							passed = true;
							comments += result.comments;
							comments += "\n";
							break;
	
						case "P":
							unable = false;
							passed = true;
							break;
							
						case "U":
							// unable ends true only when the results include "U" and none of "F",
							// "A" or "P"; uncomments keeps the comment of the first result only
							// when that result is "U".
							if (unable==null) {
								unable = true;
								uncomments += result.comments;
							}
							if (task.required)
								requiredunable = true;
							else
								optionalissue = true;
							
							break;

						default:
							break;
						}
					}
					
					if (requiredfail && pos > mCurrentTask)
						mDevice.setTaskResult( mSite, task, "F", "Cannot complete", 0);
	
					pos++;
				}
			}
			
			if (!requiredfail) {
				if (requiredunable) {
					mDevice.setTested( mSite, "U", "Required tasks unable to test: "+uncomments );
				}
				else
				if (unable) {
					mDevice.setTested( mSite, "U", "Unable to test: "+uncomments );
				}
				else
				if (passed) {
					// Example: task 2 is optional and failed while the others passed, which gives
					// "A" with "Some tasks failed or unable to test: Task 2".
					if (optionalissue)
						mDevice.setTested( mSite, "A", "Some tasks failed or unable to test: "+failedTasks );
					else
					if (comments!="")
						mDevice.setTested( mSite, "A", comments );
					else
						mDevice.setTested( mSite, "P", "All tasks passed" );
				}
				else
					mDevice.setTested( mSite, "F", "No tasks passed, failed: "+failedTasks );
			} else
				mDevice.setTested( mSite, "F", "Required tasks failed: "+failedTasks );
		}
		catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(e.getMessage())
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			builder.create().show();
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Opens a date picker when a date column is clicked or gains focus, while RefreshDetails is
	 * not rebuilding. It writes the chosen day as dd/MM/yyyy into the field and into the device's
	 * column values.
	 */
	class datePickerListener implements Button.OnClickListener, EditText.OnFocusChangeListener {

		private void showDatePicker(View v)
		{
    		if (mIgnoreFocusChanged)
    			return;
            // The picker starts at today's date.
            final Calendar myCalendar = Calendar.getInstance();
    		DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

    	        @Override
    	        public void onDateSet(DatePicker picker, int year, int monthOfYear,
    	                int dayOfMonth) {
    	            myCalendar.set(Calendar.YEAR, year);
    	            myCalendar.set(Calendar.MONTH, monthOfYear);
    	            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    	            updateLabel(v, myCalendar);
    	        }

    	    };
    	    
    	    new DatePickerDialog(Activity_Device_Details.this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
    	            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    	}

		private void updateLabel(View v, Calendar myCalendar) {
			final EditText edit = (EditText)v;
			
	        String myFormat = "dd/MM/yyyy";
	        // The pattern is fixed and uses Locale.UK digits, so the stored text always has day,
	        // month and year zero-padded and separated by slashes.
	        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.UK);
	        String value = sdf.format(myCalendar.getTime());
	        edit.setText(value);
	        mDevice.setColumnValue(edit.getTag().toString(), value);
	        // Setting the manufactured date rebuilds the task rows with the new value now in the
	        // device, keeping any typed weight.
	        if (edit.getTag().toString().equals("ext_manufactured_date"))
	        	RefreshTasks(true, false);
		}

		@Override
		public void onClick(View v) {
			showDatePicker(v);
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
	        if(hasFocus)
	        	showDatePicker(v);
		}
	}

	/**
	 * List adapter over the stock comments; each item is cast to String, and the item id is its
	 * position.
	 */
	public class CommentsAdapter extends BaseAdapter {
		int layoutResourceId;
		Context context;
	    List data = null;

	    public CommentsAdapter(Context context, int layoutResourceId, List data) {
	        this.layoutResourceId = layoutResourceId;
	        this.context = context;
	        this.data = data;
	    }


	    @Override
	    public int getCount() {
	        return data.size();
	    }

	    @Override
	    public Object getItem(int arg0) {
	        return data.get(arg0);
	    }

	    @Override
	    public long getItemId(int arg0) {
	        return arg0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	        View row = convertView;
	        String text = (String)getItem(position);

	        // Reuses the recycled row when one is given and inflates a new one only otherwise.
	        if(row == null) {
	            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	            row = inflater.inflate(layoutResourceId, parent, false);
	        }

	        TextView textView = (TextView) row.findViewById(android.R.id.text1);
	        textView.setText(text);
	        textView.setTextColor(0xFF808080);
	        row.setTag(text);

        	return row;
	    }
	}
	
	/**
	 * Request 1 is the camera, which has already written the image file, so no data is needed.
	 * Request 2 is a gallery pick, whose uri is in the intent. Results that are not OK are
	 * ignored. When mDevice is not loaded yet, the result is parked for OnServiceConnected.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 1:
				if (resultCode != RESULT_OK) return;
				if (mDevice!=null) {
					processPhotoResult(null);
				} else {
					mPendingPhotoResult = true;
					mPendingPhotoData = null;
				}
					
				break;
			case 2:
				if (resultCode != RESULT_OK) return;
				
				if (mDevice!=null) {
					processPhotoResult(intent.getData());
				} else {
					mPendingPhotoResult = true;
					mPendingPhotoData = intent!=null ? intent.getData() : null;
				}
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, including those in OnServiceConnected, see the
		// new extras.
		setIntent(intent);

		Integer siteId = (Integer) getIntent().getExtras()
				.get(EXTRA_SITE_ID);
		Integer deviceId = (Integer) getIntent().getExtras().get(
				EXTRA_DEVICE_ID);
		
		mSite = NimbusService.getSite(siteId);
		if (mSite==null) {
			finish();
			return;
		}

		mDevice = mSite.getDevice(deviceId);
		if (mDevice == null) {
			finish();
			return;
		}
		
		// A newly opened device starts with no current task, and RefreshDetails(true) clears any
		// weight that was typed.
		mCurrentTask = -1;
		ServiceDebugLog.i("NimbusService", "UI: View Device_Details: " + mDevice + " site " + mSite.Name + "(" + mSite.getID() + ")");

		RefreshDetails(true);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// mSite and mDevice are set only once the service has connected, so nothing is refreshed
		// before then.
		if (!mServiceConnected)
			return;
		// Finishes when the device has been removed from the site while this screen was in the
		// background.
		if (mSite.getDevice(mDevice.getID()) == null) {
			finish();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			return;
		}
		
		RefreshDetails(false);
		NimbusService.checkNotifications(mSite, mHandler, 5);
	   	// This activity's handler is registered with the barcode service again on every resume.
	   	NimbusService.mBluetoothBarcodeService.setHandler(mHandler);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void updateState() {
		// Rebuilds only when the site's Toc version differs from the one recorded by the last
		// RefreshDetails.
		if (mSite!=null && mSite.Toc!=null && mDeviceListVersion!=mSite.Toc.getVersion())
			RefreshDetails(false);
		
        super.updateState();
	
	}
	
	@Override
	protected void OnServiceConnected() {
		
		// Main setup. It loads the site and device, registers the handler, wires every button,
		// processes any parked photo and does a full refresh, in that order.
		super.OnServiceConnected();

        Integer siteId = (Integer) getIntent().getExtras().get(EXTRA_SITE_ID);
		Integer deviceId = (Integer) getIntent().getExtras().get(EXTRA_DEVICE_ID);

		mSite = NimbusService.getSite(siteId);
		if (mSite==null) {
			finish();
			return;
		}

		mDevice = mSite.getDevice(deviceId);
		if (mDevice == null) {
			finish();
			return;
		}
		
	   	NimbusService.mBluetoothBarcodeService.setHandler(mHandler);

		mChanged = false;
		ServiceDebugLog.i("NimbusService", "UI: View Device_Details: " + mDevice + " site " + mSite.Name + "(" + mSite.getID() + ")");

        // Wire up the GUI handlers

        View cameraButton = findViewById(R.id.cameraButton);
        // Camera and gallery stay disabled when no service is active.
        if (mSite.Service_Id==null) {
        	cameraButton.setEnabled(false);
        } else {
	        cameraButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	
					final File file = getImageFile();
	            	// The authority string must match the FileProvider that the app declares,
	            	// otherwise getUriForFile throws.
	            	Uri uri = FileProvider.getUriForFile(Activity_Device_Details.this,
	    					"calsadex.android.NimbusEngineer.fileprovider",
								file);
	            	
	    			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
	    			// Request code 1 is matched in onActivityResult, which reads back the file
	    			// given as EXTRA_OUTPUT.
	    			startActivityForResult(intent, 1);
	
	            }
	        });
        }

        View pickButton = findViewById(R.id.pickButton);
        if (mSite.Service_Id==null) {
        	pickButton.setEnabled(false);
        } else {
	        pickButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	    			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    			startActivityForResult(intent, 2);
	            }
	        });
        }

        ImageButton photoButton = (ImageButton)findViewById(R.id.photoButton);
        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// Turns the stored file URI back into a path and then into a content URI, granting
            	// read permission so another app can open the JPEG.
            	if (mDevice.ImageUri != null) {
	            	Uri uri = FileProvider.getUriForFile(Activity_Device_Details.this,
	    					"calsadex.android.NimbusEngineer.fileprovider",
	    					new File(Uri.parse(mDevice.ImageUri).getPath()));
	            	
            		Intent intent = new Intent();
            		intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(uri, "image/jpeg"); 
	    			startActivity(intent);
            	}
            }
        });

        Button clearButton = (Button)findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (mDevice.ImageUri != null) {
	            	mDevice.setImageUri(mSite, null);
	            	RefreshDetails(false);
            	}
            }
        });

        Button barcodeButton = (Button)findViewById(R.id.barcodeButton);
        barcodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// Clears the product flag, then tries the Bluetooth trigger; a return of 0 falls
            	// back to performBarcodeScan.
            	mProductBarcode = false;
            	if (NimbusService.mBluetoothBarcodeService.trigger()==0)
            		performBarcodeScan();
            }
        });
        
        Button productBarcodeButton = (Button)findViewById(R.id.productBarcodeButton);
        productBarcodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	mProductBarcode = true;
            	if (NimbusService.mBluetoothBarcodeService.trigger()==0)
            		performBarcodeScan();
            }
        });
        
        
        Button splButton = (Button)findViewById(R.id.splButton);
        splButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	
    	        AlertDialog.Builder builder = new AlertDialog.Builder( Activity_Device_Details.this );
    	        builder.setMessage("Please take a Db reading from your SPL Meter and enter the result below as numbers only (EG 62.2).\n"+
    	        		"Hold your meter 1 meter from the Sounder or in the center of the Room.");

    	        final EditText input = new EditText(Activity_Device_Details.this);
    	        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    	        builder.setView(input);

	            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	try {
		                    // Example input: "62.2". Text that cannot be parsed lands in the catch
		                    // and shows the format hint.
		                    mDevice.setdBLevel(mSite, Float.parseFloat(input.getText().toString()));
		                    RefreshDetails(false);
	                	} catch (Exception e) {
	                        AlertDialog.Builder builder = new AlertDialog.Builder( Activity_Device_Details.this );
	                        builder.setTitle("Please enter a db level in the format N.N")
	                        .setNegativeButton("Ok",
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int id) {
	                                    dialog.cancel();
	                                }
	                            });
	                        builder.create().show();
	                	}
	                }
	            });
	            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.cancel();
	                }
	            });

	            builder.show();
	    	
            }
        });

        Button passButton = (Button)findViewById(R.id.passButton);
        passButton.setOnClickListener(passorFailListener);

        Button failButton = (Button)findViewById(R.id.failedButton);
        failButton.setOnClickListener(passorFailListener);

    	Button unableButton = (Button) findViewById(R.id.unableButton);
    	unableButton.setOnClickListener(passorFailListener);

    	Button editButton = (Button)findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
				Intent intent = new Intent(Activity_Device_Details.this, Activity_Add_Asset.class)
				.putExtra(Activity_Add_Asset.EXTRA_SITE_ID, mSite.getID())
				.putExtra(Activity_Add_Asset.EXTRA_DEVICE_ID, mDevice.getID());
				startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        ImageButton prevButton = (ImageButton)findViewById(R.id.prevButton);
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
        	    // getFilteredToc steps -1 or 1 from the current device and returns null when there
        	    // is no neighbour. Switching device resets the task index and clears the typed
        	    // weight.
        	    TocEntry previousDevice = mSite.getFilteredToc(mDevice, -1 );
        	    if (previousDevice == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder( Activity_Device_Details.this );
                    builder.setTitle("There are no previous devices.")
                    .setNegativeButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    builder.create().show();
        	    } else {
            	    mDevice = previousDevice;
                    mCurrentTask = -1;
	            	RefreshDetails(true);
        	    }
            }
        });

        ImageButton nextButton = (ImageButton)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
    	        TocEntry nextDevice = mSite.getFilteredToc(mDevice, 1 );
    	        if (nextDevice == null) {
           	        AlertDialog.Builder builder = new AlertDialog.Builder( Activity_Device_Details.this );
           	        builder.setTitle("There are no more devices.")
           	            .setNegativeButton("Ok",
           	                new DialogInterface.OnClickListener() {
           	                    public void onClick(DialogInterface dialog, int id) {
           	                        dialog.cancel();
           	                    }
           	                });
           	        builder.create().show();
        	    } else {
					mDevice = nextDevice;
                    mCurrentTask = -1;
        	    	RefreshDetails(true);
        	    }
            }
        });

    	Button findButton = (Button) findViewById(R.id.findButton);
    	// Find is offered only for firmware 9.
    	if (mSite.Protocol.firmware_number == 9) {
    		findButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				// Example: domain 0, panel 1, loop 2, address 3 and sub-address 0 give
    				// "LD0|1|2|3|0|" followed by address_type.
    				String command = String.format("LD%d|%d|%d|%d|%d|%s",
    						mDevice.Entry.domain,
    						mDevice.Entry.panel,
    						mDevice.Entry.loop,
    						mDevice.Entry.address,
    						mDevice.Entry.sub_address,
    						mDevice.Entry.address_type);
    				// Sends code 12 while findOn is set and 11 otherwise; the handler's case 4
    				// dismisses mProgress and flips findOn.
    				NimbusService.sendCommand(mHandler, 4, mSite, mDevice.findOn ? 12 : 11, command);
    				mProgress = new ProgressDialog(Activity_Device_Details.this);
    				mProgress.setTitle("Finding Device..");
    				mProgress.setMessage("Please wait...");
    				mProgress.setCancelable(false);
    				mProgress.setIndeterminate(true);
    				mProgress.show();
    			}
    		});
    		findButton.setVisibility(View.VISIBLE);
    	} else {
    		findButton.setVisibility(View.GONE);
    	}

    	// A parked photo is processed now that mDevice is known, and before RefreshDetails, so the
    	// new image is shown.
    	if (mPendingPhotoResult) {
    		processPhotoResult(mPendingPhotoData);
    		mPendingPhotoResult = false;
    	}

		RefreshDetails(true);
    }

	/**
	 * One file per device id in the app's external pictures directory; camera and gallery both
	 * write to it, so a new photo replaces the old one.
	 */
	public File getImageFile() {
        File mediaStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
             mediaStorageDir.mkdir();
        }
        // Create a media file name
        String prefix ="Nimbus_" + mDevice.Entry.id;
        return new File(mediaStorageDir, prefix + ".jpg");
    }

	@Override
	int getContentView() {
		return R.layout.device_details;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the back button is wired here; the other handlers need mSite and mDevice and are
        // wired in OnServiceConnected.
        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

	@Override
	protected void onDestroy() {
        super.onDestroy();
	}
}
