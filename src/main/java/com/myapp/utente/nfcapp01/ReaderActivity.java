/*
 * Connects to a Bluetooth smart-card reader at the device address passed in the intent, reads each
 * presented card, and stores what it reads in DbManager under the grid given by the "idGrid" and
 * "nomeGrid" extras. Control runs as a chain of callbacks: connectReader opens GATT, the
 * connection callback asks BluetoothReaderManager to detect the reader, detection triggers
 * authentication with the master key, and a successful authentication starts auto polling. A
 * card-present event sends the APDU held in the APDU field. The first response is taken as the
 * UID; later responses are read block by block until a pad marker appears, then saved. The
 * newreading, newId, newContent and count fields carry that state between callbacks. An access
 * control mode, kept in shared preferences, instead marks a known UID as signed.
 */
package com.myapp.utente.nfcapp01;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvario.bluetooth.Acr1255uj1Reader;
import com.obvario.bluetooth.Acr3901us1Reader;
import com.obvario.bluetooth.BluetoothReader;
import com.obvario.bluetooth.BluetoothReaderGattCallback;
import com.obvario.bluetooth.BluetoothReaderManager;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * All reader callbacks hop to the UI thread through runOnUiThread before touching the reading
 * state, so newreading, newId, newContent and count are read and written on that one thread.
 */
public class ReaderActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    public static final String TAG = ReaderActivity.class.getSimpleName();

    /**
     * Used only for readers detected as Acr1255uj1Reader: updateUi puts the hex of this string's
     * UTF-8 bytes into the master key field when the field is empty, and startReading
     * authenticates with that field.
     */
    private static final String DEFAULT_1255_MASTER_KEY = "ACR1255U-J1 Auth";

    /**
     * Default text for the APDU field; readId sends whatever the field holds, so the first
     * response handled per card comes from this command unless the user edits it.
     */
    private static final String UID_1255_APDU_COMMAND = "FF CA 00 00 00";

    /**
     * Shown while the bond state is BONDING; dismissed and nulled on any other bond state and
     * again in onResume, so no stale dialog survives a return to the screen.
     */
    private ProgressDialog mProgressDialog;

    private Button connButton,mBack;
    private ImageButton imgACM;
    private TextView mTxtConnectionState;
    private TextView mTxtCardStatus;
    private TextView mTxtAuthentication;
    private TextView numberOfTags;
    private EditText mEditMasterKey;
    private EditText mEditApdu;

    private BluetoothReader mBluetoothReader;
    private BluetoothReaderManager mBluetoothReaderManager;
    private BluetoothReaderGattCallback mGattCallback;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Read once from the intent in onCreate and reused by connectReader and by the bond receiver
     * to look up the same remote device.
     */
    private String mDeviceAddress;
    /**
     * idGrid is kept as text and passed through Integer.parseInt at each use, so it must be
     * numeric; gridTags treats "0" as every tag. nomeGrid is stored with each saved reading and
     * shown in the header.
     */
    String idGrid,nomeGrid;
    /**
     * Created in onCreate and released in onDestroy; soundOk and soundError rewind them with
     * seekTo(0) before each start so repeated sounds play from the beginning.
     */
    MediaPlayer mediaTag,mediaErr;
    Vibrator vibrator;
    /**
     * newId is the lower-case UID of the card being handled; newContent gathers the hex text of
     * every content block read for that card until the pad marker is found.
     */
    String newId,newContent;

    DbManager db = new DbManager(this);
    Context ctx = this;
    /**
     * Selects the branch of the response listener: true means the next response is a UID, false
     * means it is a content block. It is set true on card present and false on card absent or just
     * before the first block read.
     */
    Boolean newreading = false;
    /**
     * Block counter for the current card: reset to 1 after each UID, raised by one per block read,
     * and multiplied by 4 to form the block address sent in each read command.
     */
    Integer count = 1;

    // Constants for auto polling
    private static final byte[] AUTO_POLLING_START = {(byte) 0xE0, 0x00, 0x00, 0x40, 0x01};
    /**
     * Sent by stopReading; its start counterpart is sent only after authentication succeeds.
     */
    private static final byte[] AUTO_POLLING_STOP = {(byte) 0xE0, 0x00, 0x00, 0x40, 0x00};

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    /**
     * Only EXTRAS_DEVICE_ADDRESS is read in this class; the grid values arrive under the literal
     * keys "nomeGrid" and "idGrid".
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState for the
     * card status text, master key and APDU fields.
     */
    private static final String SLOT_STATUS_2_STRING = "cardStatus2";
    private static final String AUTHENTICATION_KEY = "authenticatinKey";
    private static final String APDU_COMMAND = "apduCommand";

    /**
     * Preference file shared by isSingleId ("SingleID"), timeOk ("Seconds"), isAcMod and the ACM
     * dialogs ("acModOn") and getAlarmaId ("spinnerPos").
     */
    private static final String MY_PREFERENCES = "MyPref" ;

    /**
     * Opens the options screen, the tutorial with "tut" set to 11, or the shop page in a browser;
     * any other item only closes the drawer. Returning true marks the item as handled.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_manage) {
            Intent opt = new Intent(getApplicationContext(),Options.class);
            startActivity(opt);
        } else if (id == R.id.nav_info) {
            Intent i = new Intent(getApplicationContext(),Tutorial.class);
            i.putExtra("tut",11);
            startActivity(i);
        } else if(id == R.id.nav_buy){
            Uri uri = Uri.parse("http://www.shopnfc.it/it/");
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(intent);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. It acts only on bond state changes,
     * and only while the current reader is an Acr3901us1Reader, because that is the one type
     * activateReader asks to bond.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (mBluetoothReader instanceof Acr3901us1Reader && BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                Log.i(TAG, "ACTION_BOND_STATE_CHANGED");

                if (mBluetoothReaderManager == null) {
                    Log.w(TAG, "Unable to initialize BluetoothReaderManager.");
                    return;
                }

                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Log.w(TAG, "Unable to initialize BluetoothManager.");
                    return;
                }

                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    Log.w(TAG, "Unable to initialize BluetoothAdapter.");
                    return;
                }

                // Looks the device up again by address instead of using the broadcast's own device
                // extra, so the state shown is always that of the reader this screen connected to.
                final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
                if (device != null) {
                    final int bondState = device.getBondState();
                    Log.i(TAG, "BroadcastReceiver - getBondState. state = " + getBondingStatusString(bondState));

                    // Enable notification after bonding
                    if (bondState == BluetoothDevice.BOND_BONDED && mBluetoothReader != null) {
                        mBluetoothReader.enableNotification(true);
                    }

                    // Every BONDING broadcast opens a fresh dialog. BONDED, NONE and any other
                    // state dismiss the current one, so a failed bond also clears the dialog.
                    if (bondState == BluetoothDevice.BOND_BONDING) {
                        mProgressDialog = ProgressDialog.show(context, "ACR3901U-S1", "Bonding...");
                    } else {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                    }
                    // The bond label replaces the connection label, so after bonding the
                    // connection text shows "BOND BONDED" and not a connected state.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mTxtConnectionState.setText(getBondingStatusString(bondState));
                        }
                    });
                }
            }
        }
    };

    /**
     * Called on disconnect and on a failed GATT state change so no card or authentication text
     * from an earlier session stays on screen.
     */
    private void clearAllUi() {
        mTxtCardStatus.setText(R.string.noData);
        mTxtAuthentication.setText(R.string.noData);
    }

    /**
     * Must run before updateUi, viewList, setOnClickListener or any callback, since all of them
     * dereference these fields; onCreate calls it early for that reason.
     */
    private void findUiViews() {
        connButton = (Button) findViewById(R.id.button_connect);
        mBack = (Button) findViewById(R.id.backacr);
        mTxtConnectionState = (TextView) findViewById(R.id.textView_ReaderState);
        mTxtCardStatus = (TextView) findViewById(R.id.textView_IccState);
        mTxtAuthentication = (TextView) findViewById(R.id.textView_Authentication);
        numberOfTags = (TextView)findViewById(R.id.numberOfTagsAcr);
        mEditMasterKey = (EditText) findViewById(R.id.editText_Master_Key);
        mEditApdu = (EditText) findViewById(R.id.editText_ADPU);
    }


    /**
     * Registers the card status, authentication and response listeners on mBluetoothReader. It
     * must be called only after onReaderDetection has assigned the reader, and each new detection
     * registers a fresh set on the new reader object.
     */
    private void setListener() {
        // Set card status change listener
        mBluetoothReader.setOnCardStatusChangeListener(new BluetoothReader.OnCardStatusChangeListener() {

            @Override
            public void onCardStatusChange(BluetoothReader bluetoothReader,
                                           final int sta) {
                Log.i(TAG, "mCardStatusListener sta: " + sta);

                runOnUiThread(new Runnable() {
                    public void run() {
                        mTxtCardStatus.setText(getCardStatusString(sta));
                        // The state is recognised by comparing the shown label with the string
                        // resources, not by sta. A card_status2 label starts a new read through
                        // readId; a card_status1 label cancels the pending UID phase. Other states
                        // leave newreading unchanged.
                        if(mTxtCardStatus.getText().toString().equals(getString(R.string.card_status2))){
                            newreading = true;
                            readId();
                        }
                        if(mTxtCardStatus.getText().toString().equals(getString(R.string.card_status1))){
                            newreading = false;
                        }
                    }
                });
            }
        });

        // Set authentication complete listener
        mBluetoothReader.setOnAuthenticationCompleteListener(new BluetoothReader.OnAuthenticationCompleteListener() {

            @Override
            public void onAuthenticationComplete(
                    BluetoothReader bluetoothReader, final int errorCode) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Only after successful authentication is auto polling started, so card
                        // status events and UID reads depend on the master key being accepted.
                        if (errorCode == BluetoothReader.ERROR_SUCCESS) {
                            mTxtAuthentication.setText(getString(R.string.authentication_success));

                            // If the escape command cannot be queued, the success text is replaced
                            // at once by the not-ready text.
                            if (!mBluetoothReader.transmitEscapeCommand(AUTO_POLLING_START)) {
                                mTxtAuthentication.setText(R.string.card_reader_not_ready);
                            }
                        } else {
                            mTxtAuthentication.setText(getString(R.string.authentication_failed));
                        }
                    }
                });
            }
        });

        // Set response APDU available listener
        mBluetoothReader.setOnResponseApduAvailableListener(new BluetoothReader.OnResponseApduAvailableListener() {

            @Override
            public void onResponseApduAvailable(
                    BluetoothReader bluetoothReader, final byte[] apdu,final int errorCode) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // UID phase: the response to readId's command. On every path of this
                        // branch except the accepted non-ACM case, newreading stays true.
                        if(newreading) {
                            newId = getResponseString(apdu, errorCode);
                            // A response of exactly "63 00" is treated as a failed UID read: an
                            // error toast and sound, and no database access.
                            if(newId.equals("63 00")){
                                soundError(getString(R.string.errACR));
                            }else {
                                // Drops the trailing status and all spaces, then lower-cases. For
                                // example "04 A1 B2 C3 90 00" becomes "04a1b2c3". UIDs are stored
                                // and compared in this form, so signTag's match against stored
                                // idTag values depends on it.
                                newId = newId.replace(" 90 00", "").replace(" ", "");
                                newId = newId.toLowerCase();
                                // Fresh buffer and counter for the new card, so a read cut short
                                // on an earlier card never leaks into this one.
                                newContent = "";
                                count = 1;
                                // In access control mode the card's content is not read and
                                // nothing new is saved; signTag only marks a UID already in the
                                // grid.
                                if (isAcMod()) { //ACcess Control Mode!
                                    signTag(ctx, db, idGrid, newId, vibrator, mediaTag, mediaErr);
                                } else {
                                    // Rows for this UID in the current grid. With SingleID on, any
                                    // earlier row rejects the card. With it off, a row rejects it
                                    // only when timeOk finds the last reading newer than the
                                    // "Seconds" setting.
                                    Cursor cursort = db.idTimeQuery(newId, Integer.parseInt(idGrid));
                                    Boolean ok = true;
                                    if (isSingleId() && cursort.getCount() != 0) {
                                        soundError(getString(R.string.AlertGridMain7));
                                        ok = false;
                                    }

                                    if (!isSingleId() && cursort.getCount() != 0 && !timeOk(ctx, cursort)) {
                                        soundError(getString(R.string.AlertGridMain9));
                                        ok = false;
                                    }
                                    // The cursor is closed before the block read is sent, whatever
                                    // the checks decided.
                                    cursort.close();

                                    if (ok) {
                                        // Cleared before transmitting so the block response that
                                        // follows reaches the content branch and is not taken for
                                        // another UID.
                                        newreading = false;
                                        // First block read uses count 1, so getHexNumber(4) gives
                                        // "04" and the command text is "FF B0 00 04 10".
                                        byte[] apduCntCommand = Util.getTextinHexBytes("FF B0 00 " +
                                                getHexNumber(count * 4) + " 10");
                                        if (!mBluetoothReader.transmitApdu(apduCntCommand)) {
                                            soundError(getString(R.string.errorreading));
                                        }
                                    }
                                }
                            }
                        }else{
                            // Each block's hex is appended without a separator, so one block's
                            // last byte touches the next block's first. The spaces are all removed
                            // before decoding, so the final text is unaffected.
                            newContent += getResponseString(apdu, errorCode).replace(" 90 00","");
                            // Reading stops on the first response containing "FE", "00 00" or "63
                            // 00". Any other response leads to the next block read, so a card
                            // without a marker keeps the loop going while reads succeed.
                            if(newContent.contains("FE") || newContent.contains("00 00") || newContent.contains("63 00")){
                                if(newContent.contains("63 00")){
                                    soundError(getString(R.string.errACR));
                                }else{
                                    if(newContent.contains("FE")){
                                        // Cuts just before the space that precedes the marker. For
                                        // example "48 49 FE 00" has "FE" at index 6, so
                                        // substring(0, 5) leaves "48 49". Math.max keeps the end
                                        // at 0 when the marker starts the text, which gives an
                                        // empty content.
                                        newContent = newContent.substring(0,Math.max(0,newContent.indexOf("FE")-1)); //removing "FE" pad
                                    }else{
                                        // Same cut for the "00 00" marker. For example "41 42 00
                                        // 00" keeps "41 42".
                                        newContent = newContent.substring(0,Math.max(0,newContent.indexOf("00 00")-1)); //removing "00 00" pad
                                    }
                                    // Removes spaces, drops bytes that are not printable ASCII or
                                    // newline, and decodes the rest to text. The saved row joins
                                    // the UID from the UID phase with the current time and both
                                    // grid values.
                                    String finalContent = newContent.replace(" ","");
                                    finalContent = Util.hexToASCIIString(deleteInvalidChar(finalContent));
                                    db.save(newId,finalContent,getSystemTime(),nomeGrid,Integer.parseInt(idGrid));
                                    soundOk();
                                    viewList();
                                }
                            }else {
                                // Next block address is count*4: count 2 gives "08", 3 gives "0c",
                                // 4 gives "10".
                                count++;
                                byte[] apduCntCommand = Util.getTextinHexBytes("FF B0 00 " +
                                        getHexNumber(count * 4) + " 10");
                                if (!mBluetoothReader.transmitApdu(apduCntCommand)) {
                                    soundError(getString(R.string.errorreading));
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    private void setOnClickListener() {

        connButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's behaviour follows its label, which updateConnectionState,
                // connectReader and disconnectReader keep in step with the link state. Any other
                // label does nothing.
                if (connButton.getText().toString().equals(getString(R.string.disconnect))) {
                    stopReading();
                    disconnectReader();
                } else if (connButton.getText().toString().equals(getString(R.string.connect))) {
                    connectReader();
                }
            }
        });

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from stopping the polling is swallowed so finish still runs when
                // the link is already gone.
                try {
                    stopReading();
                }catch(Exception e){}
                finish();
            }
        });
    }


    /**
     * Sends the hex bytes typed in the APDU field. Its response reaches the UID branch because the
     * card status listener sets newreading just before calling this method.
     */
    private void readId(){

        if (mBluetoothReader == null) {
            mTxtAuthentication.setText(R.string.card_reader_not_ready);
            return;
        }

        byte[] apduCommand = Util.getEditTextinHexBytes(mEditApdu);
        if (apduCommand == null || apduCommand.length <= 0) {
            mTxtAuthentication.setText(getString(R.string.characterformaterror));
            return;
        }

        if (!mBluetoothReader.transmitApdu(apduCommand)) {
            mTxtAuthentication.setText(R.string.card_reader_not_ready);
        }
    }



    /**
     * An Acr3901us1Reader is asked to bond, and the bond receiver enables notifications once
     * bonding completes. An Acr1255uj1Reader has notifications enabled straight away. Other types
     * and null do nothing.
     */
    private void activateReader(BluetoothReader reader) {

        if (reader != null) {
            if (reader instanceof Acr3901us1Reader) {
                // Start bonding with the reader
                ((Acr3901us1Reader) mBluetoothReader).startBonding();
            } else if (mBluetoothReader instanceof Acr1255uj1Reader) {
                // Enable notification
                mBluetoothReader.enableNotification(true);
            }
        }
    }

    /**
     * Order matters here. Views are looked up before updateUi and viewList use them. The receiver,
     * GATT callback and reader manager all exist before connectReader runs last, so no connection
     * event can arrive before its listener is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarC);
        setSupportActionBar(toolbar);

        final Intent intent = getIntent();
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
        //Get Id Grid:
        nomeGrid = getIntent().getExtras().getString("nomeGrid");
        idGrid = getIntent().getExtras().getString("idGrid");
        mediaTag = MediaPlayer.create(this, R.raw.tag);
        mediaErr = MediaPlayer.create(this,R.raw.error);
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        imgACM = (ImageButton)findViewById(R.id.imgAcm);

        // The icon reflects the stored "acModOn" flag, and each click asks to flip it through
        // askUserACMActivation or askUserACMDeactivation.
        if(isAcMod()){
            imgACM.setBackground(ContextCompat.getDrawable(this,R.drawable.accmodon));
        } else {
            imgACM.setBackground(ContextCompat.getDrawable(this, R.drawable.buttonfcoff));
        }

        imgACM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAcMod()){
                    askUserACMDeactivation(ctx, imgACM);
                }else{
                    askUserACMActivation(ctx, imgACM);
                }
            }
        });

        findUiViews();
        // Passing null disables the key and APDU fields until a supported reader is detected.
        updateUi(null);

        viewList();

        TextView currentGrid = (TextView)findViewById(R.id.currentGridAcr);
        // Names of 20 characters or more are cut to their first 19 plus "...". For example, a
        // 25-character name shows as 19 characters followed by "...".
        if(nomeGrid.length() < 20){
            currentGrid.setText(nomeGrid);
        }else{
            String tmp = nomeGrid.substring(0,19) + "...";
            currentGrid.setText(tmp);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        setOnClickListener();

        // registrato una volta sola: onDestroy lo toglie
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mBroadcastReceiver, intentFilter);

        // Create BluetoothReaderGattCallback and set listener
        mGattCallback = new BluetoothReaderGattCallback();
        mGattCallback.setOnConnectionStateChangeListener(new BluetoothReaderGattCallback.OnConnectionStateChangeListener() {

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt,
                                                final int state, final int newState) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Update status
                        if (state == BluetoothGatt.GATT_SUCCESS) {
                            updateConnectionState(newState);

                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                // Detect reader
                                if (mBluetoothReaderManager != null) {
                                    mBluetoothReaderManager.detectReader(gatt, mGattCallback);
                                }
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                mBluetoothReader = null;
                                if (mBluetoothGatt != null) {
                                    mBluetoothGatt.close();
                                    mBluetoothGatt = null;
                                }
                            }
                        } else {
                            // With a failed status the button is re-enabled. After a failed
                            // disconnect it is labelled disconnect so the next press tries
                            // disconnecting again.
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                mTxtConnectionState.setText(R.string.connect_fail);
                                connButton.setEnabled(true);
                                connButton.setText(getString(R.string.connect));
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                mTxtConnectionState.setText(R.string.disconnect_fail);
                                connButton.setEnabled(true);
                                connButton.setText(getString(R.string.disconnect));
                            }

                            clearAllUi();
                            updateUi(null);
                            invalidateOptionsMenu();
                        }
                    }
                });
            }
        });

        // Create BluetoothReaderManager and set listener
        mBluetoothReaderManager = new BluetoothReaderManager();
        // For a supported model, updateUi starts authentication, and the reader is then stored and
        // given its listeners and activation. For any other model the link is torn down and none
        // of those steps run.
        mBluetoothReaderManager.setOnReaderDetectionListener(new BluetoothReaderManager.OnReaderDetectionListener() {

            @Override
            public void onReaderDetection(BluetoothReader bluetoothReader) {
                updateUi(bluetoothReader);

                if (bluetoothReader instanceof Acr3901us1Reader) {
                    Log.v(TAG, "On Acr3901us1Reader Detected.");
                } else if (bluetoothReader instanceof Acr1255uj1Reader) {
                    Log.v(TAG, "On Acr1255uj1Reader Detected.");
                } else {
                    // The device is not supported by this application.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ReaderActivity.this, "The device is not supported!", Toast.LENGTH_SHORT).show();
                            Log.v(TAG, "Disconnect reader!!!");
                            // Disconnect reader

                            disconnectReader();
                            updateConnectionState(BluetoothReader.STATE_DISCONNECTED);
                        }
                    });
                    return;
                }

                mBluetoothReader = bluetoothReader;
                setListener();
                activateReader(bluetoothReader);
            }
        });
        connectReader();
    }


    /**
     * Dismisses any bonding dialog left open and re-reads "acModOn" on each resume, so the icon
     * matches the stored flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        ImageView acmButton = (ImageView)findViewById(R.id.imgAcm);
        if(isAcMod()){
            acmButton.setBackground(ContextCompat.getDrawable(this,R.drawable.accmodon));
        }else {
            acmButton.setBackground(ContextCompat.getDrawable(this, R.drawable.buttonfcoff));
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
    }

    /**
     * An open drawer takes the first back press; only a second press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop()");
        super.onStop();
    }

    /**
     * Unregistering pairs with the single registration in onCreate. The reader link is asked to
     * disconnect, and the media players are released only when create succeeded.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        disconnectReader();
        if (mediaTag != null)   // MediaPlayer.create da null se non riesce
            mediaTag.release();
        if (mediaErr != null)
            mediaErr.release();
    }

    /**
     * Saves the visible card status text together with the typed master key and APDU so a
     * recreated activity shows the same values.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(SLOT_STATUS_2_STRING, mTxtCardStatus.getText().toString());
        savedInstanceState.putString(AUTHENTICATION_KEY, mEditMasterKey.getText().toString());
        savedInstanceState.putString(APDU_COMMAND, mEditApdu.getText().toString());

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs after onCreate, so the restored key and APDU are already in the fields when a later
     * updateUi checks whether they are empty, and the defaults do not overwrite them.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mTxtCardStatus.setText(savedInstanceState.getString(SLOT_STATUS_2_STRING));
        mEditMasterKey.setText(savedInstanceState.getString(AUTHENTICATION_KEY));
        mEditApdu.setText(savedInstanceState.getString(APDU_COMMAND));
    }

    /**
     * For an Acr1255uj1Reader it fills empty fields with defaults, enables them, waits 300 ms on
     * the UI thread and starts authentication. Every other reader type and null disable both
     * fields and set the APDU field to the no-data text.
     */
    private void updateUi(final BluetoothReader bluetoothReader) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (bluetoothReader instanceof Acr1255uj1Reader) {

                    // Set master key default
                    if (mEditMasterKey.getText().length() == 0) {
                        try {
                            mEditMasterKey.setText(Util.toHexString(DEFAULT_1255_MASTER_KEY.getBytes("UTF-8")));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // Set UID command default
                    if (mEditApdu.getText().length() == 0) {
                        mEditApdu.setText(UID_1255_APDU_COMMAND);
                    }

                    mEditMasterKey.setEnabled(true);
                    mEditApdu.setEnabled(true);

                    try{Thread.sleep(300);}catch(Exception e){};
                    startReading();

                } else {
                    mEditApdu.setText(R.string.noData);
                    mEditMasterKey.setEnabled(false);
                    mEditApdu.setEnabled(false);
                }
            }
        });
    }

    /**
     * Returns false, without connecting, when no Bluetooth manager, adapter or device is
     * available. Any previous GATT object is disconnected and closed first, so at most one
     * connection is held. Callers ignore the result.
     */
    private boolean connectReader() {

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.w(TAG, "Unable to initialize BluetoothManager.");
            updateConnectionState(BluetoothReader.STATE_DISCONNECTED);
            return false;
        }

        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.w(TAG, "Unable to obtain a BluetoothAdapter.");
            updateConnectionState(BluetoothReader.STATE_DISCONNECTED);
            return false;
        }

        if (mBluetoothGatt != null) {
            Log.i(TAG, "Clear old GATT connection");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (device == null) {
            Log.w(TAG, "Device not found. Unable to connect.");
            return false;
        }

        updateConnectionState(BluetoothReader.STATE_CONNECTING);

        // autoConnect is false, so a direct connection attempt is made and the result arrives
        // through mGattCallback.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        connButton.setText(getString(R.string.disconnect));

        return true;
    }

    /**
     * With no GATT object it only shows the disconnected state. Otherwise the GATT close happens
     * later in the DISCONNECTED callback, not here.
     */
    private void disconnectReader() {
        if (mBluetoothGatt == null) {
            updateConnectionState(BluetoothReader.STATE_DISCONNECTED);
        } else {
            updateConnectionState(BluetoothReader.STATE_DISCONNECTING);
            mBluetoothGatt.disconnect();
            connButton.setText(getString(R.string.connect));
        }
    }

    private String getBondingStatusString(int bondingStatus) {
        if (bondingStatus == BluetoothDevice.BOND_BONDED) {
            return "BOND BONDED";
        } else if (bondingStatus == BluetoothDevice.BOND_NONE) {
            return "BOND NONE";
        } else if (bondingStatus == BluetoothDevice.BOND_BONDING) {
            return "BOND BONDING";
        }
        return "BOND UNKNOWN.";
    }

    /**
     * The card_status1 and card_status2 labels returned here drive the reading logic in
     * setListener, so changing this mapping changes when reads start and stop.
     */
    private String getCardStatusString(int cardStatus) {

        if (cardStatus == BluetoothReader.CARD_STATUS_ABSENT) {
            return getString(R.string.card_status1);
        } else if (cardStatus == BluetoothReader.CARD_STATUS_PRESENT) {
            return getString(R.string.card_status2);
        } else if (cardStatus == BluetoothReader.CARD_STATUS_POWERED) {
            return getString(R.string.card_status3);
        } else if (cardStatus == BluetoothReader.CARD_STATUS_POWER_SAVING_MODE) {
            return getString(R.string.card_status4);
        }

        return getString(R.string.card_status5);
    }

    /**
     * ERROR_SUCCESS maps to an empty string; getResponseString returns these texts in place of hex
     * for any other code, so such responses never match the "63 00" checks.
     */
    private String getErrorString(int errorCode) {

        if (errorCode == BluetoothReader.ERROR_SUCCESS) {
            return "";
        } else if (errorCode == BluetoothReader.ERROR_INVALID_CHECKSUM) {
            return "The checksum is invalid.";
        } else if (errorCode == BluetoothReader.ERROR_INVALID_DATA_LENGTH) {
            return "The data length is invalid.";
        } else if (errorCode == BluetoothReader.ERROR_INVALID_COMMAND) {
            return "The command is invalid.";
        } else if (errorCode == BluetoothReader.ERROR_UNKNOWN_COMMAND_ID) {
            return "The command ID is unknown.";
        } else if (errorCode == BluetoothReader.ERROR_CARD_OPERATION) {
            return "The card operation failed.";
        } else if (errorCode == BluetoothReader.ERROR_AUTHENTICATION_REQUIRED) {
            return getString(R.string.authentication_required);
        } else if (errorCode == BluetoothReader.ERROR_LOW_BATTERY) {
            return "The battery is low.";
        } else if (errorCode == BluetoothReader.ERROR_CHARACTERISTIC_NOT_FOUND) {
            return "Error characteristic is not found.";
        } else if (errorCode == BluetoothReader.ERROR_WRITE_DATA) {
            return "Write command to content_reader is failed.";
        } else if (errorCode == BluetoothReader.ERROR_TIMEOUT) {
            return "Timeout.";
        } else if (errorCode == BluetoothReader.ERROR_AUTHENTICATION_FAILED) {
            return "Authentication is failed.";
        } else if (errorCode == BluetoothReader.ERROR_UNDEFINED) {
            return "Undefined error.";
        } else if (errorCode == BluetoothReader.ERROR_INVALID_DATA) {
            return "Received data error.";
        }

        return "Unknown error.";
    }

    /**
     * On success it returns the hex of the response, or "" when the response is null or empty; on
     * failure it returns the error text.
     */
    private String getResponseString(byte[] response, int errorCode) {

        if (errorCode == BluetoothReader.ERROR_SUCCESS) {
            return (response == null || response.length <= 0) ? "" : Util.toHexString(response);
        }

        return getErrorString(errorCode);
    }

    /**
     * Every state other than connecting, connected and disconnecting is shown as disconnected,
     * which also clears the UI and disables the fields. Every call refreshes the options menu.
     */
    private void updateConnectionState(final int connectState) {
        if (connectState == BluetoothReader.STATE_CONNECTING) {
            mTxtConnectionState.setText(" " + getString(R.string.connecting));
            connButton.setEnabled(false);
        } else if (connectState == BluetoothReader.STATE_CONNECTED) {
            mTxtConnectionState.setText(" " + getString(R.string.connected));
            connButton.setEnabled(true);
            connButton.setText(getString(R.string.disconnect));
        } else if (connectState == BluetoothReader.STATE_DISCONNECTING) {
            mTxtConnectionState.setText(" " + getString(R.string.disconnecting));
            connButton.setEnabled(false);
        } else {
            mTxtConnectionState.setText(" " + getString(R.string.disconnected));
            connButton.setEnabled(true);
            connButton.setText(getString(R.string.connect));
            clearAllUi();
            updateUi(null);
        }

        invalidateOptionsMenu();
    }

    /**
     * Times are stored in this pattern, and timeOk parses the stored value with the same pattern,
     * so both must stay in step.
     */
    static String getSystemTime(){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatta = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        return formatta.format(c.getTime());
    }

    private boolean isSingleId() {
        SharedPreferences sharedPref = getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);
        return sharedPref.getBoolean("SingleID", false);
    }

    /**
     * Reads the last row of the cursor, so the result depends on the query returning rows oldest
     * first. A "Seconds" default of 0 lets any reading pass. A parse failure shows a dialog and
     * still returns true.
     */
    static boolean timeOk(Context ctx, Cursor cursor) {

        SharedPreferences sharedPref = ctx.getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);
        Integer secondsSetting = sharedPref.getInt("Seconds",0);

        if (cursor.getCount() == 0) {
            return true;
        } else {
            cursor.moveToLast();
            String lasttime = cursor.getString(cursor.getColumnIndex("Time"));

            Calendar c = Calendar.getInstance();
            SimpleDateFormat formatta = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
            // The current time is formatted and parsed back so both dates lose their milliseconds
            // and the difference is counted in whole seconds.
            String dataAttuale = formatta.format(c.getTime());

            Date dateLast;
            Date dateIn;

            try {
                DateFormat format1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                dateLast = format1.parse(lasttime);

                DateFormat format2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                dateIn = format2.parse(dataAttuale);

                Long millisDiff = dateIn.getTime() - dateLast.getTime();

                // Division truncates. For example, last at 10:00:00, now at 10:00:07 and Seconds
                // set to 10 gives 7, which is below 10, so the method returns false.
                int secondsPass = (int) (millisDiff / 1000);

                return secondsPass >= secondsSetting;
            } catch (ParseException e1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(ctx.getString(R.string.AlertGridMain17) + " " + ctx.getString(R.string.AlertGridMain30));
                builder.setMessage(ctx.getString(R.string.AlertGridMain31));
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.show();
            }
        }
        return true;
    }

    /**
     * Authentication runs asynchronously: this only queues it, and the authentication listener
     * reports the result and starts polling. Any exception is shown as a long toast.
     */
    private void startReading() {
        try{
            if (mBluetoothReader == null) {
                mTxtAuthentication.setText(getString(R.string.card_reader_not_ready));
                return;
            }

            byte[] masterKey = Util.getEditTextinHexBytes(mEditMasterKey);
            if (masterKey == null || masterKey.length <= 0) {
                mTxtAuthentication.setText(getString(R.string.characterformaterror));
                return;
            }

            mTxtAuthentication.setText(R.string.noData);

            if (!mBluetoothReader.authenticate(masterKey)) {
                mTxtAuthentication.setText(getString(R.string.card_reader_not_ready));
            } else {
                mTxtAuthentication.setText(getString(R.string.authenticating));
            }
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On a successful queue the card status text is emptied, so no stale present or absent label
     * remains.
     */
    private void stopReading(){

        if (mBluetoothReader == null) {
            mTxtAuthentication.setText(R.string.card_reader_not_ready);
            return;
        }

        if (!mBluetoothReader.transmitEscapeCommand(AUTO_POLLING_STOP)) {
            mTxtAuthentication.setText(R.string.card_reader_not_ready);
        } else {
            mTxtCardStatus.setText("");
        }

    }

    /**
     * Pads values below 16 to two lower-case hex digits: 4 gives "04", 12 gives "0c", 16 gives
     * "10".
     */
    private String getHexNumber(Integer decimale){

        if(decimale < 16) {
            return "0" + Integer.toHexString(decimale);
        }else{
            return Integer.toHexString(decimale);
        }

    }

    /**
     * Walks the hex two characters at a time and removes each byte outside 32 to 126, keeping 10
     * (newline). Stepping i back by 2 rechecks the pair that slid into the same index. For example
     * "410942" becomes "4142". An odd trailing character is never examined.
     */
    private String deleteInvalidChar(String response){

        for(int i = 0; i < response.length() - 1; i=i+2){
            String output = response.substring(i,i+2);
            int decimal = Integer.parseInt(output, 16);
            if(decimal != 10 && ( decimal < 32 || decimal > 126)){
                response = response.substring(0, i) + response.substring(i + 2);
                i = i-2;
            }
        }
        return response;
    }

    /**
     * Refreshes the on-screen list for the current grid after a save and at start-up.
     */
    private void viewList(){
        viewList(ctx, db, idGrid, (ListView) findViewById(R.id.listviewAcr), numberOfTags);
    }

    // Lista dei tags della grid, con dettagli e cancellazione alla pressione lunga
    static void viewList(final Context ctx, final DbManager db, final String idGrid, final ListView mList, final TextView numberOfTags){

        ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(ctx,R.layout.mytextview);

        mList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        mList.setAdapter(mAdapter);

        Cursor cursor = gridTags(db, idGrid);
        numberOfTags.setText("N°: " + cursor.getCount());

        for(int i = 0; i < cursor.getCount(); i++) {
            // The cursor starts before the first row, so each move(1) steps to the next row in
            // order.
            cursor.move(1);
            String idTag = cursor.getString(cursor.getColumnIndex("idTag"));
            String content = cursor.getString(cursor.getColumnIndex("Content"));
            String data = cursor.getString(cursor.getColumnIndex("Time"));
            String contentlist = buildContentList(content);
            mAdapter.add(idTag + "\n" + data + "\n" + ctx.getString(R.string.AlertGridMain11) + " " + contentlist);
        }
        cursor.close();

        // Scrolls to the newest entry.
        mList.setSelection(mAdapter.getCount()-1);//scroll to end

        AdapterView.OnItemLongClickListener LongClickListener = new AdapterView.OnItemLongClickListener(){
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                Cursor crs = gridTags(db, idGrid);
                crs.moveToPosition(i);
                final String idselected = crs.getString(crs.getColumnIndex("_id"));
                crs.close();
                final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(R.string.AlertGridMain13);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.AlertGridMain14, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent details = new Intent(ctx, ViewDetails.class);
                        details.putExtra("idselected", idselected);
                        ctx.startActivity(details);
                    }
                });
                builder.setNegativeButton(R.string.AlertGridMain15, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After deleting, the list is rebuilt so positions match the database
                        // again for the next long click.
                        db.delete( Integer. parseInt(idselected));
                        viewList(ctx, db, idGrid, mList, numberOfTags);
                    }
                });
                builder.show();
                return true;
            }
        };

        mList.setOnItemLongClickListener(LongClickListener);
    }

    // Tags della grid; la grid "0" (ALLTAGS) li mostra tutti
    static Cursor gridTags(DbManager db, String idGrid){
        return idGrid.equals("0") ? db.query() : db.gridQuery(Integer.parseInt(idGrid));
    }

    /**
     * Shows the first line followed by "..." when there is a newline; otherwise text of 16 or more
     * characters keeps its first 16 followed by "...". For example "HelloWorld1234567" becomes
     * "HelloWorld123456...". Text of exactly 16 characters also gains "...".
     */
    static String buildContentList(String content){
        if(content.contains("\n")){
            Integer pos = content.indexOf("\n");
            String c = content.substring(0,pos);
            content = c + "...";
        }else if(content.length() >= 16){
            String c = content.substring(0,16);
            content = c + "...";
        }
        return content;
    }

    /**
     * Stored by the ACM dialogs; read again at each use so a change applies to the next card at
     * once.
     */
    private boolean isAcMod() {
        SharedPreferences sharedPref = getSharedPreferences(MY_PREFERENCES,MODE_PRIVATE);
        return sharedPref.getBoolean("acModOn",false);
    }

    private void soundOk(){
        soundOk(ctx, vibrator, mediaTag);
    }

    private void soundError(String mex){
        soundError(ctx, vibrator, mediaErr, mex);
    }

    /**
     * "spinnerPos" 0 vibrates for 400 ms and 1 plays the tag sound from the start; any other value
     * gives no feedback.
     */
    static void soundOk(Context ctx, Vibrator vibrator, MediaPlayer mediaTag){
        Integer idAlarm = getAlarmaId(ctx);
        if(idAlarm == 0) {
            vibrator.vibrate(400);
        }
        if(idAlarm == 1) {
            mediaTag.seekTo(0);
            mediaTag.start();
        }
    }

    /**
     * An empty message shows no toast. Modes 1 and 2 then sleep 200 ms on the calling thread,
     * which is the UI thread for the calls in this class.
     */
    static void soundError(Context ctx, Vibrator vibrator, MediaPlayer mediaErr, String mex){
        Integer idAlarm = getAlarmaId(ctx);
        if(!mex.equals("")) {
            Toast.makeText(ctx, mex, Toast.LENGTH_SHORT).show();
        }
        if(idAlarm == 0) {
            long[] pattern = {0, 100, 200, 200, 200};
            vibrator.vibrate(pattern, -1);
        }
        if(idAlarm == 1){
            mediaErr.seekTo(0);
            mediaErr.start();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(idAlarm == 2){
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Feedback mode chosen elsewhere and stored under "spinnerPos"; it defaults to 0, which means
     * vibration.
     */
    private static Integer getAlarmaId(Context ctx){
        SharedPreferences sharedPref = ctx.getSharedPreferences(MY_PREFERENCES,MODE_PRIVATE);
        return sharedPref.getInt("spinnerPos",0);
    }



    /**
     * Writes "acModOn" false and swaps the icon only on the positive button. The dialog can't be
     * cancelled by touching outside, so the user must pick a button.
     */
    @SuppressWarnings("ConstantConditions")
    static void askUserACMDeactivation(final Context ctx, final ImageButton imgACM){
        SharedPreferences sharedPref = ctx.getSharedPreferences(MY_PREFERENCES,MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.AlertGridMain28);
        builder.setMessage(R.string.AlertGridMain27);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.AlertBlueMes6, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("acModOn", false);
                editor.apply();
                imgACM.setBackground(ContextCompat.getDrawable(ctx, R.drawable.buttonfcoff));
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.show();
    }

    /**
     * Mirror of the deactivation dialog: the positive button stores true and shows the active
     * icon.
     */
    @SuppressWarnings("ConstantConditions")
    static void askUserACMActivation(final Context ctx, final ImageButton imgACM){
        SharedPreferences sharedPref = ctx.getSharedPreferences(MY_PREFERENCES,MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.AlertGridMain26);
        builder.setMessage(R.string.AlertGridMain27);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.AlertBlueMes5, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("acModOn", true);
                editor.apply();
                imgACM.setBackground(ContextCompat.getDrawable(ctx, R.drawable.accmodon));
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.show();
    }

    // Access Control Mode: firma un tag della grid, rifiuta quelli sconosciuti
    static void signTag(Context ctx, DbManager db, String idGrid, String uid, Vibrator vibrator, MediaPlayer mediaTag, MediaPlayer mediaErr) {
        // Stops at the first row whose idTag equals the UID. An unsigned match is marked signed
        // with the current time; an already signed match is reported with its stored sign time. A
        // UID with no row in the grid gives an error sound and an error dialog.
        Cursor cursors = db.gridQuery(Integer.parseInt(idGrid));
        Boolean presente = false, isSigned = false;
        String presentIdTag, signedTime = "";
        Integer signedIdTag;
        for (int i = 0; i < cursors.getCount(); i++) {
            cursors.move(1);
            presentIdTag = cursors.getString(cursors.getColumnIndex("idTag"));
            signedIdTag = cursors.getInt(cursors.getColumnIndex("Signed"));
            signedTime = cursors.getString(cursors.getColumnIndex("SignedTime"));
            if (uid.equals(presentIdTag)) {
                presente = true;
                if (signedIdTag == 1) {
                    isSigned = true;
                } else{
                    db.updateSigned(presentIdTag,Integer.parseInt(idGrid),getSystemTime());
                }
                break;
            }
        }
        cursors.close();
        if (presente) {
            soundOk(ctx, vibrator, mediaTag);
            // signedTime holds the matched row's value because the loop breaks at the match; for a
            // fresh signing the dialog has no message.
            if (!isSigned) {
                showAcm(ctx, ctx.getString(R.string.ACM2), null, R.drawable.ok_acm_button);
            } else {
                showAcm(ctx, ctx.getString(R.string.ACM2), ctx.getString(R.string.ACM3) + "\n" + signedTime, R.drawable.ok_acm_button);
            }
        } else {
            soundError(ctx, vibrator, mediaErr, "");
            showAcm(ctx, ctx.getString(R.string.ACM1), "", R.drawable.error_acm_button);
        }
    }

    // Dialog ACM che si chiude da sola dopo 3 secondi
    static void showAcm(Context ctx, String title, String message, int image) {
        ImageView img = new ImageView(ctx.getApplicationContext());
        img.setImageResource(image);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        if (message != null)
            builder.setMessage(message);
        builder.setView(img);
        final AlertDialog alert = builder.create();
        alert.show();
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (alert.isShowing()) {
                    alert.dismiss();
                }
            }
        };
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(runnable);
            }
        });
        // After 3000 ms the dialog closes itself if still showing.
        handler.postDelayed(runnable, 3000);
    }
}
