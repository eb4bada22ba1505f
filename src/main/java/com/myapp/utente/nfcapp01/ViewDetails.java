/*
 * Shows the stored fields of one tag operation whose id arrives in the idselected extra: id, tag
 * id, content, time and grid name, read from the first row of dettQuery. NFC foreground dispatch
 * is enabled on resume, and onNewIntent ignores what it receives, so scanning a tag here does
 * nothing.
 */
package com.myapp.utente.nfcapp01;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Activity Dettagli DataBase Activity
 * visualizza i dettagli di una singola operazione presente sul database
 */
public class ViewDetails extends AppCompatActivity {
    /**
     * Null on devices without NFC, which onResume checks.
     */
    private NfcAdapter mNfcAdapter ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_details);

        // SET DETTAGLI tag selected
        String idselected = getIntent().getExtras().getString("idselected");

        DbManager dbManager = new DbManager(this);
        Cursor cursor = dbManager.dettQuery(idselected);
        // The query is expected to return a row for the id; only the first row is shown.
        cursor.moveToFirst();

        String idOp = cursor.getString(cursor.getColumnIndex("_id"));
        String idTag = cursor.getString(cursor.getColumnIndex("idTag"));
        String content =  cursor.getString(cursor.getColumnIndex("Content"));
        String data =  cursor.getString(cursor.getColumnIndex("Time"));
        String grid =  cursor.getString(cursor.getColumnIndex("TGridName"));
        cursor.close();

        TextView dettagli = (TextView) findViewById(R.id.details);
        // The content, time and grid labels come from string resources and follow the device
        // language, while the Id labels are fixed text.
        dettagli.setText("Id Op:\n" + idOp +
                "\n\nId Tag:\n" + idTag +
                "\n\n" + getString(R.string.ViewDetails1) +":\n" + content +
                "\n\n" + getString(R.string.ViewDetails2)+  ":\n" + data +
                "\n\n" + getString(R.string.ViewDetails3) +":\n" + grid);


        //INDIETRO
        Button indietro = (Button) findViewById(R.id.indietro);
        indietro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewDetails.this.finish();
            }
        });

        //NFC
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Has no effect, since onNewIntent is empty.
        onNewIntent(getIntent());
    }

    //NFC
    @Override
    public void onResume(){
        super.onResume();
        // Null filters and tech lists route every discovered tag to this single-top instance
        // instead of another activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }
    @Override
    protected void onNewIntent(Intent intent) {
    }

}
