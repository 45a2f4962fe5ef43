/*
 * Adds a new asset entry to a site, or edits or removes an existing one. When the service
 * connects, OnServiceConnected reads the site and entry from the intent extras and builds the type
 * list, the replaced-asset list and the lookup maps. It then wires the buttons and watchers and
 * calls RefreshDetails, the single routine that relabels rows, shows or hides them and fills
 * derived fields. RefreshDetails runs again on each type change, each loop or zone keystroke and
 * each barcode read. Save and delete hand the work to NimbusService along with mHandler, which
 * also receives barcode reads from the Bluetooth barcode service. The handler closes the progress
 * dialog and then either finishes the screen or offers to add another asset.
 */
package calsadex.android.NimbusEngineer;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import calsadex.android.NimbusCore.NimbusData.SiteTocAssetType;
import calsadex.android.NimbusCore.ServiceDebugLog;
import calsadex.android.NimbusEngineer.Database.CollectionItem;
import calsadex.android.NimbusEngineer.Database.Site;
import calsadex.android.NimbusEngineer.Database.TocEntry;

public class Activity_Add_Asset extends ActivityBase
{
    /**
     * Extra keys for the launching intent. The site id must name a known site. OnServiceConnected
     * treats an absent device id as a request to add a new entry, and otherwise looks the entry up
     * on the site.
     */
    public static String EXTRA_SITE_ID = "site_id";
    public static String EXTRA_DEVICE_ID = "device_id";

    boolean mChanged;

    Site mSite;
    /**
     * The entry being edited. An Entry.id of 0 means it has not been saved yet: the title reads
     * "Add Asset", delete is hidden and save passes null so the service creates it.
     */
    TocEntry mDevice;
    // The entry whose values the custom column rows on screen were built for
    TocEntry mColumnsDevice;

    /**
     * Created by the save and delete clicks and dismissed by mHandler when message 1 or 2 arrives,
     * so it stays up for as long as the request is running.
     */
    ProgressDialog mProgress;

    @Override
    int getContentView()
    {
        return R.layout.add_asset;
    }

    /**
     * Backs the user type autocomplete. After a successful add where the user picks "Yes", the
     * typed user type is added here if it is not already present, so suggestions grow during the
     * session.
     */
    ArrayAdapter mDeviceTypesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageButton backBtn = (ImageButton) findViewById(R.id.backButton);
        // Routes the on-screen back button through onBackPressed so it gets the same slide-out
        // animation as the system back key.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    public void onBackPressed()
    {
        super.onBackPressed();
        // Reverses the slide animation on exit; the same call follows every finish() in this
        // class.
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Stores the new intent so that getIntent() reads in this method and in OnServiceConnected
        // see the new extras. An unknown site closes the screen; otherwise the entry's stored
        // values are loaded into the form.
        setIntent(intent);
        final Integer site_id = (Integer)getIntent().getExtras().get(EXTRA_SITE_ID);
        final Integer device_id = (Integer)getIntent().getExtras().get(EXTRA_DEVICE_ID);
        mSite = NimbusService.getSite(site_id);
        if(mSite == null)
        {
            finish();
            return;
        }
        mDevice = mSite.getDevice(device_id);
        ServiceDebugLog.i("NimbusService", "UI: Edit device: " + mDevice);
        RefreshDetails(true);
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
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void updateState()
    {
        super.updateState();

    }

    /**
     * Lays out the form for the site protocol and selected type, then fills it. With bInit true
     * the entry's stored values are copied into the fields; with false the typed values are kept
     * and only derived fields are recomputed. The routine runs from the type spinner, the loop and
     * zone watchers, barcode handling and the "add another" reset.
     */
    private void RefreshDetails(boolean bInit)
    {
        TextView tv = (TextView)findViewById(R.id.title);
        // An id of 0 marks an entry not yet saved, which cannot be deleted, so the delete button
        // is hidden.
        if(mDevice.Entry.id == 0)
        {
            tv.setText("Add Asset");
            Button deleteBtn = (Button)findViewById(R.id.deleteButton);
            deleteBtn.setVisibility(View.GONE);
        }
        else
        {
            tv.setText("Edit Asset");
            Button deleteBtn = (Button)findViewById(R.id.deleteButton);
            deleteBtn.setVisibility(View.VISIBLE);
        }

        Spinner typeSpinner = (Spinner)findViewById(R.id.type);
        Spinner assetsSpinner = (Spinner)findViewById(R.id.assets);
        String selectedItem = typeSpinner.getSelectedItem().toString();

        TextView loopLabel = (TextView)findViewById(R.id.loopLabel);
        TextView addrLabel = (TextView)findViewById(R.id.addrLabel);

        TableRow loopRow = (TableRow)findViewById(R.id.loopRow);
        TableRow zoneRow = (TableRow)findViewById(R.id.zoneRow);
        TableRow zoneDescRow = (TableRow)findViewById(R.id.zoneDescRow);
        TableRow userTypeRow = (TableRow)findViewById(R.id.userTypeRow);

        EditText addrEdit = (EditText)findViewById(R.id.address);
        EditText loopEdit = (EditText)findViewById(R.id.loop);
        EditText zoneEdit = (EditText)findViewById(R.id.zone);
        EditText descEdit = (EditText)findViewById(R.id.zoneDesc);

        TextView zoneLabel = (TextView)findViewById(R.id.zoneLabel);
        TextView zonedescLabel = (TextView)findViewById(R.id.zoneDescLabel);


        // The branches are checked in order: firmware number 257, then firmware number 32 with
        // "Speaker" selected, then a type outside TocEntry's built-in list, then a conventional
        // protocol. If none matches, the rows keep the labels and visibility from the previous
        // refresh.
        if(mSite.Protocol.firmware_number == 257)
        {
            if(bInit)
            {
                // This branch matches the spinner against Entry.type, while the other branches
                // match against Entry.lcs_type.
                typeSpinner.setSelection(mAssetTypes.indexOf(mDevice.Entry.type));
            }

            addrLabel.setText("Asset");

            // A new entry shows the site's next free asset number and a saved entry shows its own
            // address. The field is disabled because the value is derived, and it is recomputed on
            // each refresh.
            addrEdit.setText(Integer.toString(mDevice.Entry.id == 0 ? mSite.getNextAssetNumber() : mDevice.Entry.address));
            addrEdit.setEnabled(false);
            loopRow.setVisibility(View.GONE);

            zoneRow.setVisibility(View.VISIBLE);
            zoneDescRow.setVisibility(View.VISIBLE);
            userTypeRow.setVisibility(View.GONE);

            zoneLabel.setText("Fire Point");
            zonedescLabel.setText("FirePt Desc");
        }
        else if(mSite.Protocol.firmware_number == 32 && selectedItem.equals("Speaker"))
        {
            if(bInit)
                typeSpinner.setSelection(mAssetTypes.indexOf(mDevice.Entry.lcs_type));

            // Here the loop field is relabelled "Line" and the address depends on it. For example,
            // typing 3 sets the address to mSite.getNextAssetNumber(3).
            loopLabel.setText("Line");
            addrLabel.setText("Address");
            loopRow.setVisibility(View.VISIBLE);

            zoneRow.setVisibility(View.VISIBLE);
            zoneDescRow.setVisibility(View.VISIBLE);


            // An empty line leaves the address as it is. A non-numeric line such as a lone "-"
            // throws inside the try block, and the empty catch keeps typing from failing, so the
            // address also stays as it is.
            if(loopEdit.getText().toString().equals(""))
            {
            }
            else
            {
                try {
                    int loop = Integer.parseInt(loopEdit.getText().toString());
                    addrEdit.setText(Integer.toString(mSite.getNextAssetNumber(loop)));

                } catch(Exception e)
                {
                }
            }

            addrEdit.setEnabled(false);
        }
        else if(!TocEntry.getAssetTypes().contains(selectedItem))
        {
            if(bInit)
                typeSpinner.setSelection(mAssetTypes.indexOf(mDevice.Entry.lcs_type));

            addrLabel.setText("Asset");

            addrEdit.setText(Integer.toString(mDevice.Entry.id == 0 ? mSite.getNextAssetNumber() : mDevice.Entry.address));
            addrEdit.setEnabled(false);
            loopRow.setVisibility(View.GONE);
            zoneRow.setVisibility(View.VISIBLE);
            zoneDescRow.setVisibility(View.VISIBLE);
        }
        else if(mSite.Protocol.isConventional())
        {
            // On conventional sites the loop field stands for the zone, so the separate zone row
            // is hidden. A numeric value fills both the next address in that zone and the zone's
            // description.
            if(bInit)
                typeSpinner.setSelection(mAssetTypes.indexOf(mDevice.Entry.lcs_type));

            loopLabel.setText("Zone");
            addrLabel.setText("Address");
            loopRow.setVisibility(View.VISIBLE);
            zoneRow.setVisibility(View.GONE);
            zoneDescRow.setVisibility(View.VISIBLE);

            if(loopEdit.getText().toString().equals(""))
            {
            }
            else
            {
                try {
                    int loop = Integer.parseInt(loopEdit.getText().toString());
                    addrEdit.setText(Integer.toString(mSite.getNextAssetNumber(loop)));
                    descEdit.setText(mSite.getZoneDesc(loop));
                } catch(Exception e)
                {
                }
            }

            addrEdit.setEnabled(false);
        }
        // Runs after every branch, so when the zone field holds a number its description replaces
        // any description the branch set from the loop.
        if(zoneEdit.getText().toString().equals(""))
        {
        }
        else
        {
            try {
                int zone = Integer.parseInt(zoneEdit.getText().toString());
                descEdit.setText(mSite.getZoneDesc(zone));
            } catch(Exception e)
            {
            }
        }

        EditText previousEdit = (EditText)findViewById(R.id.desc);
        EditText userTypeEdit = (EditText)findViewById(R.id.userType);

        // The setText calls on the loop and zone fields fire their TextWatchers, so
        // RefreshDetails(false) runs nested inside this call before it continues.
        if(bInit)
        {
            previousEdit.setText(mDevice.Entry.desc);
            loopEdit.setText(Integer.toString(mDevice.Entry.loop));
            zoneEdit.setText(Integer.toString(mDevice.Entry.zone));
            addrEdit.setText(Integer.toString(mDevice.Entry.address));
            descEdit.setText(mDevice.Entry.zone_desc);
            userTypeEdit.setText(mDevice.Entry.type);

            // mAssetIndexLookup maps an entry ID to its position in the assets spinner. This
            // preselects the asset this entry replaces, but only if that asset is among the site's
            // asset entries.
            if(mAssetIndexLookup.containsKey(mDevice.Entry.replaces_id))
            {
                assetsSpinner.setSelection((Integer)mAssetIndexLookup.get(mDevice.Entry.replaces_id));
            }
        }

        TextView tvBarcode = (TextView)findViewById(R.id.barcode);
        // Null codes leave the label untouched, so it keeps whatever it showed before rather than
        // being cleared.
        if(mDevice.Code != null)
            tvBarcode.setText(mDevice.Code);
        TextView tvProductBarcode = (TextView)findViewById(R.id.productBarcode);
        if(mDevice.ProductCode != null)
            tvProductBarcode.setText(mDevice.ProductCode);

        
        TableLayout table = (TableLayout) findViewById(R.id.table);

        // Drop the custom column rows added by a previous refresh, keeping what was typed into
        // them for this same entry unless its stored values are being loaded
        HashMap<Object, String> typed = new HashMap<Object, String>();
        // Custom column rows are the only children tagged with a String, their column key. Walking
        // backwards keeps the indices of unvisited rows valid while rows are removed.
        for(int p = table.getChildCount()-1;p>=0;p--)
        {
            View v = table.getChildAt(p);
            if(v.getTag() instanceof String)
            {
                if(!bInit && mColumnsDevice == mDevice)
                    typed.put(v.getTag(), ((EditText)v.findViewById(R.id.detail)).getText().toString());
                table.removeViewAt(p);
            }
        }
        // Records which entry these rows belong to. After "add another" swaps in a fresh TocEntry,
        // text typed for the previous entry is not carried over.
        mColumnsDevice = mDevice;
        if(mSite.TocColumns != null && mSite.TocColumns.size() > 0)
        {
            // New rows go straight after the product barcode row. The index is bumped after each
            // insert so the rows keep TocColumns' iteration order.
            int index = table.indexOfChild(findViewById(R.id.productBarcodeRow))+1;
            for(final Map.Entry<String, String> e : mSite.TocColumns.entrySet())
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                View row = inflater.inflate(R.layout.custom_column_entry, null);
                TextView label = (TextView) row.findViewById(R.id.label);
                EditText input = (EditText)row.findViewById(R.id.detail);


                label.setText(e.getValue());
                // The rows are rebuilt from mDevice.TocColumnValues, then given back any text typed
                // into the rows just removed.
                String colValue = mDevice.TocColumnValues != null ? mDevice.TocColumnValues.get(e.getKey()) : null;
                // Only columns without a stored value get special input, chosen by a
                // case-sensitive match on the label. For example, an empty "Install Date" column
                // opens a date picker, and an empty "Weight" column takes decimal numbers; a
                // column with a value keeps plain text input.
                if(colValue == null || colValue.isEmpty())
                {
                    if(e.getValue().contains("Date"))
                    {
                        View.OnClickListener datePickerListener = new datePickerListener();
                        input.setOnFocusChangeListener((View.OnFocusChangeListener) datePickerListener);
                        input.setOnClickListener(datePickerListener);
                    }
                    else if(e.getValue().contains("Weight"))
                    {
                        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }
                }
                else
                {
                    input.setText(colValue);
                }
                // Text typed before this refresh wins over the stored value.
                if(typed.containsKey(e.getKey()))
                    input.setText(typed.get(e.getKey()));
                // The save handler reads the input's tag as the key in columnValues, and the row's
                // String tag is what marks it for removal and collection.
                input.setTag(e.getKey());
                row.setTag(e.getKey());
                table.addView(row, index++);
            }
        }
        
        // On first load, focus goes to the description and the view scrolls to the top. The scroll
        // is posted so it runs after layout, which would otherwise leave the view scrolled to the
        // focused field.
        if(bInit)
        {
            final ScrollView sv = (ScrollView)findViewById(R.id.scrollView1);
            previousEdit.requestFocus();
            sv.post(new Runnable() {
                @Override
                public void run() {
                    sv.scrollTo(0, 0);
                }
            });
        }
    }

    /**
     * Attached to both focus and click, so a date field opens the picker on the tap that first
     * focuses it and on later taps while it already has focus.
     */
    class datePickerListener implements View.OnClickListener, View.OnFocusChangeListener
    {
        private void updateLabel(View v, Calendar myCalendar) {
          // Writes the picked date day first. For example, dayOfMonth 5 with zero-based
          // monthOfYear 2 gives "05/03/" followed by the four-digit year.
          String myFormat = "dd/MM/yyyy";
          SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.UK);

          ((EditText)v).setText(sdf.format(myCalendar.getTime()));
        }

        private void showDatePicker(View v)
        {
            // The dialog always opens at the current date. Text already in the field is not parsed
            // back, and picking a date replaces it.
            final Calendar myCalendar = Calendar.getInstance();

            DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                        int dayOfMonth) {
                    myCalendar.set(Calendar.YEAR, year);
                    myCalendar.set(Calendar.MONTH, monthOfYear);
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    updateLabel(v, myCalendar);
                }

            };

            new DatePickerDialog(Activity_Add_Asset.this, date, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if(hasFocus)
            {
                showDatePicker(v);
            }
        }

        @Override
        public void onClick(View v)
        {
            showDatePicker(v);
        }
    }

    /**
     * Created with no looper argument while the activity is constructed on the main thread, so
     * every message is handled on the UI thread. The same handler is passed to saveAsset,
     * deleteAsset and the barcode service.
     */
    private final Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // 1: save finished, 2: delete finished, 65: barcode read
            switch (msg.what)
            {
                case 65:
                {
                    // Barcodes arrive as msg.obj, and no symbology is passed with them.
                    handleSetBarcode(msg.obj.toString(), "");

                    RefreshDetails(false);
                } break;

                case 1:
                {
                    if(mProgress!=null && mProgress.isShowing())
                    {
                        mProgress.dismiss();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Add_Asset.this);
                    // For arg1, 2 reports an error through the service's dialog and 1 means
                    // success. Any other value only closes the progress dialog.
                    switch(msg.arg1)
                    {
                        case 2:
                        {
                            NimbusService.showErrorDialog(Activity_Add_Asset.this, msg);
                        } break;

                        case 1:
                        {
                            Spinner assetsSpinner = (Spinner)findViewById(R.id.assets);
                            // Position 0 is "-- None --". Otherwise the replaced entry in memory
                            // is marked with msg.arg2 as its replaced_by_id.
                            if(assetsSpinner.getSelectedItemPosition() > 0)
                            {
                                TocEntry dev = (TocEntry)mAssetLookup.get(assetsSpinner.getSelectedItemPosition());
                                dev.Entry.replaced_by_id = msg.arg2;
                            }

                            // After a new entry is saved, the user may start another one. "Yes"
                            // keeps the screen and its typed fields but replaces mDevice with a
                            // fresh TocEntry. The break skips the finish() below, which otherwise
                            // closes the screen after an edit.
                            if(mDevice.Entry.id == 0)
                            {
                                builder.setMessage("Add another asset?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mDevice = new TocEntry();

                                        AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.userType);
                                        // The autocomplete filter is cleared before the typed user
                                        // type is looked up and added, and the user type field is
                                        // emptied for the next entry.
                                        mDeviceTypesAdapter.getFilter().filter("");
                                        String s = edit.getText().toString();
                                        if (s != null && !s.isEmpty()) {
                                            if (mDeviceTypesAdapter.getPosition(s) == ListView.INVALID_POSITION) {
                                                mDeviceTypesAdapter.add(s);
                                            }
                                        }

                                        edit.setText("");

                                        // Typed form fields survive because bInit is false.
                                        // mColumnsDevice no longer matches the new mDevice,
                                        // though, so custom column text is reset to the fresh
                                        // entry's empty values.
                                        RefreshDetails(false);
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        finish();
                                        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                                    }
                                });
                                AlertDialog alert11 = builder.create();

                                alert11.show();
                                break;
                            }

                            finish();
                            overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                        } break;
                    }
                } break;

                case 2:
                {
                    if(mProgress!=null && mProgress.isShowing())
                    {
                        mProgress.dismiss();
                    }

                    // Delete results use the same arg1 codes as save: 2 shows the service's error
                    // dialog and 1 closes the screen.
                    switch(msg.arg1)
                    {
                        case 2:
                        {
                            NimbusService.showErrorDialog(Activity_Add_Asset.this, msg);
                        } break;

                        case 1:
                        {
                            finish();
                            overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                        } break;
                    }
                } break;
            }
        }
    };

    /**
     * mAssets holds the assets spinner labels, with position 0 meaning none. mAssetLookup maps a
     * spinner position to its TocEntry, mAssetIndexLookup maps an entry ID to its position and
     * mAssetBarcodeLookup maps a barcode to its position.
     */
    List mAssets;
    List mAssetTypes;
    List mDeviceTypes;
    HashMap mAssetLookup;
    HashMap mAssetIndexLookup;
    HashMap mAssetBarcodeLookup;
    /**
     * Set by whichever scan button was pressed last, and they decide where the next barcode read
     * goes. Being static, the flags are shared by every instance of this screen.
     */
    static boolean mProductBarcode;
    static boolean mAssetBarcode;

    /**
     * Sends a read code to one of three places. In asset mode it selects the matching asset in the
     * replaced-asset spinner, and an unknown code changes nothing. In product mode it becomes the
     * product code, and otherwise it becomes the entry's own code. Any exception, for example from
     * setBarCode, is shown to the user as its message in a dialog.
     */
    private void handleSetBarcode(String code, String symbology)
    {
        try
        {
            if(mAssetBarcode)
            {
                Integer assetIdx = (Integer)mAssetBarcodeLookup.get(code);
                if (assetIdx != null) {
                    Spinner assetsSpinner = (Spinner)findViewById(R.id.assets);
                    assetsSpinner.setSelection(assetIdx);
                    assetsSpinner.requestFocus();
                }
            }
            else if(mProductBarcode)
            {
                mDevice.setProductBarCode(mSite, code, symbology);
            }
            else
            {
                mDevice.setBarCode(mSite, code, symbology);
            }
            RefreshDetails(false);

        } catch (Exception e)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Add_Asset.this);
            builder.setMessage(e.getMessage())
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert11 = builder.create();

            alert11.show();
        }

    }

    private void performBarcodeScan()
    {
        // Camera scan, used when the barcode service's trigger() returns 0.
        NimbusService.mBluetoothBarcodeService.PerformGmsBarcodeScan();
    }
    @Override
    protected void OnServiceConnected()
    {
    	super.OnServiceConnected();
        // Runs once the service is bound, because the site, the entry and the barcode service all
        // come from NimbusService. A missing device id starts a new entry.
        final Integer site_id = (Integer)getIntent().getExtras().get(EXTRA_SITE_ID);
        final Integer device_id = (Integer)getIntent().getExtras().get(EXTRA_DEVICE_ID);
        mSite = NimbusService.getSite(site_id);
        if(device_id == null)
        {
            mDevice = new TocEntry();
            ServiceDebugLog.i("NimbusService", "UI: Add Asset");
        }
        else
        {
            mDevice = mSite.getDevice(device_id);
            ServiceDebugLog.i("NimbusService", "UI: Edit device: " + mDevice);
        }
        // Routes barcode reads (message 65) from the barcode service to this screen's handler.
        NimbusService.mBluetoothBarcodeService.setHandler(mHandler);
        
        mChanged = false;
        Button barcodeBtn = (Button)findViewById(R.id.barcodeButton);
        barcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProductBarcode = false;
                mAssetBarcode = false;
                // A trigger result of 0 falls back to a camera scan, and any other result starts
                // no scan from here.
                int buttonState = NimbusService.mBluetoothBarcodeService.trigger();
                if (buttonState == 0) {
                    performBarcodeScan();
                }
            }
        });

        Button barcodePdtBtn = (Button)findViewById(R.id.productBarcodeButton);
        barcodePdtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProductBarcode = true;
                mAssetBarcode = false;
                int buttonState = NimbusService.mBluetoothBarcodeService.trigger();
                if (buttonState == 0) {
                    performBarcodeScan();
                }
            }
        });

        Button barcodeAssetBtn = (Button)findViewById(R.id.assetBarcodeButton);
        barcodeAssetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProductBarcode = false;
                mAssetBarcode = true;
                int buttonState = NimbusService.mBluetoothBarcodeService.trigger();
                if (buttonState == 0) {
                    performBarcodeScan();
                } else if (buttonState == 2) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(Activity_Add_Asset.this);
                    builder2.setTitle("Please press the button on your RFID reader")
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog2, int id2) {
                            dialog2.cancel();
                        }
                    });
                    AlertDialog alert11 = builder2.create();
                    alert11.show();
                }
            }
        });

        Button saveBtn = (Button)findViewById(R.id.saveButton);
        saveBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Add_Asset.this);
                Spinner typeSpinner = (Spinner)findViewById(R.id.type);
                String type = typeSpinner.getSelectedItem().toString();

                // A type starting with "--" is the "-- Select --" placeholder, so a real type must
                // be chosen before saving.
                if(type.startsWith("--"))
                {
                    builder.setMessage("Please select the Type, this is the type of asset you are adding.")
                    .setCancelable(false)
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog2, int id2) {
                            dialog2.cancel();
                        }
                    });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                    return;
                }
                EditText previousEdit = (EditText)findViewById(R.id.desc);
                EditText loopEdit = (EditText)findViewById(R.id.loop);
                EditText zoneEdit = (EditText)findViewById(R.id.zone);
                EditText descEdit = (EditText)findViewById(R.id.zoneDesc);
                EditText userTypeEdit = (EditText)findViewById(R.id.userType);

                TextView addrLabel = (TextView)findViewById(R.id.addrLabel);
                // Whether the entry is saved as an asset depends on the label text RefreshDetails
                // set. Changing the "Asset" label string therefore changes what is saved.
                boolean bAsset = addrLabel.getText().equals("Asset");
                String desc = previousEdit.getText().toString();
                String loop = loopEdit.getText().toString();
                String zone = zoneEdit.getText().toString();
                String zoneDesc = descEdit.getText().toString();
                String userType = userTypeEdit.getText().toString();

                String barcode = mDevice.Code;
                String barcodeSymbology = mDevice.CodeType;
                String productBarcode = mDevice.ProductCode;
                int replacesId = 0;
                Spinner assetsSpinner = (Spinner)findViewById(R.id.assets);
                // Holds the ID of the asset being replaced, taken through mAssetLookup, and stays
                // 0 when "-- None --" is selected.
                if(assetsSpinner.getSelectedItemPosition() > 0)
                {
                    replacesId = ((TocEntry)mAssetLookup.get(assetsSpinner.getSelectedItemPosition())).ID;
                }
                
                // On firmware number 257 the spinner lists the site's asset type names. The chosen
                // name is saved as userType and its service_aggregate as the type. For example,
                // choosing key "A" whose service_aggregate is "B" saves type "B" with userType
                // "A".
                if(mSite.Protocol.firmware_number == 257)
                {
                    SiteTocAssetType at = mSite.AssetTypes.get(type);
                    userType = type;
                    type = at.service_aggregate;
                }

                TableLayout table = (TableLayout) findViewById(R.id.table);
                int childCount = table.getChildCount();
                HashMap<String, String> columnValues = new HashMap<String, String>();
                try {                
                    // Collects every custom column by key. The column keyed "weight" is required
                    // and must parse as a double unless the type is "Other": "12.5" passes, ""
                    // fails with "Ref Weight is required input!" and "abc" fails with "Invalid
                    // weight". The first failure stops the save and shows its message.
                    for(int i= childCount-1;i>=0;i--)
                    {
                        View row = table.getChildAt(i);
                        if(row.getTag() instanceof String)
                        {
                            EditText input = (EditText)row.findViewById(R.id.detail);
                            String value = input.getText().toString();
                            if(input.getTag().toString().equals("weight") && !type.equals("Other"))
                            {
                                if(value.isEmpty())
                                    throw new Exception("Ref Weight is required input!");
                                try {
                                    Double.parseDouble(value);
                                } catch (Exception e) {
                                    throw new Exception("Invalid weight", e);
                                }
                            }
                            columnValues.put(input.getTag().toString(), value);
                        }
                    }
                } catch(Exception e)
                {
                    e.printStackTrace();
                    builder.setMessage(e.getMessage())
                    .setCancelable(false)
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog2, int id2) {
                            dialog2.cancel();
                        }
                    });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                    return;
                }
                

                // Passing null tells saveAsset to create a new entry rather than update mDevice.
                TocEntry device = mDevice;
                if(mDevice.Entry.id == 0)
                    device = null;

                // A non-null result is shown as invalid input and no progress dialog opens.
                // Otherwise the progress dialog stays up until mHandler receives message 1.
                String err = NimbusService.saveAsset(mHandler, 1, mSite, device,
                        type, bAsset, loop, desc, zone, zoneDesc, userType, barcode, barcodeSymbology, productBarcode,
                        replacesId, columnValues);
                if(err != null)
                {
                    builder.setMessage("There is some invalid input, please correct.\n" + err)
                    .setCancelable(false)
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog2, int id2) {
                            dialog2.cancel();
                        }
                    });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                    return;
                }
                mProgress = new ProgressDialog(Activity_Add_Asset.this);
                mProgress.setTitle(mDevice.Entry.id == 0 ? "Adding asset.." : "Saving changes..");
                mProgress.setMessage("Please wait...");
                mProgress.setCancelable(false);
                mProgress.setIndeterminate(true);
                mProgress.show();
            }
        });

        Button deleteBtn = (Button)findViewById(R.id.deleteButton);
        deleteBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Add_Asset.this);
                builder.setCancelable(false)
                .setMessage("Are you sure you want to remove this asset?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // Message code 2 makes the result arrive in the handler's delete case, which
                    // dismisses this progress dialog.
                    NimbusService.deleteAsset(mHandler, 2,
                            mSite, mDevice);
                    mProgress = new ProgressDialog(Activity_Add_Asset.this);
                    mProgress.setTitle("Removing asset..");
                    mProgress.setMessage("Please wait...");
                    mProgress.setCancelable(false);
                    mProgress.setIndeterminate(true);
                    mProgress.show();

                    dialog.cancel();
                }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                    });
                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        });

        // The type list starts with the placeholder. The built-in TocEntry types are added only
        // for conventional protocols, and the site's own asset type names follow.
        mAssetTypes = new ArrayList();
        mAssetTypes.add("-- Select --");

        if(mSite.Protocol.isConventional())
        {
            for(String t : (List<String>) TocEntry.getAssetTypes())
            {
                mAssetTypes.add(t);
            }
        }
        for(Map.Entry<String, SiteTocAssetType> at : mSite.AssetTypes.entrySet())
        {
            mAssetTypes.add(at.getKey());
        }

        // A size of 1 means only the placeholder is present. The dialog closes the screen, and the
        // return skips all remaining setup, including RefreshDetails.
        if(mAssetTypes.size() == 1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("There are no asset types defined, please contact Example Corp.")
                    .setCancelable(false)
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
            return;
        }

        ArrayAdapter dataAdapter = new ArrayAdapter(this,
                    android.R.layout.simple_spinner_item, mAssetTypes);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner typeSpinner = (Spinner)findViewById(R.id.type);
        typeSpinner.setAdapter(dataAdapter);


        mAssets = new ArrayList();
        mAssetBarcodeLookup = new HashMap();
        mAssetLookup = new HashMap();
        mAssetIndexLookup = new HashMap();
        mAssets.add("-- None -- ");

        // Only entries flagged as assets are offered for replacement, and the three lookup maps
        // are filled at the same position. For example, the first asset with address 12 becomes
        // position 1 "Asset 12", so mAssetLookup maps 1 to the entry, mAssetIndexLookup maps its
        // ID to 1 and its code, if any, maps to 1.
        for(Map.Entry<Integer, CollectionItem> entry : mSite.Toc.entrySet())
        {
        	TocEntry dev = (TocEntry)entry.getValue();
            if(dev.Entry.asset)
            {
                mAssets.add(String.format("Asset %d", dev.Entry.address));
                mAssetLookup.put(mAssets.size()-1, dev);
                mAssetIndexLookup.put(dev.ID, mAssets.size()-1);
                if(dev.Code != null && !dev.Code.isEmpty())
                    mAssetBarcodeLookup.put(dev.Code, mAssets.size()-1);
            }
        }

        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, mAssets);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner assetSpinner = (Spinner)findViewById(R.id.assets);
        assetSpinner.setAdapter(dataAdapter2);

        mDeviceTypes = mSite.getDeviceTypes();
        mDeviceTypesAdapter = new ArrayAdapter(this,
                android.R.layout.simple_dropdown_item_1line, mDeviceTypes);

        AutoCompleteTextView userTypeAutocomplete = (AutoCompleteTextView)findViewById(R.id.userType);
        userTypeAutocomplete.setAdapter(mDeviceTypesAdapter);

        // A type change re-lays out the form while keeping the typed values.
        typeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                RefreshDetails(false);
            }

            @Override
              public void onNothingSelected(AdapterView<?> parent) { }
        });

        EditText loopEdit = (EditText)findViewById(R.id.loop);
        // Each keystroke in the loop field recomputes the derived address and zone description.
        loopEdit.addTextChangedListener(new TextWatcher() 
        {
          @Override
          public void afterTextChanged(Editable s)
          {
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start,
              int count, int after)
          {
          }

          @Override
          public void onTextChanged(CharSequence s, int start,
              int before, int count)
          {
            RefreshDetails(false);
          }
        });

        EditText zoneEdit = (EditText)findViewById(R.id.zone);
        // Each keystroke in the zone field refreshes the zone description.
        zoneEdit.addTextChangedListener(new TextWatcher() 
        {
          @Override
          public void afterTextChanged(Editable s)
          {
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start,
              int count, int after)
          {
          }

          @Override
          public void onTextChanged(CharSequence s, int start,
              int before, int count)
          {
            RefreshDetails(false);
          }
        });

        // Stored values are loaded only when editing. A new entry refreshes with bInit false, so
        // the address shows the next free asset number instead of the blank entry's address.
        RefreshDetails(device_id != null);
    }
}
