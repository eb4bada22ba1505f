/*
 * Exports NFC tag records to Excel .xls files with Apache POI and hands each file to an email app
 * chosen by the user. onCreate reads the grid id and grid name from the launching intent, strips
 * characters that are not allowed in file names from the grid name, and loads the recipient
 * addresses from DbManagerEmail. The send button requires exactly one checkbox to be ticked and
 * then calls one of three save methods. Each save method reads rows through DbManager, writes a
 * workbook to app-specific external storage and returns its path, or null on failure. sentEmail
 * then builds an ACTION_SEND chooser around that path, while onResume keeps NFC tag scans routed
 * to this activity.
 */
package com.myapp.utente.nfcapp01;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * Holds the database helpers and the NFC adapter as fields. Everything else lives in onCreate's
 * local variables, which the click listeners capture as finals.
 */
public class EmailPage extends AppCompatActivity {

    /**
     * Source of the recipient list, read once in onCreate and never refreshed while the screen is
     * open.
     */
    DbManagerEmail dbE = new DbManagerEmail(this);
    /**
     * Used by the three save methods to read the rows that go into each sheet, while db below is
     * used by the send button only to count rows before an export; both are separate helpers built
     * on the same activity context.
     */
    DbManager dbManager= new DbManager(this);
    DbManager db = new DbManager(this);
    /**
     * Inside an anonymous listener, this refers to the listener and not the activity, so every
     * AlertDialog.Builder created in a callback takes this activity reference instead.
     */
    Context ctx= this;
    /**
     * Stays null on devices without NFC hardware; onResume checks for that before enabling
     * dispatch.
     */
    private NfcAdapter mNfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_page);


        // Declared final so the send listener and the dialog buttons can read and reset these
        // boxes after onCreate returns.
        final CheckBox checkGrid = (CheckBox) findViewById(R.id.checkGrid);
        final CheckBox checkAll = (CheckBox) findViewById(R.id.checkAll);
        final CheckBox checkSigned = (CheckBox) findViewById(R.id.checkSigned);
        TextView labelGrid = (TextView)findViewById(R.id.labelExcel4);
        TextView labelSigned = (TextView)findViewById(R.id.labelExcel5);

        // Assumes the caller always supplies extras. idGrid must be a decimal integer string,
        // because the grid and signed exports pass it to Integer.parseInt, which throws on
        // anything else.
        final String idGrid = getIntent().getExtras().getString("idGrid");
        final String nomeGrid= getIntent().getExtras().getString("nomeGrid");

        assert nomeGrid != null;
        // Removes characters that file systems reject in names. For example, a grid named Lab "A":
        // 1/2 becomes Lab A 12 after the quote, colon and slash passes.
        String tempName= nomeGrid.replace("\"", "");
        tempName= tempName.replace("'", "");
        tempName= tempName.replace(":", "");
        tempName= tempName.replace("*", "");
        tempName= tempName.replace("?", "");
        tempName= tempName.replace("<", "");
        tempName= tempName.replace(">", "");
        tempName= tempName.replace("|", "");
        tempName= tempName.replace("/", "");
        tempName= tempName.replace("\\", "");
        // A name made only of stripped characters, such as ???, leaves an empty string, so a
        // localized placeholder name is used instead.
        if(tempName.equals("")){
            tempName= getString(R.string.notvalidname);
        }
        // Base name for the per-grid file and, with an ACM_ prefix, for the signed-tags file; it
        // also appears in the email subjects.
        final String titleFile= tempName;

        assert idGrid != null;
        // An id of "0" disables both per-grid checkboxes and greys their labels, which leaves only
        // the all-tags export available.
        if(idGrid.equals("0")){
            checkGrid.setEnabled(false);
            labelGrid.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigiospento));
            checkSigned.setEnabled(false);
            labelSigned.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigiospento));
        }

        //Get destination adress
        final Cursor cursor = dbE.query();
        // The array is sized to the row count. The cursor starts before the first row, so move(1)
        // on each pass lands on rows 0, 1, 2 in query order. An empty table yields an empty array,
        // which is still passed as the BCC list.
        final String[] addresses= new String[cursor.getCount()];
        for(int i = 0; i<cursor.getCount();i++){
            cursor.move(1);
            String address = cursor.getString(cursor.getColumnIndex("Email"));
            addresses[i]=address;
        }
        cursor.close();

        // Returns null without NFC hardware. The adapter is kept for onResume, where foreground
        // dispatch is enabled.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Passes the launching intent through the same handler that receives tag intents delivered
        // by foreground dispatch.
        onNewIntent(this.getIntent());

        //shortcut to tutorial
        ImageButton helpEmail = (ImageButton) findViewById(R.id.emailHelp);
        helpEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tut8 = new Intent(getApplicationContext(), Tutorial.class);
                tut8.putExtra("tut",8);
                startActivity(tut8);
            }
        });

        //Button which sent the email
        Button invia = (Button) findViewById(R.id.invia);
        invia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any two boxes ticked, including all three, shows a warning and exports nothing.
                // Each tap therefore produces at most one file and one email.
                if((checkGrid.isChecked() && checkAll.isChecked())|| (checkGrid.isChecked() && checkSigned.isChecked())||(checkAll.isChecked() && checkSigned.isChecked())){
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setMessage(R.string.AlertEmailPage1);
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();
                }
                else{

                    //if the "tag grid" checkbox is checked, create the excel file and send the email
                    if (checkGrid.isChecked()) {
                        // With zero rows, a confirmation dialog is shown. show() does not block,
                        // so this handler returns at once: only the positive button exports, and
                        // it still writes a sheet holding just the header rows, while the negative
                        // button unticks the box.
                        if(db.gridQuery(Integer.parseInt(idGrid)).getCount()==0){
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle(R.string.AlertGridMain22);
                            builder.setMessage(R.string.AlertGridMain23);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.AlertGridMain25, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Runs only after the user accepts exporting an empty grid;
                                    // sentEmail ignores a null path if the write failed.
                                    String fileG = saveExcelFileGrid(getApplicationContext(), titleFile + ".xls", nomeGrid, idGrid);
                                    sentEmail(fileG, addresses, getString(R.string.EmailField1) + titleFile + ".xls", getString(R.string.EmailField2a));
                                }
                            });
                            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    checkGrid.setChecked(false);
                                }
                            });
                            builder.show();
                        }
                        else {
                            // The grid has rows, so the export and the email go ahead without
                            // asking.
                            String fileG = saveExcelFileGrid(getApplicationContext(), titleFile + ".xls", nomeGrid, idGrid);
                            sentEmail(fileG, addresses, getString(R.string.EmailField1) +" "+ titleFile + ".xls", getString(R.string.EmailField2a));
                        }
                    }

                    if (checkAll.isChecked()) {
                        // Counts the whole tag table and does not depend on idGrid, so this option
                        // also works when the per-grid boxes are disabled.
                        if(db.query().getCount()==0){
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle(R.string.AlertGridMain22);
                            builder.setMessage(R.string.AlertGridMain24);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.AlertGridMain25,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Uses a fixed file name, so each all-tags export overwrites
                                    // the previous AllTags.xls.
                                    String fileA = saveExcelFileAll(getApplicationContext(), "AllTags.xls");
                                    sentEmail(fileA, addresses, getString(R.string.EmailField1) + " AllTags.xls", getString(R.string.EmailField2b));
                                }
                            });
                            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    checkAll.setChecked(false);
                                }
                            });
                            builder.show();
                        }
                        else {
                            String fileA = saveExcelFileAll(getApplicationContext(), "AllTags.xls");
                            sentEmail(fileA, addresses, getString(R.string.EmailField1) + " AllTags.xls", getString(R.string.EmailField2b));
                        }
                    }

                    if (checkSigned.isChecked()) {
                        // Checks the signed-tags query for this grid. The ACM_ prefix on the file
                        // name keeps this export from overwriting the plain grid export of the
                        // same grid.
                        if(db.signedQuery(Integer.parseInt(idGrid)).getCount()==0){
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle(R.string.AlertGridMain22);
                            builder.setMessage(R.string.AlertGridMain29);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.AlertGridMain25, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String fileS = saveExcelFileSigned(getApplicationContext(), "ACM_" + titleFile + ".xls", nomeGrid, idGrid);
                                    sentEmail(fileS, addresses, getString(R.string.EmailField1) + " ACM_" + titleFile + ".xls", getString(R.string.EmailField2c));
                                }
                            });
                            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    checkSigned.setChecked(false);
                                }
                            });
                            builder.show();
                        }
                        else {
                            String fileS = saveExcelFileSigned(getApplicationContext(), "ACM_" + titleFile + ".xls", nomeGrid, idGrid);
                            sentEmail(fileS, addresses, getString(R.string.EmailField1) + " ACM_" + titleFile + ".xls", getString(R.string.EmailField2c));
                        }
                    }
                }
                //AlertDialog if there is no checkbox checked
                if (!checkGrid.isChecked() && !checkAll.isChecked() && !checkSigned.isChecked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setMessage(R.string.AlertEmailPage2);
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();
                }

            }
        });


        //"Back" Button
        Button indietro = (Button) findViewById(R.id.backex);
        indietro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes this screen and returns to the activity that started it, without
                // exporting anything.
                finish();
            }
        });
    }

    //Function to sent the email by an email APP
    public void sentEmail(String fileS, String[] addresses, String subject, String text) {
        if (fileS == null)
            return;   // no file was written
        // Builds a share intent whose MIME type matches the HSSF .xls format. The subject and body
        // come from the caller, so each export type can describe its own file.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/vnd.ms-excel");
        // Recipients are put in BCC
        emailIntent.putExtra(Intent.EXTRA_BCC, addresses);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        // Turns the absolute path returned by a save method into a file: URI. The receiving mail
        // app must then read the attachment straight from this app's external files directory.
        Uri uri = Uri.parse("file://" + fileS);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // The chooser always lets the user pick the sending app under the title EmailField3, even
        // when only one app can handle the intent.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.EmailField3)));
    }


    //Function to create the excel file with the Tag in a specific Grid
    private String saveExcelFileGrid(Context context, String fileName, String grid, String idGrid) {
        // Stays null unless the workbook is written successfully, so any failure leads sentEmail
        // to return early.
        String path = null;

        //check if available and not read only
        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.ExtStorage1);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.show();
        }
        else {
            // HSSFWorkbook produces the binary .xls format, which matches the file extension and
            // the MIME type used in sentEmail.
            Workbook wb = new HSSFWorkbook();
            Cell c;
            //Cell style for header row
            CellStyle cs = wb.createCellStyle();
            cs.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());
            cs.setAlignment(CellStyle.ALIGN_CENTER);
            cs.setFillPattern(CellStyle.SOLID_FOREGROUND);


            CellStyle csId = wb.createCellStyle();
            csId.setAlignment(CellStyle.ALIGN_CENTER);


            Sheet sheet1;
            //sheet1 has the name of the grid

            sheet1 = wb.createSheet(WorkbookUtil.createSafeSheetName(idGrid + " " + grid));
            // Generate column headings
            Row row = sheet1.createRow(0);
            c = row.createCell(0);
            c.setCellValue(getString(R.string.Excel1) + " " + grid);
            row = sheet1.createRow(2);
            c = row.createCell(0);
            c.setCellValue("ID");
            c.setCellStyle(cs);
            c = row.createCell(1);
            c.setCellValue("IdTag");
            c.setCellStyle(cs);
            c = row.createCell(2);
            c.setCellValue(getString(R.string.Excel2));
            c.setCellStyle(cs);
            c = row.createCell(3);
            c.setCellValue(getString(R.string.Excel3));
            c.setCellStyle(cs);
            c = row.createCell(4);
            c.setCellValue(getString(R.string.Excel4));
            c.setCellStyle(cs);

            //fill the columns with the content of the database and the data aqcuired in the other activity
            Cursor cursor = dbManager.gridQuery(Integer.parseInt(idGrid));
            // Same cursor walk as the address loop, with one sheet row per database row.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.move(1);
                String idTag = cursor.getString(cursor.getColumnIndex("idTag"));
                String content = cursor.getString(cursor.getColumnIndex("Content"));
                String data = cursor.getString(cursor.getColumnIndex("Time"));
                String day;
                String hour="";
                // Splits Time at its first space. For a value like "D T", day becomes "D" and hour
                // becomes " T", keeping the leading space. Without a space, indexOf returns -1 and
                // substring throws, so day keeps the whole value and hour stays empty. A null Time
                // is also caught, leaving day null.
                try {
                    day = data.substring(0, data.indexOf(" "));
                    hour = data.substring(data.indexOf(" "));
                }
                catch (Exception e){
                    day = data;
                }
                // The first record goes to sheet row 3 and gets ID 1, so the ID column numbers
                // records from 1 in cursor order, not by database key.
                row = sheet1.createRow(i + 3);
                c = row.createCell(0);
                c.setCellValue(i+1);
                c.setCellStyle(csId);
                c = row.createCell(1);
                c.setCellValue(idTag);
                c = row.createCell(2);
                c.setCellValue(content);
                c = row.createCell(3);
                c.setCellValue(day);
                c.setCellStyle(csId);
                c = row.createCell(4);
                c.setCellValue(hour);
                c.setCellStyle(csId);

            }
            cursor.close();
            //set fixed column widths
            sheet1.setColumnWidth(0, 2500);
            sheet1.setColumnWidth(1, 7500);
            sheet1.setColumnWidth(2, 10000);
            sheet1.setColumnWidth(3, 5000);

            // Files go to the app-specific external directory, and a file with the same name from
            // an earlier export is replaced.
            File file = new File(context.getExternalFilesDir(null), fileName);
            FileOutputStream os = null;

            // Any failure while opening or writing is logged and returns null. The finally block
            // still closes the stream and ignores errors raised while closing.
            try {
                os = new FileOutputStream(file);
                wb.write(os);
                Log.w("FileUtils", "Writing file" + file);
            } catch (IOException e) {
                Log.w("FileUtils", "Error writing " + file, e);
                return null;
            } catch (Exception e) {
                Log.w("FileUtils", "Failed to save file", e);
                return null;
            } finally {
                try {
                    if (null != os)
                        os.close();
                } catch (Exception ex) {
                }
            }
            // Reached only after a successful write, so a non-null path always names a file
            // written in this call.
            path = file.toString();
        }
        return path;
    }

    //Function to create the excel file with the tags in the database
    private String saveExcelFileAll(Context context, String fileName) {
        String path = null;
        // Same storage rule as the grid export: only a MEDIA_MOUNTED state lets the file be
        // written.
        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.ExtStorage1);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.show();
        } else {
            Workbook wb = new HSSFWorkbook();
            Cell c;
            //Cell style for header row
            CellStyle cs = wb.createCellStyle();
            cs.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());
            cs.setAlignment(CellStyle.ALIGN_CENTER);
            cs.setFillPattern(CellStyle.SOLID_FOREGROUND);



            CellStyle csId = wb.createCellStyle();
            csId.setAlignment(CellStyle.ALIGN_CENTER);

            Sheet sheet1;
            // Uses a fixed sheet name, because this export is not tied to one grid.
            String nameSheet = "AllTags";

            sheet1 = wb.createSheet(nameSheet);
            // Generate column headings
            Row row = sheet1.createRow(0);
            c = row.createCell(0);
            c.setCellValue(getString(R.string.Excel5));
            row = sheet1.createRow(2);
            c = row.createCell(0);
            c.setCellValue("ID");
            c.setCellStyle(cs);
            c = row.createCell(1);
            c.setCellValue("IdTag");
            c.setCellStyle(cs);
            c = row.createCell(2);
            c.setCellValue(getString(R.string.Excel2));
            c.setCellStyle(cs);
            c = row.createCell(3);
            c.setCellValue(getString(R.string.Excel3));
            c.setCellStyle(cs);
            c = row.createCell(4);
            c.setCellValue(getString(R.string.Excel4));
            c.setCellStyle(cs);
            // Adds a sixth column for the grid each tag belongs to, filled from the TGridName
            // column below.
            c = row.createCell(5);
            c.setCellValue(getString(R.string.Excel6));
            c.setCellStyle(cs);

            //fill columns with content
            Cursor cursor = dbManager.query();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.move(1);
                String idTag = cursor.getString(cursor.getColumnIndex("idTag"));
                String content = cursor.getString(cursor.getColumnIndex("Content"));
                String data = cursor.getString(cursor.getColumnIndex("Time"));
                String grid = cursor.getString(cursor.getColumnIndex("TGridName"));
                String day, hour = "";
                // Same day and hour split as in the grid export, with the same fallback when Time
                // has no space or is null.
                try {
                    day = data.substring(0, data.indexOf(" "));
                    hour = data.substring(data.indexOf(" "));
                }
                catch (Exception e){
                    day = data;
                }
                // Same layout as the grid sheet: data from row 3, with IDs counting from 1.
                row = sheet1.createRow(i + 3);
                c = row.createCell(0);
                c.setCellValue(i+1);
                c.setCellStyle(csId);
                c = row.createCell(1);
                c.setCellValue(idTag);
                c = row.createCell(2);
                c.setCellValue(content);
                c = row.createCell(3);
                c.setCellValue(day);
                c.setCellStyle(csId);
                c = row.createCell(4);
                c.setCellValue(hour);
                c.setCellStyle(csId);
                c = row.createCell(5);
                c.setCellValue(grid);
            }
            cursor.close();
            //set fixed column widths
            sheet1.setColumnWidth(0, 2500);
            sheet1.setColumnWidth(1, 7500);
            sheet1.setColumnWidth(2, 10000);
            sheet1.setColumnWidth(3, 5000);
            sheet1.setColumnWidth(4, 5000);
            sheet1.setColumnWidth(5, 5000);

            // Fixed name, so each export replaces the previous all-tags file in the same
            // directory.
            File file = new File(context.getExternalFilesDir(null), fileName);
            FileOutputStream os = null;

            try {
                os = new FileOutputStream(file);
                wb.write(os);
                Log.w("FileUtils", "Writing file" + file);
            } catch (IOException e) {
                Log.w("FileUtils", "Error writing " + file, e);
                return null;
            } catch (Exception e) {
                Log.w("FileUtils", "Failed to save file", e);
                return null;
            } finally {
                try {
                    if (null != os)
                        os.close();
                } catch (Exception ex) {
                }
            }
            path = file.toString();
        }
        return path;
    }

    //Function to create the excel file with the signed Tag in a specific Grid
    private String saveExcelFileSigned(Context context, String fileName, String grid, String idGrid) {
        String path = null;

        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.ExtStorage1);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.show();
        } else {
            Workbook wb = new HSSFWorkbook();
            Cell c;
            //Cell style for header row
            CellStyle cs = wb.createCellStyle();
            // A light orange header sets this sheet apart from the pale blue headers of the other
            // two exports.
            cs.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
            cs.setAlignment(CellStyle.ALIGN_CENTER);
            cs.setFillPattern(CellStyle.SOLID_FOREGROUND);


            CellStyle csId = wb.createCellStyle();
            csId.setAlignment(CellStyle.ALIGN_CENTER);


            Sheet sheet1;
            // Prefixes the sheet name with ACM_, then makes it safe in the same way as the grid
            // sheet.
            sheet1 = wb.createSheet(WorkbookUtil.createSafeSheetName("ACM_" + idGrid + " " + grid));

            // Generate column headings
            Row row = sheet1.createRow(0);
            c = row.createCell(0);
            c.setCellValue(getString(R.string.Excel7) + " " + grid);
            row = sheet1.createRow(2);
            c = row.createCell(0);
            c.setCellValue("ID");
            c.setCellStyle(cs);
            c = row.createCell(1);
            c.setCellValue("IdTag");
            c.setCellStyle(cs);
            c = row.createCell(2);
            c.setCellValue(getString(R.string.Excel2));
            c.setCellStyle(cs);
            c = row.createCell(3);
            c.setCellValue(getString(R.string.Excel8));
            c.setCellStyle(cs);
            c = row.createCell(4);
            c.setCellValue(getString(R.string.Excel9));
            c.setCellStyle(cs);


            // Reads the signed tags of this grid and takes the date and time from SignedTime
            // instead of Time.
            Cursor cursor = dbManager.signedQuery(Integer.parseInt(idGrid));
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.move(1);
                String idTag = cursor.getString(cursor.getColumnIndex("idTag"));
                String content = cursor.getString(cursor.getColumnIndex("Content"));
                String signedTime = cursor.getString(cursor.getColumnIndex("SignedTime"));
                String daySigned, hourSigned="";
                // Same split as the other exports. Unlike them, the day and hour cells below get
                // no centered style.
                try {
                    daySigned = signedTime.substring(0, signedTime.indexOf(" "));
                    hourSigned = signedTime.substring(signedTime.indexOf(" "));
                }
                catch (Exception e){
                    daySigned = signedTime;
                }
                row = sheet1.createRow(i + 3);
                c = row.createCell(0);
                c.setCellValue(i+1);
                c.setCellStyle(csId);
                c = row.createCell(1);
                c.setCellValue(idTag);
                c = row.createCell(2);
                c.setCellValue(content);
                c = row.createCell(3);
                c.setCellValue(daySigned);
                c = row.createCell(4);
                c.setCellValue(hourSigned);
            }
            cursor.close();
            sheet1.setColumnWidth(0, 2500);
            sheet1.setColumnWidth(1, 7500);
            sheet1.setColumnWidth(2, 10000);
            sheet1.setColumnWidth(3, 5000);
            sheet1.setColumnWidth(4, 5000);
            // Written next to the other exports under the ACM_-prefixed name built by the caller.
            File file = new File(context.getExternalFilesDir(null), fileName);
            FileOutputStream os = null;

            try {
                os = new FileOutputStream(file);
                wb.write(os);
                Log.w("FileUtils", "Writing file" + file);
            } catch (IOException e) {
                Log.w("FileUtils", "Error writing " + file, e);
                return null;
            } catch (Exception e) {
                Log.w("FileUtils", "Failed to save file", e);
                return null;
            } finally {
                try {
                    if (null != os)
                        os.close();
                } catch (Exception ex) {
                }
            }
            path = file.toString();
        }
        return path;
    }

    /* Checks if external storage is mounted read-only */
    public static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        // True only for a read-only mount; every other state returns false here.
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }

    /* Checks if external storage is mounted for read and write */
    public static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        // Only a fully mounted, writable state counts. Removed, shared, unmounted and read-only
        // states all return false.
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Does nothing, so tag intents delivered by foreground dispatch, and the launching intent
     * passed in from onCreate, are received without effect.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    }

    @Override
    public void onResume(){
        super.onResume();
        // The pending intent relaunches this same class with SINGLE_TOP, so a scanned tag reaches
        // the running instance through onNewIntent instead of starting a new one.
        PendingIntent mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Null filters and tech lists ask for every discovered tag to be sent to this activity
        // while it is in the foreground.
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, null, null);
    }
}
