package com.myapp.utente.nfcapp01;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/** Dialog activity per rinominare un raggruppamento se tutto va ok */

public class Dialog0R extends Activity {
    /** Manager per la gestione dell'intento su NFC enable per la  lettura/scrittura dei tags */
    private NfcAdapter mNfcAdapter;
    /** Manager del database Raggruppamento */
    DbManagerGrid dbG = new DbManagerGrid(this);
    /** Manager del database dei tags */
    DbManager db = new DbManager(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog0_r);

/**  getExtras dall'intent chiamante */
        final String idGrid = getIntent().getExtras().getString("idGrid");
/** edittext per l'input del nuovo nome */
        final EditText newN = (EditText) findViewById(R.id.newName);

/** registra un adapter per intent Nfc */
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        onNewIntent(getIntent());

/* BUTTON rinomina */
        Button rin = (Button) findViewById(R.id.rinominaGridOK);
        rin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    String newName = newN.getText().toString();
                    newName = removeFirstLastSpace(newName);
                    newName = newName.replace("'", "\""); // evita concatenazione

                try {
                    if (newName.equals("") || (newName.contains("\n"))) {
                        Toast.makeText(getApplicationContext(), R.string.AlertChoose2, Toast.LENGTH_SHORT).show();
                        newN.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.editTextErrata));
                    } else {
                        if(!ChooseGrid.isPresente(db, dbG, newName)) { //Effettua la ricerca del nome di gruppo se è presente o no.
                            dbG.updateGrid(Integer.parseInt(idGrid), newName); //aggiorna
                            db.updateTag(Integer.parseInt(idGrid), newName); // aggiorna in anche tutti i tags relativi
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.AlertChoose1, Toast.LENGTH_SHORT).show();
                            newN.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.editTextErrata));
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        /* BUTTON ANNULLA */
        Button annulla = (Button) findViewById(R.id.annullaRin);
        annulla.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
    }

    /** Elimina gli spazi dalla stringa */
    private String removeFirstLastSpace(String data) {
        if (!data.equals("")) {
            if (data.charAt(0) == ' ') {
                data = data.substring(1);
            }
            if (!data.equals("") && data.charAt(data.length() - 1) == ' ') {
                data = data.substring(0, data.length() - 1);
            }
        }
        return data;
    }
}
