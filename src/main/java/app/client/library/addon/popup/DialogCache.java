/*
 * Holds one process-wide list of AlertDialogs and hands it out, creating it again if the field has
 * become null.
 */
package app.client.library.addon.popup;

import android.app.AlertDialog;

import java.util.ArrayList;

public class DialogCache {

    private static ArrayList<AlertDialog> arrayList = new ArrayList<AlertDialog>();

    public static ArrayList<AlertDialog> getDialogs() {
        if (arrayList == null) {
            arrayList = new ArrayList<AlertDialog>();
        }
        return arrayList;
    }
}
