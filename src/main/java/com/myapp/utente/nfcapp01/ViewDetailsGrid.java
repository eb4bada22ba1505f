/*
 * Shows the details of one grid found by the nomeGrid extra: its id, name, TimeG value, the tag
 * count passed in tagNumber and its last upload time. It reuses the operation details layout and
 * replaces the stored no-upload markers with localized text. For the grid with id 0 it leaves out
 * the upload line. As in ViewDetails, NFC dispatch is enabled on resume with an empty onNewIntent.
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
 * Activity Dettagli Grid
 * visualizza i dettagli di una griglia selezionata
 */
public class ViewDetailsGrid extends AppCompatActivity {
    private NfcAdapter mNfcAdapter ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same layout as ViewDetails, so the details and indietro view ids are shared.
        setContentView(R.layout.activity_view_details);

        String nomeGrid = getIntent().getExtras().getString("nomeGrid");
        // Bundle.getInt yields 0 when tagNumber is missing.
        Integer numero = getIntent().getExtras().getInt("tagNumber");

        DbManagerGrid dbG = new DbManagerGrid(this);
        Cursor cursor = dbG.existGridQuery(nomeGrid);
        // Expects existGridQuery to find the name; if several rows match, only the first is used.
        cursor.moveToFirst();

        // The grid's name is read from its Content column.
        Integer idGrid = cursor.getInt(cursor.getColumnIndex("_id"));
        String nome = cursor.getString(cursor.getColumnIndex("Content"));
        String time =  cursor.getString(cursor.getColumnIndex("TimeG"));
        String lastUp =  cursor.getString(cursor.getColumnIndex("TimeLastUpG"));
        cursor.close();

        //Permette la traduzione dinamica
        if("no upload".equals(lastUp) || "_NO_UPLOAD".equals(lastUp))
            lastUp = getString(R.string.no_upload);

        // At this point lastUp already holds the localized no-upload text if either stored marker
        // was found; any other value is shown unchanged.
        TextView dettagli = (TextView) findViewById(R.id.details);

        //Se è defaultGrid non cè lastUpload
        if (idGrid != 0)
            dettagli.setText("Id " + getString(R.string.ViewDetails3) + ":\n" + idGrid +
                    "\n\n" +getString(R.string.ViewDetailsG1)+":\n" + nome +
                    "\n\n" + getString(R.string.ViewDetailsG2) +":\n" + time +
                    "\n\n" + getString(R.string.ViewDetailsG3) +":\n" + numero +
                    "\n\n" + getString(R.string.ViewDetailsG4) +":\n" + lastUp);

        else
            dettagli.setText("Id " + getString(R.string.ViewDetails3) + ":\n" + idGrid +
                    "\n\n" +getString(R.string.ViewDetailsG1)+":\n" + nome +
                    "\n\n" + getString(R.string.ViewDetailsG2) +":\n" + time +
                    "\n\n" + getString(R.string.ViewDetailsG3) +":\n" + numero);


        //INDIETRO
        Button indietro = (Button) findViewById(R.id.indietro);
        indietro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewDetailsGrid.this.finish();
            }
        });

        //NFC
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        onNewIntent(getIntent());
    }

    //NFC
    @Override
    public void onResume(){
        super.onResume();
        // As in ViewDetails, every discovered tag is delivered to this instance and dropped by the
        // empty onNewIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }
    @Override
    protected void onNewIntent(Intent intent) {
    }
}
