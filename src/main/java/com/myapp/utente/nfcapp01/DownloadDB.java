/*
 * Lets the user pull a server-side tag list into the two local databases and report the counts.
 * Pressing the download button probes the configured server off the UI thread with connectionOK,
 * then, if the probe succeeds, runs DownOp. DownOp asks the server to build Tags.csv, copies it to
 * app storage, feeds each row through readCSV and updateInternalDB, and finally asks the server to
 * delete the file. The shared fields countTag, countGrid and scaricato carry the results from the
 * worker back to the screen. While in the foreground the activity also takes NFC dispatch so tags
 * are delivered to it.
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
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DownloadDB extends AppCompatActivity {
    private NfcAdapter mNfcAdapter;
    /**
     * Tag rows go here via save; the grid helper dbG supplies the grid id each row is linked to.
     */
    DbManager db = new DbManager(this);
    DbManagerGrid dbG = new DbManagerGrid(this);
    Context ctx = this;
    private static final String MY_PREFERENCES = "MyPref";
    /**
     * Incremented per imported tag and per newly created grid by updateInternalDB; never reset
     * here, so they sum over the activity's lifetime.
     */
    Integer countTag = 0, countGrid=0;
    /**
     * Set only after a fully successful import; while true, later presses show a message instead
     * of downloading again.
     */
    boolean scaricato = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_db);
        final TextView stat = (TextView) findViewById(R.id.statusD);

        //accesso internet
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Routes the launch intent through the same path later NFC intents take.
        onNewIntent(getIntent());

        ImageButton helpDown = (ImageButton) findViewById(R.id.downHelp);
        helpDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent tut6 = new Intent(getApplicationContext(),Tutorial.class);
                tut6.putExtra("tut",6);
                startActivity(tut6);
            }
        });

        Button backDown = (Button) findViewById(R.id.backDown);
        backDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Button down = (Button) findViewById(R.id.downloadB);
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // la verifica della connessione non blocca il thread principale; il bottone attende il suo esito
                view.setEnabled(false);
                new AsyncTask<Void, Void, String[]>() {
                    @Override
                    protected String[] doInBackground(Void... args) {
                        return connectionOK();
                    }

                    @Override
                    protected void onPostExecute(String[] cm) {
                        view.setEnabled(true);
                        // connectionOK always returns two entries: the HTTP status (or an
                        // exception marker) and the reason phrase (empty on exception).
                        String code = cm[0];
                        String mex = cm[1];

                        // Any status other than 201, including "ExceptionIO" or "ExceptionMalf",
                        // means the server could not be reached properly.
                        if(!code.equals("201")){
                            stat.setText(R.string.Update5);
                            stat.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.editTextErrata));
                        }
                        else if(mex.equals("ServerErr") || mex.equals("DbErr")){
                            stat.setText(R.string.Update6);
                            stat.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.editTextErrata));
                        }
                        else if(mex.equals("Connected")) {

                            // A second download in the same session is refused, so rows are not
                            // inserted twice.
                            if(!scaricato){
                                DownOp downOp = new DownOp();
                                downOp.execute();
                            }
                            else{
                                stat.setText(R.string.Download7);
                                stat.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));
                            }

                        }
                        else{
                            stat.setText(R.string.Update14);
                            stat.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.editTextErrata));
                        }

                    }
                }.execute();
            }
        });
    }



    @Override
    public void onResume() {
        super.onResume();
        // SINGLE_TOP with null filters makes the adapter send every discovered tag to this
        // activity while it is in the foreground.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);

    }


    /**
     * Runs the generate, fetch, import and delete sequence on a worker thread, reporting the
     * outcome through lineDrop and readOk, not through its Boolean result.
     */
    public class DownOp extends AsyncTask<String, Void, Boolean> {
        ProgressDialog progressDialog;
        final TextView stat = (TextView) findViewById(R.id.statusD);
        /**
         * True on any network or file failure; onPostExecute checks it before readOk, so a failed
         * delete request also shows the error text.
         */
        Boolean lineDrop = false;
        Boolean readOk = false;

        DownOp() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DownloadDB.this);
            progressDialog.setTitle(R.string.Update7);
            progressDialog.setMessage(getString(R.string.Download1));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if(lineDrop){
                stat.setText(R.string.Download2);
                stat.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.editTextErrata));
            }
            else if (readOk) {
                stat.setText(getString(R.string.Download3) + "\n" + getString(R.string.Update10)+ ": " + countTag + " tags" + "\n" + getString(R.string.Download4) + ": " + countGrid + " " + getString(R.string.Download5));
                stat.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));
                scaricato = true;
            }
            else {
                stat.setText(R.string.Download6);
                stat.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.editTextErrata));
            }
        }

        @Override
        protected Boolean doInBackground(String... args) {
            SharedPreferences sharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
            // Both values default to empty strings when no server has been configured.
            String UrlDB = sharedPref.getString("UrlDB", "");
            String NameDB = sharedPref.getString("NameDB", "");


            try {
                if (!postGenerateCsvRequest(UrlDB, NameDB))
                    throw new IOException("Tags.csv not generated");

                // the CSV is generated next to the server script
                String nomeFilePhp = UrlDB.substring(UrlDB.lastIndexOf("/") + 1);
                String fileDaScaricare = UrlDB.replace(nomeFilePhp, "Tags.csv");
                URL url = new URL(fileDaScaricare);

                try (
                        InputStream input = url.openStream();
                        OutputStream output = new FileOutputStream(new File(ctx.getExternalFilesDir(null), "Tags.csv"));
                ) {
                    byte[] buffer = new byte[1024];

                    // Copies in 1 KB chunks until read returns -1; a zero-length read writes
                    // nothing and continues.
                    for (int length; (length = input.read(buffer, 0, buffer.length)) >= 0; ) {
                        output.write(buffer, 0, length);

                    }
                } catch (Exception e) {
                    lineDrop = true;
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                lineDrop = true;
                progressDialog.dismiss();
            }

                // The CSV is parsed only when both the generate request and the download
                // succeeded.
                readOk = !lineDrop && readCSV();   // no stale Tags.csv after a failed download
                if (readOk) {
                    try {
                        postDeleteCsvRequest(UrlDB, NameDB);
                    } catch (Exception e) {
                        lineDrop = true;
                    }
                }

            // The result is ignored; the UI outcome depends only on lineDrop and readOk.
            return true;
        }



    }

    /**
     * Returns true only when storage is mounted and the whole file is read without an IOException;
     * a missing file throws FileNotFoundException and yields false. Rows read before a failure
     * stay inserted.
     */
    private boolean readCSV(){


        boolean lineInsert = false;


        if(isExternalStorageAvailable()){

            File file = new File(ctx.getExternalFilesDir(null), "Tags.csv");

            try{

                FileReader fReader = new FileReader(file);
                BufferedReader bReader = new BufferedReader(fReader);
                String filerow = "";

                // Each line is one tag record; bad rows are dropped inside updateInternalDB
                // without stopping the loop.
                while((filerow = bReader.readLine()) != null){
                    updateInternalDB(filerow);
                }
                bReader.close();
                lineInsert = true;


            }
            catch(IOException e){
                // the file could not be read
            }
        }


       return lineInsert;
    }

    /**
     * Parses one CSV row into a tag and links it to a grid by name, creating the grid when it is
     * new.
     */
    private void updateInternalDB(String filerow){
        Cursor crs;
        Integer idGrid;
        try{



            // Quotes are removed and %0a turned into a newline before the split, because neither
            // can contain a comma.
            String unquoted = filerow.replaceAll("\"","");
            String line = unquoted.replaceAll("%0a","\n");

            // fields are located by the positions of the first five commas
            int first = line.indexOf(',');
            int second = line.indexOf(',', first + 1);
            int third = line.indexOf(',', second + 1);
            int fourth = line.indexOf(',', third + 1);
            int fifth = line.indexOf(',', fourth + 1);

            // The field before the first comma and the one between the fourth and fifth are not
            // used. For example 7,04A1,hi%0vthere,t1,x,Room gives uid 04A1, content "hi,there",
            // timeTag t1 and grid Room.
            String uid = line.substring(first + 1, second);
            // %0v and %0i are decoded only after splitting, so an encoded comma inside the content
            // cannot shift the field boundaries.
            String content = line.substring(second + 1, third).replaceAll("%0v",",").replaceAll("%0i","\"");
            String timeTag = line.substring(third + 1, fourth);
            String nameGrid = line.substring(fifth + 1).replaceAll("%0v",",").replaceAll("%0i","\"");

                // If a comma is missing, for example when second is -1, substring throws, the
                // catch below drops the row and neither counter changes.
                crs = dbG.existGridQuery(nameGrid);
                if(crs.getCount() == 0){ //non esiste una griglia con quel nome
                    // New grids get the current time and the "_NO_UPLOAD" marker; only these count
                    // toward countGrid.
                    idGrid = dbG.save(nameGrid,getSystemTime(),"_NO_UPLOAD");
                    countGrid++;
                }
                else{
                    crs.moveToFirst();
                    idGrid = crs.getInt(crs.getColumnIndex("_id"));
                }
                crs.close();

                db.save(uid, content, timeTag, nameGrid, idGrid);
                countTag++;
            }
            catch (Exception e){
           }

    }

    /**
     * Produces the timestamp stored on new grids, e.g. 05-03-2021 14:07:09, using the device's
     * default locale.
     */
    private String getSystemTime(){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatta = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.getDefault());
        return formatta.format(c.getTime());
    }
    public static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }


    /**
     * Sends nomedb=<name>&generatecsv=1 as a form-encoded POST and returns false on any exception.
     */
    private boolean postGenerateCsvRequest(String urlDB,String nameDB){
        boolean value = true;
        try {
            String data = URLEncoder.encode("nomedb", "UTF-8") + "="
                    + URLEncoder.encode(nameDB, "UTF-8");
            data += "&" + URLEncoder.encode("generatecsv", "UTF-8") + "="
                    + URLEncoder.encode("1", "UTF-8");

            URL url = new URL(urlDB);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Opening the input stream sends the request and waits for the reply; for an HTTP
            // error status HttpURLConnection throws here, which becomes false. The response body
            // itself is never read.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            wr.close();
            rd.close();
        } catch (Exception e) {
            e.printStackTrace();
            value = false;
        }
        return value;
    }

    /**
     * Posts only nomedb, so the server just checks that the database is reachable. The server
     * signals the result in the reason phrase: "Connected", "ServerErr" or "DbErr" with status
     * 201.
     */
    private String[] connectionOK() {
        SharedPreferences sharedPref = getSharedPreferences(MY_PREFERENCES,
                Context.MODE_PRIVATE);
        String UrlDB = sharedPref.getString("UrlDB", "");
        String NameDB = sharedPref.getString("NameDB", "");
        String mex = "";
        String codeHttp = "";
        try {
            String data = URLEncoder.encode("nomedb", "UTF-8") + "="
                    + URLEncoder.encode(NameDB, "UTF-8");

            URL url = new URL(UrlDB);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    urlConnection.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();

            urlConnection.setInstanceFollowRedirects(false);
            // getResponseCode completes the exchange; any IOException from it is reported as
            // "ExceptionIO".
            codeHttp = "" + urlConnection.getResponseCode();
            mex = "" + urlConnection.getResponseMessage();



        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            codeHttp = "ExceptionMalf";
        } catch (IOException e) {
            e.printStackTrace();
            codeHttp = "ExceptionIO";
        }
        return new String[]{codeHttp,mex};
    }

    /**
     * Same form POST as the generate request but with deletecsv=1; the caller ignores its return
     * value.
     */
    private boolean postDeleteCsvRequest(String urlDB, String nameDB){
        boolean value = true;
        try {
            String data = URLEncoder.encode("nomedb", "UTF-8") + "="
                    + URLEncoder.encode(nameDB, "UTF-8");
            data += "&" + URLEncoder.encode("deletecsv", "UTF-8") + "="
                    + URLEncoder.encode("1", "UTF-8");

            URL url = new URL(urlDB);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            wr.close();
            rd.close();
        } catch (Exception e) {
            // On failure the exception text is shown to the user in a Toast and false is returned.
            Toast.makeText(getApplicationContext(), "Ecc: " + e.toString(), Toast.LENGTH_LONG).show();
            value = false;
        }
        return value;
    }

}
