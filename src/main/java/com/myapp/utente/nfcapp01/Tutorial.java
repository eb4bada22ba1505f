/*
 * Shows one of eleven tutorial screens, chosen by the int extra "tut" in the launch intent; each
 * branch sets its layout and wires its button. Screen 1 leads to 2, and screen 3 leads to 4, then
 * 5. Each next button starts a new Tutorial with the next number and finishes the current one, so
 * the back stack holds only one tutorial page. Closing screen 1 or screen 5 writes "firstTime"
 * false to the "MyPref" preferences, the same file Options uses, which opens screen 9 from its
 * help button.
 */
package com.myapp.utente.nfcapp01;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class Tutorial extends Activity {

    private static final String MY_PREFERENCES = "MyPref";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //shared pref
        final SharedPreferences sharedPref= getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor= sharedPref.edit();

        //get intent
        if(getIntent().getExtras().getInt("tut")==1) {
            setContentView(R.layout.activity_tutorial1);
            //button close
            Button clos1 = (Button) findViewById(R.id.clos1);
            clos1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records that the tutorial has been seen; closing screen 5 at the end of the
                    // other chain does the same.
                    editor.putBoolean("firstTime", false);
                    editor.apply();
                    finish();
                }
            });
            //next button1

            ImageButton cont = (ImageButton) findViewById(R.id.cont1);
            cont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts the next page as a new instance and then finishes this one, so Back
                    // does not return to screen 1.
                    Intent tut2 = new Intent(getApplicationContext(), Tutorial.class);
                    tut2.putExtra("tut", 2);
                    startActivity(tut2);
                    finish();
                }
            });
        }

        if(getIntent().getExtras().getInt("tut")==2){
                setContentView(R.layout.activity_tutorial2);
            //button next tutorial2
            ImageButton cont = (ImageButton) findViewById(R.id.cont2);
            cont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ends the run that began at screen 1 without writing "firstTime", unlike the
                    // close button on screen 1.
                    finish();

                }
            });

        }

        if(getIntent().getExtras().getInt("tut")==3){
                setContentView(R.layout.activity_tutorial3);
            //button next tutorial3
            ImageButton cont = (ImageButton) findViewById(R.id.cont3);
            cont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent tut4 = new Intent(getApplicationContext(), Tutorial.class);
                    tut4.putExtra("tut", 4);
                    startActivity(tut4);
                    finish();
                }
            });

        }

        if(getIntent().getExtras().getInt("tut")==4){
            setContentView(R.layout.activity_tutorial4);
            //button next tutorial4
            ImageButton cont4 = (ImageButton) findViewById(R.id.cont4);
            cont4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent tut5 = new Intent(getApplicationContext(), Tutorial.class);
                    tut5.putExtra("tut", 5);
                    startActivity(tut5);
                    finish();
                }
            });

        }

        if(getIntent().getExtras().getInt("tut")==5){
            setContentView(R.layout.activity_tutorial5);
            //button close tutorial5
            Button close5 = (Button) findViewById(R.id.clos5);
            close5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // End of the 3, 4, 5 chain; like screen 1's close button, it marks the
                    // tutorial as seen.
                    editor.putBoolean("firstTime", false);
                    editor.apply();
                    finish();
                }
            });

        }

        if(getIntent().getExtras().getInt("tut")==6){
            setContentView(R.layout.activity_tutorial6);
            //button close tutorial6
            Button close6 = (Button) findViewById(R.id.clos6);
            close6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        }

        if(getIntent().getExtras().getInt("tut")==7){
            setContentView(R.layout.activity_tutorial7);
            //button close tutorial7
            Button close7 = (Button) findViewById(R.id.clos7);
            close7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        }

        if(getIntent().getExtras().getInt("tut")==8){
            setContentView(R.layout.activity_tutorial8);
            //button close tutorial8
            Button close8 = (Button) findViewById(R.id.clos8);
            close8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        }

        if(getIntent().getExtras().getInt("tut")==9){
            setContentView(R.layout.activity_tutorial9);
            //button close tutorial9
            Button close9 = (Button) findViewById(R.id.clos9);
            close9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        }

        if(getIntent().getExtras().getInt("tut")==10){
            setContentView(R.layout.activity_tutorial10);
            //button close tutorial10
            Button close10 = (Button) findViewById(R.id.clos10);
            close10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        }

        if(getIntent().getExtras().getInt("tut")==11){
            setContentView(R.layout.activity_tutorial11);
            //text link
            final TextView sinfo = (TextView) findViewById(R.id.textSinfotech);
            // LinkMovementMethod makes the anchor in the Html text respond to taps; without it the
            // link would show but not open.
            sinfo.setMovementMethod(LinkMovementMethod.getInstance());
            sinfo.setText(Html.fromHtml("NFCScanner Powered by <a href=\"http://www.vendor.example\">Acme Labs</a>"));
            final TextView contact = (TextView) findViewById(R.id.textContact);
            contact.setMovementMethod(LinkMovementMethod.getInstance());
            // The link text comes from tutorial36 and the text before it from tutorial35, so both
            // follow the device language.
            contact.setText(Html.fromHtml(getString(R.string.tutorial35)+" <a href=\"http://vendor.example/it/chi-siamo/contatti\">"+getString(R.string.tutorial36)+"</a>"));
            //button close tutorial11
            Button close11 = (Button) findViewById(R.id.clos11);
            close11.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        }

    }
}
