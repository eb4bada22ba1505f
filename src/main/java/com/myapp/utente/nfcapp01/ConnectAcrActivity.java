/*
 * Lists Bluetooth LE devices found by a scan and passes the chosen one to ReaderActivity, together
 * with the grid name and id from this activity's own intent. The scan callback fills a
 * BDevicesArray whose string list backs the ArrayAdapter. Scanning starts in onResume and stops in
 * onPause, so it runs only while this screen is in the foreground. Picking a row reads the device
 * at the same position and closes this screen.
 */
package com.myapp.utente.nfcapp01;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Activity con l'elenco dei lettori Bluetooth LE trovati dalla scansione.
 * Permette di scegliere il lettore ACR da usare con la grid corrente.
 */
public class ConnectAcrActivity extends ListActivity {
    /** Adapter bluetooth che esegue la scansione */
    private BluetoothAdapter mBluetoothAdapter;
    /** Dispositivi trovati */
    private BDevicesArray devices = new BDevicesArray();
    /**
     * Wraps the list returned by devices.getDevices(), so rows appear only after
     * notifyDataSetChanged.
     */
    private ArrayAdapter<String> mArrayAdapter;

    /** Riceve i dispositivi trovati dalla scansione, li aggiunge alla lista sul thread principale */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results can arrive off the main thread, so the list and the adapter are touched
            // only inside this Runnable.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Repeated advertisements from one device are skipped when an entry equal to
                    // its name, a newline and its address is already listed.
                    if (!devices.getDevices().contains(device.getName() + "\n" + device.getAddress())) {
                        devices.saveDevice(device);
                        mArrayAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_vwand);

        TextView select = (TextView) findViewById(R.id.select);
        select.setText(this.getString(R.string.Bluetooth7));

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The clicked row position is later used as the index into devices, so the adapter list
        // and the saved devices must keep the same order.
        mArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, devices.getDevices());
        setListAdapter(mArrayAdapter);

        /** Apre le impostazioni Bluetooth */
        Button search = (Button) findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS), 0);
            }
        });

        /** Annulla */
        Button back = (Button) findViewById(R.id.backsearch);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same callback object must be passed to stopLeScan in onPause to end this scan.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /** Apre ReaderActivity per il lettore scelto e la grid corrente */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        BluetoothDevice device = devices.getDevice(position);
        Intent reader = new Intent(getApplicationContext(), ReaderActivity.class);
        reader.putExtra(ReaderActivity.EXTRAS_DEVICE_NAME, device.getName());
        reader.putExtra(ReaderActivity.EXTRAS_DEVICE_ADDRESS, device.getAddress());
        // Grid name and id are passed on unchanged; ReaderActivity gets null for either one
        // missing from this activity's intent.
        reader.putExtra("nomeGrid", getIntent().getStringExtra("nomeGrid"));
        reader.putExtra("idGrid", getIntent().getStringExtra("idGrid"));
        startActivity(reader);
        // Finishing removes this list from the back stack, so leaving ReaderActivity does not
        // return here.
        finish();
    }
}
