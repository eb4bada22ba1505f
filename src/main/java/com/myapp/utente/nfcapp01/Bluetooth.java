/*
 * Lets the user connect either the shared VWand over a bonded Bluetooth link or an ACR reader for
 * the grid whose id and name arrive as extras. For the VWand, activateBluetooth copies bonded
 * devices into the static devices list and opens ConnectvWandActivity for a result. If Bluetooth
 * is off, it first asks the system to enable it, and onActivityResult resumes the same path. A
 * successful connect result changes the connect button's label, which later clicks read to choose
 * between connecting and close. While resumed, NFC foreground dispatch sends tag intents back to
 * this activity.
 */
package com.myapp.utente.nfcapp01;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Set;

public class Bluetooth extends AppCompatActivity {

    /**
     * Copied from the launching intent's extras; ChooseGrid's drawer passes "" and "_e", so an
     * empty nomeGrid means there is no current grid.
     */
    String idGrid, nomeGrid;
    private Button btnConnectvWand = null;
    private NfcAdapter mNfcAdapter;    // oggetto che rappresenta effettivamente il modulo NFC

    private BluetoothAdapter mBluetoothAdapter = null;        // adattatore per device bluetooth
    /**
     * Set from VWand.getInstance() in onCreate; public static so ChooseGrid's exit path can
     * disconnect it without an instance of this activity.
     */
    public static VWand vWand = null;        // sarà il dispositivo bluetooth che effettivamente verrà connesso
    // classe dove sono contenuti i dati di tutti i device bluetooth rilevati
    public static BDevicesArray devices = new BDevicesArray();

    /**
     * Request codes that onActivityResult uses to tell an enable-Bluetooth result from a connect
     * result.
     */
    private static final int REQUEST_ENABLE_BT = 1;    // costanti per risultati attività terminate
    private static final int REQUEST_CONNECT = 2;

    Context ctx = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetooth);

        nomeGrid = this.getIntent().getExtras().getString("nomeGrid");
        idGrid = this.getIntent().getExtras().getString("idGrid");

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Intent i = getIntent();
        onNewIntent(i);

        vWand = VWand.getInstance();

        ImageButton bluehelp = (ImageButton) findViewById(R.id.blueHelp);
        bluehelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent tut10 = new Intent(getApplicationContext(), Tutorial.class);
                tut10.putExtra("tut", 10);
                startActivity(tut10);
            }
        });

        btnConnectvWand = (Button) findViewById(R.id.btnConnect);
        // Makes the label match an existing connection when the activity is reopened, because the
        // click handler decides its action from the label alone.
        if (vWand.isConnected()) {
            btnConnectvWand.setText(R.string.Bluetooth3);
        }

        btnConnectvWand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The label is the only connection state checked here: the Bluetooth2 text starts
                // a connection, the Bluetooth3 text disconnects, and any other text does nothing.
                if (btnConnectvWand.getText().equals(getString(R.string.Bluetooth2))) {
                    try {
                        activateBluetooth("vw");
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
                    }
                } else if (btnConnectvWand.getText().equals(getString(R.string.Bluetooth3))) {
                    close();
                }

            }
        });

        Button btnConnectAcr = (Button) findViewById(R.id.btnConnectACR);
        btnConnectAcr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a current grid the ACR screen is not opened; the user only sees the
                // no-grid alert.
                if (nomeGrid.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(R.string.nocurrentgrid1);
                    builder.setMessage(R.string.nocurrentgrid2);
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                } else {
                    try {
                        activateBluetooth("acr");
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        Button back = (Button) findViewById(R.id.backBlue);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    }

    protected void onNewIntent() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The PendingIntent relaunches this same activity with SINGLE_TOP, so tag intents go to
        // the running instance; null filters and tech lists let every tag be dispatched here.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    public void activateBluetooth(String deviceType) {

        // If the device has no Bluetooth adapter, this method does nothing at all.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null) {

            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (deviceType.equals("vw"))   // onActivityResult lists the paired devices once it is on
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                else
                    startActivity(enableBtIntent);
            } else { // The user already granted permission to use the BT stack
                if (deviceType.equals("vw")) {
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    // With no bonded devices the previous list is kept, but the chooser is still
                    // opened.
                    if (pairedDevices.size() > 0) {
                        devices.clearDevices();
                        // salvo l'array di dispositivi in una classe apposita
                        for (BluetoothDevice device : pairedDevices) {
                            devices.saveDevice(device);
                        }
                    }
                    Intent i = new Intent(this, ConnectvWandActivity.class);
                    startActivityForResult(i, REQUEST_CONNECT);
                } else if (deviceType.equals("acr")) {
                    Intent i = new Intent(getApplicationContext(), ConnectAcrActivity.class);
                    i.putExtra("nomeGrid", nomeGrid);
                    i.putExtra("idGrid", idGrid);
                    startActivity(i);
                }
            }
        }
    }

    /**
     * The label returns to Bluetooth2 only if disconnect succeeds; on an exception a toast shows
     * and the label still reads connected.
     */
    public void close () {
        try {
            vWand.disconnect();
            btnConnectvWand.setText(R.string.Bluetooth2);
        }catch (Exception ex){
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //settata la richiesta di abilitazione bluetooth e result ok
        if ((requestCode == REQUEST_ENABLE_BT) & (resultCode == RESULT_OK)) {

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            // There are paired devices. Get the name and address of each paired device.
            // Metto tutti gli oggetti bluetooth in un vettore esterno anche alla classe interna
            if (pairedDevices.size() > 0) {
                devices.clearDevices();
                for (BluetoothDevice device : pairedDevices) {
                    devices.saveDevice(device);
                }

                Intent i = new Intent(this, ConnectvWandActivity.class);
                startActivityForResult(i, REQUEST_CONNECT);
            }
        }
        // A successful ConnectvWandActivity result switches the label so the next press runs
        // close().
        if ((requestCode == REQUEST_CONNECT) & (resultCode == RESULT_OK)) {
            try {
                btnConnectvWand.setText(R.string.Bluetooth3);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
            }
        }

    }
}
