/*
 * Lets the user attach a photo to a site. A camera capture or a gallery pick is written to one
 * temporary JPEG in the app's pictures directory, shown as a thumbnail, and then uploaded with a
 * chosen folder, a cleaned file name and comments. Setup waits for OnServiceConnected, which
 * resolves the site from the intent extra, fills the folder spinner and wires the buttons. Photo
 * results that arrive before then are held in fields and replayed at its end. The upload goes
 * through NimbusService.saveAttachment, whose outcome returns to mHandler as message what 2:
 * success closes the activity and failure shows the error.
 */
package calsadex.android.NimbusEngineer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import calsadex.android.NimbusCore.ServiceDebugLog;
import calsadex.android.NimbusEngineer.Database.Site;

public class Activity_Attachment extends ActivityBase
{
	/**
	 * Intent extra key whose value must be an Integer site ID; OnServiceConnected and onNewIntent
	 * cast it and finish the activity when no site matches.
	 */
	public static String EXTRA_SITE_ID = "site_id";


	/**
	 * String form of a file URI to the temporary JPEG once a photo has loaded; null means there is
	 * no usable image, which blocks Save and the photo viewer.
	 */
	String mImageUri;
	/**
	 * Gallery URI, or null for a camera result, kept together with the flag below when a photo
	 * result arrives while mSite is still null; OnServiceConnected consumes both.
	 */
	Uri mPendingPhotoData;
	boolean mPendingPhotoResult = false;

	ProgressDialog mProgress;
	FoldersAdapter mFoldersAdapter;

	Site mSite;


	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 2://upload attachment
				// arg1 1 is success and 2 is failure; both dismiss the progress dialog that
				// uploadAttachment showed.
				switch (msg.arg1)
				{
				case 1:
					mProgress.dismiss();
					finish();
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					break;

				case 2://failed
					mProgress.dismiss();
					// Failure leaves the activity open so the user can correct the input and save
					// again.
					NimbusService.showErrorDialog(Activity_Attachment.this, msg);
					break;
				}
				break;
			}
		}
	};


	@Override
	int getContentView()
	{
		return R.layout.attachment;
	}


	@Override
	protected void OnServiceConnected()
	{
		super.OnServiceConnected();

		Integer siteId = (Integer)getIntent().getExtras().get(EXTRA_SITE_ID);
		mSite = NimbusService.getSite(siteId);
		if (mSite == null)
		{
			finish();
			return;
		}
		ServiceDebugLog.i("NimbusService", "UI: Add Attachment: site "+ mSite.Name +"("+ mSite.getID() +")");


		//setup the folders selector
		HashMap<Integer, String> folders = (HashMap<Integer, String>)NimbusService.mAttachmentFolders.clone();
		// The placeholder goes into the copy, not the service's shared map; key -1 is what the
		// Save handler treats as no folder chosen.
		folders.put(-1, "Select a folder");

		mFoldersAdapter = new FoldersAdapter(this, android.R.layout.simple_spinner_item, folders);
		Spinner spinner = findViewById(R.id.folder);
		spinner.setAdapter(mFoldersAdapter);
		// The placeholder's position follows HashMap ordering, so it is looked up rather than
		// assumed to be 0.
		spinner.setSelection(mFoldersAdapter.getItemIdPosition(-1));

		Button btn = findViewById(R.id.cameraButton);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				//call the camera app, with the file created to save to
				File picfile = getImageFile();

				// The camera app gets a content URI for the same temporary file that
				// processPhotoResult later reads, so the capture lands where getImageFile points.
				Uri photoUri = FileProvider.getUriForFile(
					Activity_Attachment.this,
					"calsadex.android.NimbusEngineer.fileprovider",
					picfile);

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				// Request code 1 marks a camera result in onActivityResult, and 3 below marks a
				// gallery pick.
				startActivityForResult(intent, 1);
			}
		});
		 
		btn = findViewById(R.id.pickButton);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(galleryIntent, 3);
			}
		});

		ImageButton imgBtn = findViewById(R.id.photoButton);
		imgBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An outside viewer needs a content URI with read permission granted, so the
				// stored file URI is turned back into a File and passed through the FileProvider.
				if (mImageUri != null)
				{
					//show the image in a viewer app
					Uri contentUri = FileProvider.getUriForFile(Activity_Attachment.this, "calsadex.android.NimbusEngineer.fileprovider", new File(Uri.parse(mImageUri).getPath()));  
		
					Intent intent = new Intent();  
					intent.setAction(android.content.Intent.ACTION_VIEW);  
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
					intent.setDataAndType(contentUri, "image/jpeg");   
					startActivity(intent);  
				}
			}
		});

		//handle the save button click
		Button saveBtn = findViewById(R.id.saveButton);
		saveBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Item IDs are folder keys from FoldersAdapter.getItemId, so a negative value
				// means the placeholder is still selected.
				long id = ((Spinner)findViewById(R.id.folder)).getSelectedItemId();
				if (id < 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Attachment.this);
					builder.setMessage("Please select the folder to add the attachment to")
						.setCancelable(false)
						.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
					builder.create().show();
					return;
				}

				EditText fileName = findViewById(R.id.filename);
				EditText comments = findViewById(R.id.comments);
				String sFilename = fileName.getText().toString();
				// Strips every character other than word characters, whitespace, -, _, ~, comma,
				// semicolon, brackets, parentheses and dot; for example "pump/room #3" becomes
				// "pumproom 3".
				sFilename = sFilename.replaceAll("([^\\w\\s\\d\\-_~,;\\[\\]\\(\\).])", "");
				// The \s class above keeps line breaks, so they are removed here.
				sFilename = sFilename.replace("\n","").replace("\r","");

				// The check runs after cleaning, so a name made only of stripped characters counts
				// as empty.
				if (sFilename.length() < 1)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Attachment.this);
					builder.setMessage("Please enter a filename for the attachment")
						.setCancelable(false)
						.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
					builder.create().show();
					return;
				}

				// The extension comes from the last dot in the whole URI string, which for the
				// temporary file is ".jpg".
				if (mImageUri != null)
					sFilename += getFileExtension(mImageUri);
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Attachment.this);
					builder.setMessage("Please select the image to upload")
						.setCancelable(false)
						.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
					builder.create().show();
					return;
				}

				// Copied to a final local so the confirmation dialog's listener can capture it.
				final String uploadName = sFilename;
				// Empty comments need a Yes in the dialog before uploading; otherwise the upload
				// starts at once.
				if (comments.getText().length() < 1)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Attachment.this);
					builder.setMessage("Are you sure you want to upload without any comments?")
						.setCancelable(false)
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								uploadAttachment(id, uploadName, comments.getText().toString());
								dialog.cancel();
							}
						});
					builder.create().show();
				}
				else
					uploadAttachment(id, uploadName, comments.getText().toString());
			}
		});

		// Replays a photo result held by onActivityResult while mSite was null; it runs last so
		// that mSite and the views are ready.
		if (mPendingPhotoResult)
		{
			processPhotoResult(mPendingPhotoData);
			mPendingPhotoResult = false;
		}
	}


	/**
	 * Returns 1 when the image already fits, else the smaller of the rounded height and width
	 * ratios, using sizes from a bounds-only decode. For 2592x1944 against 640x480, 1944/480
	 * rounds to 4 and 2592/640 rounds to 4, so the factor is 4.
	 */
	static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = Math.min(heightRatio, widthRatio);
		}
		return inSampleSize;
	}

	/**
	 * Returns the text from the last dot to the end, dot included, or an empty string when there
	 * is no dot; "a/b.photo.jpg" gives ".jpg".
	 */
	private String getFileExtension(String fullFileName)
	{
		int index = fullFileName.lastIndexOf(".");
		if (index == -1)
			return "";
		return fullFileName.substring(index);
	}


	//create a file object for the image file to save the photo to
	public File getImageFile()
	{
		File directory = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (!directory.exists())
			directory.mkdir();

		// The name depends only on the site Id, so each new capture or pick for a site overwrites
		// its previous temporary file.
		String filename = mSite.Id + "-attachment-temp.jpg";
		return new File(directory, filename + ".jpg");
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Uri data_uri = null;
		switch (requestCode) 
		{
		case 1: // Call to get a photo from the camera app
			// The camera writes straight to the temporary file, so no data URI is needed; the
			// break stores null as the pending URI.
			if (mSite == null && resultCode == Activity.RESULT_OK)
			{
				// A photo can arrive before the service has connected and mSite is set. It is
				// kept and replayed at the end of OnServiceConnected.
				mPendingPhotoResult = true;
				break;
			}
			if (resultCode == Activity.RESULT_OK)
				processPhotoResult(null);
			return;

		case 3: // Call to get a picture from the gallery
			if (mSite == null && resultCode == Activity.RESULT_OK)
			{
				mPendingPhotoResult = true;
				// The gallery URI is kept so that the replay in OnServiceConnected can read it.
				if (data != null)
					data_uri = data.getData();
				break;
			}
			if (resultCode == Activity.RESULT_OK)
				processPhotoResult(data.getData());
			return;

		default:
			return;
		}

		// Reached only through the breaks in the pending cases; an immediate result returns before
		// this line and leaves the pending URI as it was.
		mPendingPhotoData = data_uri;
	}


	void uploadAttachment(long folderId, String sFilename, String comments)
	{
		// saveAttachment returns a validation error at once, or null when the upload has started;
		// the final result reaches mHandler later with what 2.
		String error = NimbusService.saveAttachment(
			mHandler, 2,//what
			mSite, folderId, sFilename, comments, mImageUri);
		Dialog dlg = null;
		if (error != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("There is some invalid input, please correct."+"\n"+ error)
				.setCancelable(false)
				.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			dlg = builder.create();
		}
		else
		{
			//show progress dialog
			mProgress = new ProgressDialog(this);
			mProgress.setTitle("Uploading attachment..");
			mProgress.setMessage("Please wait...");
			mProgress.setCancelable(false);
			mProgress.setIndeterminate(true);
			dlg = mProgress;
		}
		dlg.show();
	}


	/**
	 * A non-null dataUri means a gallery pick, and null means the camera already wrote the
	 * temporary file. Both paths end with the thumbnail shown and mImageUri pointing at that file.
	 */
	private void processPhotoResult(Uri dataUri)
	{
		//the temp file the photo is saved to
		File imgFile = getImageFile();

		try
		{
			if (dataUri != null)
			{
				//from gallery, check value of data object
				InputStream in = getContentResolver().openInputStream(dataUri);
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();

				//save this image to our temp location, for consistency
				try (FileOutputStream out = new FileOutputStream(imgFile))
				{
					// Re-encoding as JPEG at quality 100 means the upload always reads one local
					// JPEG, whatever format the gallery source had.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				}

				//load in the image for the displayed thumbnail
				ImageView btn = findViewById(R.id.photoButton);
				btn.setImageBitmap(bitmap);
				btn.setVisibility(View.VISIBLE);

				mImageUri = Uri.fromFile(imgFile).toString();
			}
			else
			{
				//from camera app, the image will be saved to the file already
				//so check the image dimensions, and rescale it if necessary
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only pass reads just the dimensions, so the second decode can subsample
				// instead of loading the full photo.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imgFile.getPath(), options);

				//scale the thumbnail down towards 640x480
				options.inSampleSize = calculateInSampleSize(options, 640, 480);
				options.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getPath(), options);

				ImageView btn = findViewById(R.id.photoButton);
				btn.setImageBitmap(bitmap);
				btn.setVisibility(View.VISIBLE);

				mImageUri = Uri.fromFile(imgFile).toString();
			}
		}
		catch (Exception | OutOfMemoryError ex)
		{
			ex.printStackTrace();
			Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
			mImageUri = null;
		}
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ImageButton btn = findViewById(R.id.backButton);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}


	@Override
	protected void onNewIntent(Intent intent)
	{
		//A new intent means that we need to reinitialize
		setIntent(intent);

		// Only the site is replaced here; the folder spinner and any loaded photo stay as they
		// were.
		Integer siteId = (Integer)getIntent().getExtras().get(EXTRA_SITE_ID);
		mSite = NimbusService.getSite(siteId);
		if (mSite == null)
		{
			finish();
			return;
		}
		ServiceDebugLog.i("NimbusService", "UI: Add Attachment: site "+ mSite.Name +"("+ mSite.getID() +")");
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	@Override
	protected void onStop()
	{
		super.onStop();
	}


	@Override
	protected void updateState()
	{
		super.updateState();
	}



	//Adapter class for the folder drop-down, using the folder IDs as item IDs
	public class FoldersAdapter extends BaseAdapter
	{
		Context context;
		int layoutResourceId;
		Integer []dataIds;
		String []dataValues;

		public FoldersAdapter(Context context, int layoutResourceId, HashMap<Integer, String> data)
		{
			this.layoutResourceId = layoutResourceId;
			this.context = context;

			dataIds = new Integer[data.size()];
			data.keySet().toArray(dataIds);
			dataValues = new String[data.size()];
			data.values().toArray(dataValues);
		}

		@Override
		public int getCount() {
			return dataValues.length;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return createViewFromResource(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
		}

		@Override
		public Object getItem(int position) {
			return dataValues[position];
		}

		@Override
		public long getItemId(int position) {
			// The item ID is the folder key, which the Save handler reads through
			// getSelectedItemId.
			return dataIds[position].intValue();
		}

		/**
		 * Linear search for the key's position, returning -1 when the key is absent.
		 */
		public int getItemIdPosition(long id)
		{
			int pos = 0;
			for (Integer key : dataIds)
			{
				if (key.intValue() == id)
					return pos;
				pos++;
			}
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createViewFromResource(position, convertView, parent, layoutResourceId);
		}

		private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource)
		{
			String text;
			text = (String)getItem(position);

			TextView v;
			// A recycled row is reused, and a new one is inflated only when none is given.
			if (convertView == null)
				convertView = ((Activity)context).getLayoutInflater().inflate(resource, parent, false);

			v = (TextView)convertView.findViewById(android.R.id.text1);
			v.setText(text);
			// Opaque grey in ARGB form.
			v.setTextColor(0xFF808080);
			convertView.setTag(text);
			return convertView;
		}
	}
}
