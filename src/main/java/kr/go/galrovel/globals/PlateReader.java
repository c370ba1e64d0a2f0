/*
 * Turns a JSON array of image file paths into license plate strings. Each path is read into bytes
 * and passed to a single recognizer instance, and either the recognized text or the marker
 * "Invalid" is added in input order. appContext must be assigned before recognizePlates runs,
 * because the recognizer is built from it.
 */
package kr.go.galrovel.globals;

import android.content.Context;

import com.evrerex.licenseplate.scan.LicensePlateRecognizer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PlateReader {

    public static Context appContext;

    static {
        new ArrayList<>();
        new ArrayList<>();
    }

    static byte[] readFileBytes(String filePath){
        File file = new File( filePath );
        // The buffer is sized from File.length cast to int. A missing file reports length 0, so
        // the result is an empty array rather than null.
        byte[] fileBytes = new byte[(int) file.length()]; // convert file into array of bytes
        try (BufferedInputStream bf = new BufferedInputStream( new FileInputStream( file ))) {
            bf.read( fileBytes, 0, fileBytes.length );
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileBytes;
    }

    public static ArrayList<String> recognizePlates(JSONArray imageArray){
        ArrayList<String> ret = new ArrayList<String>();
        LicensePlateRecognizer recognizer = new LicensePlateRecognizer( appContext );
        for(int i = 0 ; i < imageArray.length(); i++){
            byte[] img = new byte[0];
            try {
                img = readFileBytes(imageArray.getString( i ));
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // This runs in finally, so an entry is still added when getString fails: the empty
                // array set above goes to the recognizer, and output index i stays paired with
                // input index i.
                String plateNo = recognizer.recognize( img );
                if(plateNo != null){
                    ret.add( plateNo );
                } else {
                    ret.add( "Invalid" );
                }
            }
        }
        recognizer.release();

        return ret;
    }
}
