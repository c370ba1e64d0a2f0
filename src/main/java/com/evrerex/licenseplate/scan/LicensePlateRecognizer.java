/*
 * Recognizes licence plate text from JPEG bytes by wrapping the native Scan engine. Construction
 * creates two folders under the app cache, copies bundled assets into the result folder and then
 * opens the scanner on that folder, recording success in initialized. Each recognize call first
 * writes the bytes to one fixed file name in the JPEG folder. It then decodes the bytes only to
 * learn the image width and height, and passes the file path to the scanner. release deletes both
 * folders and closes the scanner.
 */
package com.evrerex.licenseplate.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LicensePlateRecognizer {

    /**
     * Set by init; copyAsset reads assets through it, so init must assign it before initEngine
     * runs.
     */
    Context context;

    private Scan scanner = null;
    private String resultDir;
    private String jpegDir;
    private boolean initialized = false;

    public LicensePlateRecognizer(Context context) {
        init(context);
    }

    /**
     * Copies every asset before opening so the files exist when the scanner opens the result
     * folder. copyAsset failures only print a trace and their null returns are ignored, so open
     * still runs.
     */
    private void initEngine() {

        copyAsset("");

        copyAsset("");
        copyAsset("");
        copyAsset("");
        copyAsset("");
        copyAsset("");
        copyAsset("");
        copyAsset("");

        copyAsset("");
        copyAsset("");

        copyAsset("");
        copyAsset("");

        // PACERECLPOpen(resultDir) resultDir 경로 전달
        String dir = null;

        dir = resultDir + "";
        if (dir != null) {
            // A false result here makes each later recognize call run initEngine again, copying
            // the assets a second time.
            initialized = scanner.open(dir);
        }

    }

    private void setResultDir(String dir) {
        this.resultDir = dir;
    }

    /**
     * Overwrites the same file on every call. Write errors are printed, not thrown, so recognize
     * goes on to hand the scanner whatever file is at that path.
     */
    private void saveImage(byte[] data) {
        String filename = String.format("PaceLicensePlate.jpg");
        File file = new File(jpegDir, filename);

        try {
            FileOutputStream outStream = new FileOutputStream(file);
            outStream.write(data);
            outStream.flush();
            outStream.close();

            Log.e("TEST", "SAVE!");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams the asset in 8 KB chunks and returns the written path, or null on any IOException.
     */
    private String copyAsset(String targetAssetFileName) {
        String outputDir = null;
        byte buf[] = new byte[8192];

        try {
            InputStream input = context.getAssets().open(targetAssetFileName);
            BufferedInputStream bis = new BufferedInputStream(input);

            FileOutputStream fos = new FileOutputStream(resultDir + "" + targetAssetFileName);

            int nSizeRead = 0;

            // read returns -1 only at end of stream; a zero-length read writes nothing.
            while ((nSizeRead = bis.read(buf)) >= 0) {
                fos.write(buf, 0, nSizeRead);
            }

            fos.flush();
            fos.close();

            outputDir = resultDir + "" + targetAssetFileName;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return outputDir;
    }


    /**
     * Depth-first, so children are gone before the parent is deleted, since File.delete fails on a
     * non-empty directory. Returns false only for a null path or a failed file delete; a
     * directory's own delete result is ignored and a missing path returns true.
     */
    private boolean deleteRecursive(String path) {
        if (path == null)
            return false;

        File fileOrDirectory = new File(path);

        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            for (File child : files)
                deleteRecursive(child.getAbsolutePath());

            fileOrDirectory.delete();
        } else if (fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        }
        return true;
    }


    public void init(Context context) {
        this.context = context;

        scanner = new Scan();

        String cacheDir = context.getCacheDir().getAbsolutePath();

        // No directory, create it
        resultDir = cacheDir + File.separator + "PaceResultImage";
        File pFolder = new File(resultDir);
        if (!pFolder.exists()) {
            pFolder.mkdirs();
        }
        // jpeg
        jpegDir = cacheDir + File.separator + "PaceJpegImage";
        File jpegFolder = new File(jpegDir);
        if (!jpegFolder.exists()) {
            jpegFolder.mkdirs();
        }

        setResultDir(resultDir);
        initEngine();

    }


    /**
     * Yields the recognized text, or null when the scanner returns nothing or empty text, or when
     * any step throws. A 640×480 JPEG, for example, reaches the scanner as width 640 and height
     * 480 plus the saved file's path.
     */
    public String recognize(byte[] jpeg) {

        if (!initialized) {
            initEngine();
        }

        String result = null;
        byte[] data = jpeg;

        try {
            saveImage(data);

            // decodeByteArray returns null for undecodable data; the resulting exception on
            // getWidth is caught below, so recognize returns null.
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            int width = bmp.getWidth();
            int height = bmp.getHeight();

            Rect roi = new Rect();
            String filename = String.format("PaceLicensePlate.jpg");
            File file = new File(jpegDir, filename);

            // The scanner fills roi with the plate position, but roi is not read afterwards.
            result = scanner.recognize(width, height, roi, file.getAbsolutePath());
            Log.i("PaceLicensePlateRecog", "recog: " + result);

            result = (result != null && !result.isEmpty()) ? result : null;

            // Pixel memory is freed right away because only the dimensions were needed.
            bmp.recycle();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Deleting the result folder also removes the copied assets, so the scanner is not expected to
     * be used afterwards.
     */
    public void release() {
        deleteRecursive(resultDir);
        deleteRecursive(jpegDir);
        scanner.release();
    }
}
