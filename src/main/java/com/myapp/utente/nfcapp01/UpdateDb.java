/*
 * Uploads the locally stored tag readings to a remote endpoint, either for one grid or for all of
 * them, using the URL and database name kept in shared preferences. Pressing the upload button
 * first runs connectionOK off the main thread. Only a 201 answer whose message is Connected starts
 * the UpOp task, which calls uploadDB to post each row through updateIns. UpOp then reports how
 * many rows were sent, marks the activity as updated when no line dropped, and stores the shared
 * upload timestamp on the grid records. The fields countIns, aggiornato and timeUpload carry state
 * between these steps.
 */
package com.myapp.utente.nfcapp01;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * UPDATE DB Activity
 */
public class UpdateDb extends AppCompatActivity {
    /**
     * Null on devices without NFC hardware; onResume checks for that before enabling dispatch.
     */
    private NfcAdapter mNfcAdapter ;

    //Strutture dati
    DbManager db = new DbManager(this);
    /**
     * Both managers get this activity as their context when the activity is constructed; db
     * supplies the tag rows to upload and dbG records the upload time on grids.
     */
    DbManagerGrid dbG = new DbManagerGrid(this);

    /**
     * Set once per upload by uploadDB, so every posted row and the later grid update in UpOp carry
     * the same timestamp.
     */
    String timeUpload ;

    /**
     * Counts rows posted in the current upload; updateIns increments it, UpOp displays it and
     * resets it only after a dropped line.
     */
    Integer countIns = 0;

    /**
     * Becomes true after an upload ends without a dropped line; further presses then show Update13
     * instead of uploading again.
     */
    boolean aggiornato = false ;

    //per recuperare variabili dalle preference
    private static final String MY_PREFERENCES = "MyPref";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_db);


        // The launching intent must carry nomeGrid here and idGrid, which getIdCurrentGrid reads
        // on every call.
        String nomeGrid = getIntent().getExtras().getString("nomeGrid");
        TextView title = (TextView) findViewById(R.id.labelUpdate1);
        String titles ;
        assert nomeGrid != null;
        // Names up to 10 characters are shown whole; longer ones keep the first 10 and gain an
        // ellipsis, so a 12-character name is shown as 13 characters.
        if (nomeGrid.length()<11)
            titles = nomeGrid ;
        else{
            titles = nomeGrid.substring(0, 10).concat("...");
        }
        String tmp = "Upload " + titles ;
        title.setText(tmp);

        final TextView stat = (TextView) findViewById(R.id.status) ;

        //Consente le operazioni di rete sul thread principale
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Has no effect, since onNewIntent is empty.
        onNewIntent(getIntent());

        //BTN TUTORIAL
        ImageButton helpUp = (ImageButton) findViewById(R.id.upHelp);
        helpUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent tut7 = new Intent(getApplicationContext(), Tutorial.class);
                tut7.putExtra("tut",7);
                startActivity(tut7);
            }
        });

        //BTN INDIETRO
        Button backUpd = (Button) findViewById(R.id.backUp);
        backUpd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UpdateDb.this.finish();
            }
        });

        //BTN UPDATEB
        Button upd = (Button) findViewById(R.id.updateB);
        upd.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // la verifica della connessione non blocca il thread principale; il bottone attende il suo esito
                v.setEnabled(false);
                new AsyncTask<Void, Void, String[]>() {
                    @Override
                    protected String[] doInBackground(Void... args) {
                        return connectionOK();
                    }

                    @Override
                    protected void onPostExecute(String[] cm) {
                        v.setEnabled(true);
                        // connectionOK always returns two elements; after an exception the first
                        // is ExceptionMalf or ExceptionIO, which fails the 201 test and shows
                        // Update5, while a 201 carrying ServerErr or DbErr shows Update6.
                        String code = cm[0];
                        String mex = cm[1];

                        //CHECK PARAMETRI AVVIO UPLOAD
                        if(!code.equals("201")){
                            stat.setText(R.string.Update5);
                            stat.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.editTextErrata));
                        }
                        else if(mex.equals("ServerErr") || mex.equals("DbErr")){
                            stat.setText(R.string.Update6);
                            stat.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.editTextErrata));
                        }
                        else {
                            // Any 201 message other than Connected, ServerErr or DbErr shows
                            // Update14.
                            if(mex.equals("Connected")){

                                //AVVIO UPLOAD
                                if (!aggiornato) {
                                    // A new UpOp is created on each press because an AsyncTask
                                    // instance can be executed only once.
                                    UpOp upOp = new UpOp();
                                    upOp.execute();
                                }

                                else{
                                    stat.setText(R.string.Update13);
                                    stat.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));
                                }
                            }
                            else{
                                stat.setText(R.string.Update14);
                                stat.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.editTextErrata));

                            }

                        }
                    }
                }.execute();
            }
        });
    }

    //NFC
    @Override
    protected void onNewIntent(Intent intent) {
    }
    @Override
    public void onResume(){
        super.onResume();
        // The single-top PendingIntent brings scanned tags back to this same instance, and null
        // filters and tech lists dispatch every discovered tag here, so a scan on this screen
        // opens no other activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);

    }


    //FUNZIONI UPLOAD
    public class UpOp extends AsyncTask<String, Void, Boolean> {
        ProgressDialog progressDialog;
        /**
         * Initialised when UpOp is constructed, which only happens after onCreate has set the
         * layout, so the lookup finds the status view.
         */
        final TextView stat = (TextView) findViewById(R.id.status);
        /**
         * Set by doInBackground when uploadDB throws and read in onPostExecute to choose the error
         * or success message.
         */
        Boolean lineDrop = false ;

        UpOp() {
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            progressDialog = new ProgressDialog(UpdateDb.this);
            progressDialog.setTitle(R.string.Update7);
            progressDialog.setMessage(getString(R.string.Update8));
            // Not cancelable, so the dialog cannot be dismissed while rows are still being posted.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // After the dialog closes, lineDrop picks the message, and in both cases the grids
            // then receive timeUpload: an id of 0 updates every grid, any other id only that grid.
            super.onPostExecute(success);
            progressDialog.dismiss();
            // After a drop countIns still shows how many rows got through before the failure, e.g.
            // 4 of 10, then resets so a retry counts from zero; aggiornato stays false, leaving
            // the button able to retry.
            if(lineDrop) {
                stat.setText(getString(R.string.Update15) + "\n\n" + getString(R.string.Update10) + " " + countIns + " tags");
                stat.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.editTextErrata));
                countIns = 0 ;
            }
            else{
                stat.setText(getString(R.string.Update9) + "\n" +getString(R.string.Update10) + " " + countIns + " tags");
                stat.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));
                aggiornato = true ;
            }
            // AGGIORNAMENTO TIMEUPLOAD
            if(getIdCurrentGrid().equals("0"))
                dbG.updateAllGridUpload(timeUpload);
            else
                dbG.updateGridUpload(Integer.parseInt(getIdCurrentGrid()),timeUpload);


        }
        @Override
        protected Boolean doInBackground(String... args) {
            // Any exception from uploadDB, including the RuntimeException wrapped by updateIns,
            // stops the upload at the failing row and is reported as a dropped line.
            try {
               uploadDB();
            }
            //LINEA CADUTA
            catch(Exception e) {
                lineDrop = true ;
                return false;
            }
            return true;
        }

    }

    /**
     * Runs inside UpOp.doInBackground, reading the endpoint settings once and posting the rows of
     * the selected cursor in order.
     */
    public void uploadDB(){
        SharedPreferences sharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        String UrlDB = sharedPref.getString("UrlDB", "");
        String NameDB = sharedPref.getString("NameDB", "");

        Cursor cursor ;
        timeUpload = getData();

        // Grid id 0 selects the tags of all grids; any other id is parsed as an int and selects
        // only that grid's tags.
        if(getIdCurrentGrid().equals("0"))
            cursor = db.query(); // le tabella risultato dovrà contenere TUTTE LE GRID
        else
            cursor = db.gridQuery(Integer.parseInt(getIdCurrentGrid())); //le tabella risultato avrà solo i tag di una griglia

        // The cursor starts before its first row, so move(1) on each pass visits positions 0 to
        // count-1; with 3 rows the last pass lands on position 2.
        for(int i = 0; i < cursor.getCount(); i++){
            cursor.move(1);
            String idTag = cursor.getString(cursor.getColumnIndex("idTag"));
            String contenuto = cursor.getString(cursor.getColumnIndex("Content"));
            String timeTag = cursor.getString(cursor.getColumnIndex("Time"));
            String GName = cursor.getString(cursor.getColumnIndex("TGridName"));

            // If a post fails, updateIns throws, the loop ends and the remaining rows are not
            // sent.
            updateIns(idTag,contenuto,timeTag,GName,timeUpload,UrlDB,NameDB);
        }
        cursor.close();

    }

    /**
     * Builds a form-encoded body of six fields and posts it; getInputStream makes the connection
     * send the request and wait for the reply, whose body is not read.
     */
    private boolean updateIns(String idTag, String contenuto, String timeTag, String GName, String timeUpload, String UrlDB, String NameDB){
        try{
            String data = URLEncoder.encode("nomedb", "UTF-8") + "=" +
                    URLEncoder.encode(NameDB, "UTF-8");

            data += "&" + URLEncoder.encode("idtag", "UTF-8") + "=" +
                    URLEncoder.encode(idTag, "UTF-8");

            // Spaces, newlines and apostrophes are replaced by percent sequences before URLEncoder
            // runs, which then encodes those percent signs too: a b is sent as a%2520b, and an
            // apostrophe becomes %2527%2527.
            data += "&" + URLEncoder.encode("contenuto", "UTF-8") + "=" +
                    URLEncoder.encode((((contenuto.replace(" ", "%20")).replace("\n", "%0a")).replace("'","%27%27")), "UTF-8");

            data += "&" + URLEncoder.encode("timetag", "UTF-8") + "=" +
                    URLEncoder.encode(((timeTag.replace(" ", "%20"))), "UTF-8");

            data += "&" + URLEncoder.encode("timeupload", "UTF-8") + "=" +
                    URLEncoder.encode(((timeUpload.replace(" ", "%20"))), "UTF-8");

            data += "&" + URLEncoder.encode("nomegrid", "UTF-8") + "=" +
                    URLEncoder.encode(((GName.replace(" ", "%20"))), "UTF-8");

            URL url = new URL(UrlDB);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            wr.close();
            rd.close();
            // Incremented only after the request completes, so countIns counts rows the server
            // answered.
            countIns++ ;
        }catch (Exception e) {
            throw new RuntimeException(e);   // linea caduta: UpOp la segnala
        }

        return true ;
    }
    /**
     * Posts only the database name and returns the response code and message as strings, or
     * ExceptionMalf or ExceptionIO with an empty message when the URL is malformed or the exchange
     * fails.
     */
    private String[] connectionOK(){
        SharedPreferences sharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        String UrlDB = sharedPref.getString("UrlDB", "");
        String NameDB = sharedPref.getString("NameDB", "");

        HttpURLConnection urlConnection ;
        String data;
        URL url;

        String serverResponseCode ;
        String serverResponseMessage ;

        String[] codMex ;

        try {
            data = URLEncoder.encode("nomedb", "UTF-8") + "=" +
                URLEncoder.encode(NameDB, "UTF-8");
            url = new URL(UrlDB);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();

            urlConnection.setInstanceFollowRedirects(false);

            serverResponseCode = urlConnection.getResponseCode()+"";
            serverResponseMessage = urlConnection.getResponseMessage()+"";

            codMex = new String[]{serverResponseCode, serverResponseMessage};
        } catch (MalformedURLException e) {
            e.printStackTrace();
            codMex = new String[]{"ExceptionMalf",""} ;
        } catch (IOException e) {
            e.printStackTrace();
            codMex = new String[]{"ExceptionIO",""} ;
        }


        return codMex;
    }


    //METODI AUSILIARI PER IL CALCOLO DI ALCUNI DATI
    private String getData(){
        // Current local time as day-month-year with a 24-hour clock and seconds, formatted in the
        // device locale.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatta = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());

        return formatta.format(c.getTime());
    }
    /**
     * Returns the idGrid extra as a string; 0 selects all grids, and callers parse any other value
     * as an int.
     */
    private String getIdCurrentGrid(){
        return getIntent().getExtras().getString("idGrid");
    }


}
