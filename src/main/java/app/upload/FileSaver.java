/*
 * Copies a downloaded InputStream into the shared Downloads folder under the owning
 * DownloadClient's fileName. On Android Q and later it inserts a MediaStore Downloads row with an
 * image MIME type and writes through the content resolver. Earlier versions write directly into
 * the public Downloads directory. Both branches copy in 256-byte chunks, and IOExceptions are
 * printed rather than rethrown, so accept returns normally.
 */
package app.upload;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSaver implements io.reactivex.functions.Consumer {
    public final DownloadClient owner;

    public FileSaver(DownloadClient owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object obj) {
        InputStream inputStream = (InputStream) obj;

        // Example: a 1000-byte stream takes reads of 256, 256, 256 and 232 bytes before read
        // returns -1.
        int DEFAULT_BYTES = 256;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, owner.fileName);
            values.put(MediaStore.Downloads.MIME_TYPE , "image/*");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            ContentResolver resolver = owner.context.getContentResolver();

            // insert returns the new row's Uri, which openOutputStream then opens for writing.
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

            // try-with-resources closes both streams even when the copy throws. The explicit close
            // calls below run only when the copy succeeds.
            try (InputStream input = inputStream;
                 OutputStream output = owner.context.getContentResolver().openOutputStream(uri)) {

                int size;
                byte[] buffer = new byte[DEFAULT_BYTES];
                while ((size = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }
                inputStream.close();
                output.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


        } else {

            // The path is built by concatenation onto the public Downloads directory.
            // FileOutputStream truncates any existing file with that name.
            String destinationPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + owner.fileName;
            File destinationFile = new File(destinationPath);

            try (InputStream input = inputStream;
                 FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
                int size;
                byte[] buffer = new byte[DEFAULT_BYTES];
                while ((size = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, size);
                }
                inputStream.close();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
