/*
 * Settings screen that loads values from the "MyPref" shared preferences into checkboxes, text
 * fields and an alarm spinner, then writes them back when Save is pressed, after checking the
 * seconds and URL fields. The NFC and Bluetooth buttons show adapter state through prepareButton,
 * which runs in onCreate and again in onResume, so coming back from a system screen refreshes
 * their labels. Tapping one of them opens a confirmation dialog that leads to system NFC settings
 * or a Bluetooth enable request, or turns Bluetooth off directly. A third button flips the
 * "acModOn" preference. The email list is rebuilt from the DbManagerEmail cursor, and a long press
 * on an entry offers to delete that row and reload the list.
 */
package com.myapp.utente.nfcapp01;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

public class Options extends AppCompatActivity {

    private NfcAdapter mNfcAdapter;
    /**
     * Built with this activity at field initialisation, before onCreate runs; prepareEmailList
     * uses the same instance for both query and delete.
     */
    DbManagerEmail dbE = new DbManagerEmail(this);
    private BluetoothAdapter BA;
    /**
     * Gives the anonymous listeners and dialog callbacks a handle to the activity, because inside
     * them `this` means the listener.
     */
    Context ctx = this;
    /**
     * Tutorial uses the same preferences file name, so both activities read and write one shared
     * set of keys.
     */
    private static final String MY_PREFERENCES = "MyPref";
    /**
     * Kept as a field so the callbacks in askUserACMActivation and askUserACMDeactivation can
     * change its background after the dialog closes.
     */
    private ImageButton switchACM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_options);

        // These defaults apply while a key has never been saved: SingleID off, noNFC on, empty URL
        // and name, spinner position 0.
        final SharedPreferences sharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        boolean singleID= sharedPref.getBoolean("SingleID", false);
        boolean mexNoNFC= sharedPref.getBoolean("noNFC", true);
        String UrlDB= sharedPref.getString("UrlDB", "");
        String NameDB= sharedPref.getString("NameDB", "");
        Integer spinnerP=sharedPref.getInt("spinnerPos", 0);

        // Either adapter is null on a device without that hardware; prepareButton and onResume
        // check for null and treat it as off.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        BA = BluetoothAdapter.getDefaultAdapter();


        onNewIntent(getIntent());
        prepareEmailList();
        prepareButton();

        //spinner allarme
        final Spinner spinner = (Spinner) findViewById(R.id.alarmspinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.alarm_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Restores the position that the Save handler stores under "spinnerPos".
        spinner.setSelection(spinnerP);

        //sharedPref
        final Integer seconds=sharedPref.getInt("Seconds", 0);
        // One editor shared by the Save handler; each apply() commits whatever has been put on it
        // so far.
        final SharedPreferences.Editor editor= sharedPref.edit();

        //button
        final Button switchNFC = (Button) findViewById(R.id.switchNFC);
        switchNFC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action depends on the label prepareButton set, so it relies on
                // R.string.Options22 and Options23 reading "ON" and "OFF"; with any other text the
                // click does nothing.
                if (switchNFC.getText().toString().equals("OFF")) {
                    askUserActivation();
                    }
                if (switchNFC.getText().toString().equals("ON")) {
                    askUserDeActivation();
                        }
                    }
                });

        //button blue
        final Button switchBlue = (Button) findViewById(R.id.switchBlue);
        switchBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (switchBlue.getText().toString().equals("OFF")) {
                    askUserActivationBluetooth();
                }
                if (switchBlue.getText().toString().equals("ON")) {
                    askUserDeActivationBluetooth();
                }
            }
        });

        //acm
        switchACM = (ImageButton) findViewById(R.id.switchACM);
        switchACM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the preference at click time rather than using a value from onCreate, so a
                // change made through the ACM dialogs takes effect on the next tap.
                boolean acm= sharedPref.getBoolean("acModOn", false);
                if(acm){
                    askUserACMDeactivation();
                } else {
                    askUserACMActivation();
                }
            }
        });

        final CheckBox check = (CheckBox) findViewById(R.id.checkbox);
        final CheckBox checkMex = (CheckBox) findViewById(R.id.checkboxMex);
        final EditText editSeconds = (EditText) findViewById(R.id.editSeconds);
        final EditText url = (EditText) findViewById(R.id.editUrl);
        final EditText nomeDB = (EditText) findViewById(R.id.editNameDB);

        if(singleID){
            check.setChecked(true);
        } else {
            check.setChecked(false);
        }
        if(mexNoNFC){
            checkMex.setChecked(true);
        } else {
            checkMex.setChecked(false);
        }
        // Turns the int into text, so a stored 30 shows as "30", the same form the Save check
        // compares against.
        String tempsec= ""+seconds;
        editSeconds.setText(tempsec);
        url.setText(UrlDB);
        nomeDB.setText(NameDB);

        //finish
        Button backopt = (Button) findViewById(R.id.backopt);
        backopt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //add new address
        ImageButton addE = (ImageButton) findViewById(R.id.addEmail);
        addE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addEmail = new Intent(getApplicationContext(), DialogAddEmailAddress.class);
                startActivity(addEmail);
            }
        });

        //help parametri
        ImageButton helpPar = (ImageButton) findViewById(R.id.parametHelp);
        helpPar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent tut9 = new Intent(getApplicationContext(), Tutorial.class);
                tut9.putExtra("tut", 9);
                startActivity(tut9);
            }
        });

        //save button
        Button save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both flags stay true unless their validation fails; they decide the red text
                // colour and whether the success dialog appears.
                boolean secok=true;
                boolean urlok=true;
                //save checkbox SingleID
                if(check.isChecked()){
                    editor.putBoolean("SingleID", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor1= sharedPref.edit();
                    editor1.putBoolean("SingleID", false);
                    editor1.apply();
                }
                //save checkbox messanger
                if(checkMex.isChecked()){
                    editor.putBoolean("noNFC", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor1= sharedPref.edit();
                    editor1.putBoolean("noNFC", false);
                    editor1.apply();
                }
                //save secondi
                String sec=editSeconds.getText().toString();
                // Writes only when the text changed and is not empty. With 30 stored, "30" is
                // skipped, "120" is saved, "4000" fails isSecondsOK and raises the alert, and ""
                // keeps the old value.
                if(!sec.equals(String.valueOf(seconds)) && !sec.equals("")  ) {

                    if(isSecondsOK(sec)) {
                        editor.putInt("Seconds", Integer.parseInt(sec));
                        editor.apply();
                    }
                    else{
                        secok=false;
                        //alert message
                        AlertDialog.Builder builder=new AlertDialog.Builder(ctx);
                        builder.setMessage(R.string.AlertOptions1)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        builder.show();
                    }
                }
                //save url and nameDB
                String urlString=removeFirstLastSpace(url.getText().toString());
                // An empty URL goes to the else branch and stores "", which clears the saved URL.
                // A non-empty string that does not match shows the alert and keeps the old value.
                if(!isUrl(urlString) && !urlString.equals("")){
                    //alert message
                    if(!isUrl(urlString)) {
                        urlok=false;
                        AlertDialog.Builder builder=new AlertDialog.Builder(ctx);
                        builder.setMessage(R.string.AlertOptions2)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        builder.show();
                    }
                } else {
                    editor.putString("UrlDB", urlString);
                    editor.apply();
                }
                String nameString=removeFirstLastSpace(nomeDB.getText().toString());
                // An empty name is not written, so clearing this field keeps the previous name,
                // unlike the URL field.
                if(!nameString.equals("")){
                    editor.putString("NameDB", nameString);
                    editor.apply();
                }
                //edittext color
                if(!secok){
                    editSeconds.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.editTextErrata));
                }
                if(!urlok){
                    url.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.editTextErrata));
                }

                // The dialog cannot be dismissed by other means, so the activity closes only when
                // the user presses its button.
                if(secok && urlok){
                    AlertDialog.Builder builder=new AlertDialog.Builder(ctx);
                    builder.setMessage(R.string.AlertOptions4)
                            .setCancelable(false)
                            .setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    builder.show();
                }

                //save spinner
                Integer spinnerPos=spinner.getSelectedItemPosition();
                editor.putInt("spinnerPos", spinnerPos);
                editor.apply();

            }
        });


    }

    //ON RESUME
    @Override
    public void onResume() {
        // Refreshes the buttons after coming back from NFC settings or the Bluetooth enable
        // prompt. It also reloads the list so addresses added in DialogAddEmailAddress appear.
        super.onResume();
        prepareButton();
        prepareEmailList();

        // With null filters, foreground dispatch sends any discovered tag to this activity while
        // it is in front, as a SINGLE_TOP intent to this same class, delivered through
        // onNewIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }


    @Override
    protected void onNewIntent(Intent intent) {
    }


    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////  funzioni  //////////////////////////
    //////////////////////////////////////////////////////////////////////////////


    private boolean isSecondsOK(String stringa){
        // Accepts any parsable int up to 3600 inclusive. "3600" is accepted and "3601" is
        // rejected. "abc", or a number too large for an int, is rejected through the exception.
        // Only the upper bound is checked, so "-5" passes.
        if(stringa.equals("")){
            return false;
        }
        try {
            if(Integer.parseInt(stringa)>3600){
                return false;
            }
        } catch (NumberFormatException e) {
            return false;   // troppo grande per un int, o non un numero
        }
        return true;
    }



    /**
     * The NFC and Bluetooth labels set here are the texts the click handlers in onCreate compare
     * against.
     */
    private void prepareButton(){
        Button switchNFC = (Button) findViewById(R.id.switchNFC);
        // A null adapter counts as off, so such devices get the OFF label and style.
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            switchNFC.setText(R.string.Options22);
            switchNFC.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bianco));
            switchNFC.setBackground(ContextCompat.getDrawable(this,R.drawable.buttonfcon));
        }else {
            switchNFC.setText(R.string.Options23);
            switchNFC.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.nero));
            switchNFC.setBackground(ContextCompat.getDrawable(this,R.drawable.buttonfcoff));
        }

        Button switchBlue = (Button) findViewById(R.id.switchBlue);
        if (BA != null && BA.isEnabled()) {
            switchBlue.setText(R.string.Options22);
            switchBlue.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bianco));
            switchBlue.setBackground(ContextCompat.getDrawable(this, R.drawable.buttonfcon));
        } else{
            switchBlue.setText(R.string.Options23);
            switchBlue.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.nero));
            switchBlue.setBackground(ContextCompat.getDrawable(this, R.drawable.buttonfcoff));
        }
        ImageButton switchACM = (ImageButton) findViewById(R.id.switchACM);
        SharedPreferences sharedPref=getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        // Reads the same "acModOn" key that the two ACM dialogs write.
        boolean acm= sharedPref.getBoolean("acModOn", false);
        if(acm){
            switchACM.setBackground(ContextCompat.getDrawable(this, R.drawable.accmodon));
        } else {
            switchACM.setBackground(ContextCompat.getDrawable(this, R.drawable.buttonfcoff));
        }
    }




    private void prepareEmailList(){
        // A new adapter is created on each call, so calling this again after a delete replaces the
        // old list contents and does not append to them.
        ArrayAdapter<String> mAdapter= new ArrayAdapter<String>( this, R.layout.myemailaddresses);
        final ListView mList = (ListView) findViewById(R.id.listAddress);
        mList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the list's parent from taking over touch gestures, so the list can scroll
                // inside it; returning false still lets the ListView handle the event.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        mList.setAdapter(mAdapter);
        // The long-click listener keeps this cursor, so list positions index cursor rows.
        final Cursor c= dbE.query();// Cursor dbE gl lo dichiariamo globale

        if(c.getCount()!=0) {
            for (int i = 0; i < c.getCount(); i++) {
                // Moves one row forward per pass and adds that row's Email value, keeping the
                // adapter in cursor order.
                c.move(1);
                String address = c.getString(c.getColumnIndex("Email"));
                mAdapter.add(address);

            }
        }
        //Long  pressed on the address
        AdapterView.OnItemLongClickListener LongClickListener= new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i maps straight to cursor row i, because the adapter was filled in
                // cursor order; e.g. the third address shown is row 2.
                c.moveToPosition(i);
                final Integer idEmail = c.getInt(c.getColumnIndex("_id"));
                final String address= c.getString(c.getColumnIndex("Email"));
                final AlertDialog.Builder builder=new AlertDialog.Builder(ctx);
                builder.setTitle(address)
                        .setPositiveButton(R.string.AlertOptions3, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes by the row's _id, then rebuilds the list from a fresh
                                // query so list and cursor match again.
                                dbE.delete(idEmail);
                                prepareEmailList();
                            }
                        });
                builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //funzione vuota
                    }
                });
                builder.show();

                // Returning true consumes the long press.
                return true;
            }
        };
        mList.setOnItemLongClickListener(LongClickListener);
    }

    //askUser
    private void askUserActivation(){
        //message per avvisare l'utente dell'NFC
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // Both NFC dialogs only open the system NFC settings; the code never toggles NFC itself,
        // and the new state is shown when onResume calls prepareButton.
        builder.setTitle(R.string.AlertNFCMes1)
                .setMessage(R.string.AlertNFCMes2)
                .setCancelable(false)
                .setPositiveButton("SET", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS),0);
                    }
                });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private void askUserDeActivation(){
        //message per avvisare l'utente dell'NFC
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.AlertNFCMes3)
                .setMessage(R.string.AlertNFCMes4)
                .setCancelable(false)
                .setPositiveButton("SET", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS),0);
                    }
                });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void askUserActivationBluetooth(){
        //message per avvisare l'utente del bluetooth
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.AlertBlueMes1)
                .setMessage(R.string.AlertBlueMes2)
                .setCancelable(false)
                .setPositiveButton(R.string.AlertBlueMes5, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //enabling bluetooth
                        Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(turnOn, 0);

                    }
                });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void askUserDeActivationBluetooth(){
        //message per avvisare l'utente del bluetooth
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.AlertBlueMes3)
                .setMessage(R.string.AlertBlueMes4)
                .setCancelable(false)
                .setPositiveButton(R.string.AlertBlueMes6, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //shutting down bluethooth
                        BA.disable();
                        // The button is set to OFF right after disable() is called, without
                        // re-reading the adapter state.
                        Button switchBlue = (Button) findViewById(R.id.switchBlue);
                        switchBlue.setText(R.string.OFF);
                        switchBlue.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.nero));
                        switchBlue.setBackground(ContextCompat.getDrawable(ctx, R.drawable.buttonfcoff));
                    }
                });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private boolean isUrl(String stringa){
        String regex = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|].php";
        return stringa.matches(regex);
    }

    private String removeFirstLastSpace(String stringa){
        // Removes only one space at each end, so "  a " becomes " a". A lone " " becomes "" after
        // the first step, and the empty check stops charAt(-1) in the second.
        if(!stringa.equals("")) {
            if (stringa.charAt(0) == ' ') {
                stringa = stringa.substring(1);
            }
            if (!stringa.equals("") && stringa.charAt(stringa.length() - 1) == ' ') {
                stringa = stringa.substring(0, stringa.length() - 1);
            }
        }
        return stringa;
    }

    /**
     * Both ACM dialogs write "acModOn" and update the button background at once; prepareButton
     * reads the same key on resume.
     */
    private void askUserACMDeactivation(){
        final SharedPreferences sharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor= sharedPref.edit();
        //message per avvisare l'utente
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.AlertGridMain28)
                .setMessage(R.string.AlertGridMain27)
                .setCancelable(false)
                .setPositiveButton(R.string.AlertBlueMes6, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        editor.putBoolean("acModOn", false);
                        editor.apply();
                        switchACM.setBackground(ContextCompat.getDrawable(ctx, R.drawable.buttonfcoff));
                    }
                });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void askUserACMActivation(){
        final SharedPreferences sharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor= sharedPref.edit();
        //message per avvisare l'utente
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.AlertGridMain26)
                .setMessage(R.string.AlertGridMain27)
                .setCancelable(false)
                .setPositiveButton(R.string.AlertBlueMes5, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        editor.putBoolean("acModOn", true);
                        editor.apply();
                        switchACM.setBackground(ContextCompat.getDrawable(ctx, R.drawable.accmodon));
                    }
                });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
