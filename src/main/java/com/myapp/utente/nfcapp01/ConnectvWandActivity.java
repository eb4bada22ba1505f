/*
 * Shows the phone's bonded Bluetooth devices in a list and, when the user taps one, connects to it
 * on a worker thread and then closes. onResume claims NFC foreground dispatch, so tags scanned
 * while this screen is open come back here. It also refills the shared Bluetooth.devices store
 * from the bonded set before binding that store to the ListView. onListItemClick reads the tapped
 * device from that same store, so the list order and the store order must match.
 */
package com.myapp.utente.nfcapp01;

import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

/**
 * Activity con l'elenco dei dispositivi Bluetooth associati.
 * Permette di scegliere il dispositivo virtual Wand
 * */
public class ConnectvWandActivity extends ListActivity {
    /** Adapter nfc per registrare l'intent */
    private NfcAdapter mNfcAdapter;
    /** Progress Dialog */
    private ProgressDialog dialog;
    /** Handler per eseguire codice sul thread principale */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_vwand);

        // Returns null on devices without NFC, which is why onResume checks before enabling
        // dispatch.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        TextView select = (TextView)findViewById(R.id.select);
        select.setText(this.getString(R.string.Bluetooth7));

        /** Apre le impostazioni Bluetooth */
        Button search= (Button)findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                // After the user pairs a device in system settings and comes back, onResume runs
                // again and the new device appears in the list.
                startActivityForResult(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS),0);
            }
        });

        /** Annulla*/
        Button back= (Button)findViewById(R.id.backsearch);
        back.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    protected void onNewIntent() {}

    @Override
    public void onResume(){
        super.onResume();

        // registro un intent per il rilevamento di tag nfc
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Null filters and tech lists route every scanned tag to this activity, and SINGLE_TOP
        // delivers it to the running instance instead of creating a new one.
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);

        // elenca i dispositivi associati
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without Bluetooth hardware the adapter is null, the store is not refilled, and the list
        // shows whatever it already held.
        if(mBluetoothAdapter!=null){
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // The store is emptied before refilling so it mirrors only the current bonded set.
            Bluetooth.devices.clearDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices)
                    Bluetooth.devices.saveDevice(device);
            }
        }

        /** Riempie l'adapter per la ListView */
        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, Bluetooth.devices.getDevices());
        setListAdapter(mArrayAdapter);
    }

    /**
     * Overriding Callback per il click di una riga nella lista: chiama  un nuovo thread per connettersi al dispositivo.
     **/
    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id){
        super.onListItemClick(l, v, position, id);

        // The dialog is indeterminate and cannot be cancelled, so the user cannot leave it while
        // the connection attempt runs.
        dialog= ProgressDialog.show(this,"",this.getString(R.string.Bluetooth5), true, false);

        // The connection runs off the main thread so the UI is not held while createConnection
        // works.
        new Thread(new Runnable(){
            public void run(){
                try{
                    // The position is the ListView index, which matches the store only because the
                    // adapter was built from getDevices in the same order.
                    BluetoothDevice device = Bluetooth.devices.getDevice(position);
                    Bluetooth.vWand.createConnection(device);
                    Intent i = new Intent();
                    setResult(RESULT_OK,i);
                }
                catch(Exception e){
                    // A toast must be shown on the main thread, so it is posted through mHandler,
                    // which was created on that thread.
                    mHandler.post(new Runnable(){
                        public void run(){
                            Toast tx= Toast.makeText(getApplicationContext(), getString(R.string.Bluetooth6),Toast.LENGTH_LONG);
                            tx.show();
                        }
                    });
                }
                finally{
                    // This runs after both success and failure. The caller sees RESULT_OK only
                    // when createConnection did not throw; otherwise the default result stays.
                    dialog.dismiss();
                    finish();}
            }
        }).start();
    }
}
