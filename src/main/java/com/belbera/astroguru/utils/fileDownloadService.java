/*
 * Downloads a paid report PDF on a background worker, saves it in an AstroReports folder on
 * external storage, and records the outcome. onHandleIntent reads the url, first name, transaction
 * id and Firebase keys from the intent extras, names the file from the first name and the current
 * second, and hands the download to FileDownloader. The result is stored in the "Mydata"
 * preferences, written as an order status in Firebase Realtime Database, and passed to
 * PaymentSuccess, which every branch starts as a new task.
 */
package com.belbera.astroguru.utils;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.PaymentSuccess;
import com.belbera.astroguru.R;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.IOException;

public class fileDownloadService extends IntentService {


    /**
     * Passes the given name to IntentService for its worker thread; the no-argument constructor
     * below is the one the system can use.
     */
    public fileDownloadService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        String firstName = intent.getStringExtra("firstName");
        String txnId = intent.getStringExtra("txnId");
        String userKey = intent.getStringExtra("userKey");
        String orderKey = intent.getStringExtra("orderKey");

        // Mode 0 is MODE_PRIVATE; this file holds the filePath, txnId_ entries, LastKnownTxnId,
        // Currency and Value read and written here.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("Mydata", 0);
        SharedPreferences.Editor editor = sp.edit();
        // Spaces become underscores and whole seconds since the epoch are appended, so first name
        // "A B" at 12345 ms gives "A_B_12.pdf"; firstName must not be null.
        String fileName = firstName.replace(' ','_') + "_" + String.valueOf(System.currentTimeMillis()/1000) + ".pdf";
        //Download File
        File direct = new File(Environment.getExternalStorageDirectory().toString(),"AstroReports");
        // mkdir creates only this last folder and its result is ignored; nothing happens when
        // AstroReports already exists.
        direct.mkdir();
        File myCourseFile = new File(direct,fileName);
        try {
            // If creating the empty file fails, the error is reported through ExceptionHandler and
            // the download still goes ahead.
            myCourseFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e,getApplicationContext());
        }
        // Only the exact string "success" takes the success branch; any other response is handled
        // as a failed download.
        String response = FileDownloader.downloadFile(url,myCourseFile,0,6);

        if (response.equals("success")){
            editor.putString("filePath",myCourseFile.getAbsolutePath());
            editor.putString("txnId_"+txnId,fileName);
            editor.commit();
            // Checks the file recorded for the transaction id stored under LastKnownTxnId, not
            // necessarily the one just saved; with no such key it looks up "txnId_test", and an
            // empty stored name points at the folder itself.
            File secondPdfFile =  new File(Environment.getExternalStorageDirectory()+"/AstroReports/" + sp.getString("txnId_"+sp.getString("LastKnownTxnId","test"),""));
            // A missing file reports length 0, so it and any file of 10 bytes or fewer count as
            // not present.
            if (secondPdfFile.length()>10) {
                try {
                    // The status write is wrapped so a Firebase error cannot stop the success
                    // screen from opening.
                    FirebaseDatabase.getInstance().getReference("users/" + userKey + "/orders/" + orderKey+"/status").setValue("PaymentSuccesfulAndFilePresent");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent1 = new Intent(getApplicationContext(), PaymentSuccess.class);
                // With no stored values this reads "₹ 51"; Value is read as an int.
                intent1.putExtra("amount", sp.getString("Currency", "₹") +" "+ String.valueOf( sp.getInt("Value",51)));
                intent1.putExtra("source","Kundli");
                intent1.putExtra("fileStatus","Present");
                // A service has no activity task of its own, so the new-task flag is needed to
                // start an activity from here.
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
            }else{

                try {
                    FirebaseDatabase.getInstance().getReference("users/" + userKey + "/orders/" + orderKey+"/status").setValue("PaymentSuccesfulAndFileNotPresent");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent1 = new Intent(getApplicationContext(), PaymentSuccess.class);
                intent1.putExtra("amount", sp.getString("Currency", "₹") +" "+ String.valueOf( sp.getInt("Value",51)));
                intent1.putExtra("source","Kundli");
                intent1.putExtra("fileStatus","NotPresent");
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
                Toast.makeText(getApplicationContext(),getApplicationContext().getResources().getString(R.string.succeline2v2),Toast.LENGTH_LONG).show();
            }
        }else{
            // A failed download stores "404 Not Found" in place of a file name, so this
            // transaction's txnId_ entry no longer names a PDF.
            editor.putString("txnId_"+txnId,"404 Not Found");
            editor.commit();
            try {
                FirebaseDatabase.getInstance().getReference("users/" + userKey + "/orders/" + orderKey+"/status").setValue("PaymentSuccesfulAndFileNotPresent");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent1 = new Intent(getApplicationContext(), PaymentSuccess.class);
            intent1.putExtra("amount", sp.getString("Currency", "₹") +" "+ String.valueOf( sp.getInt("Value",51)));
            intent1.putExtra("source","Kundli");
            intent1.putExtra("fileStatus","NotPresent");
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent1);
            Toast.makeText(getApplicationContext(),getApplicationContext().getResources().getString(R.string.succeline2v2),Toast.LENGTH_LONG).show();

        }

    }

    /**
     * The system creates services through a no-argument constructor; this one names the worker
     * thread after the class.
     */
    public fileDownloadService(){
        super(fileDownloadService.class.getName());
    }
}
