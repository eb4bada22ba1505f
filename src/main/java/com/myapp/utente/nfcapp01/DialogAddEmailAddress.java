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

/** Dialog activity per aggiungere indrizzi email nel database se tutto va ok*/

public class DialogAddEmailAddress extends Activity {
    /** Manager per la gestione dell'intento su NFC enable per la  lettura/scrittura dei tags */
    private NfcAdapter mNfcAdapter;
    /** Manager del database delle email */
    DbManagerEmail dbE = new DbManagerEmail(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_add_email_address);

/** edittext per l'input della nuova email */
        final EditText newEmail = (EditText)findViewById(R.id.newEmailEdit);

/** registra un adapter per intent Nfc */
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        onNewIntent(getIntent());

        /* BUTTON AGGIUNGI */
            Button add = (Button) findViewById(R.id.nuovaEmail);
            add.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String nuova = newEmail.getText().toString();
                    nuova = removeFirstLastSpace(nuova);

                    if(isEmail(nuova)){
                        dbE.save(nuova); //aggiunge contatto al database delle email
                        finish();
                    } else {
                        newEmail.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.editTextErrata));
                        Toast.makeText(getApplicationContext(), R.string.AlertDialogEmail, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            /* BUTTON ANNULLA */
            Button ann = (Button) findViewById(R.id.annullaEmail);
            ann.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
    }

    /** ritorna true se l'indrzzo email è corretto */
    private boolean isEmail(String email) {
        String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        return email.matches(emailPattern);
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

    /*  Elimina gli spazi dalla stringa*/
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
