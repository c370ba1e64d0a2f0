/*
 * Binds the native recognition library through JNI and keeps one native handle, where 0 means not
 * open. open obtains the handle and applies fixed options. Each recognize call sets a search
 * region inset from the image edges, loads the image from a file, runs recognition and decodes up
 * to 256 result bytes. It then reads the plate position into the caller's Rect and frees the
 * loaded image. recognize and release both do nothing useful when the handle is 0.
 */
package com.evrerex.licenseplate.scan;

import android.graphics.Rect;
import android.util.Log;

import java.io.UnsupportedEncodingException;

class Scan {
    // Loads the native recognition library
    static {
        System.loadLibrary("reclicenseplate");
    }

    private long nativeHandle = 0; // native recognizer handle

    private native long PACERECLPOpen(String targetDir);

    private native int PACERECLPSetYminimumSize(long aObj, int nYminimumSize);

    private native int PACERECLPSetCredibility(long aObj, int nCredibility);

    private native int PACERECLPSetRecogMultiOption(long aObj, int nRecogMultiOption);

    private native int PACERECLPSetRecogRegion(long aObj, int nLeft, int nTop, int nRight, int nBot);

    private native int PACERECLPSetImageByFile(long aObj, String lpszFullPath);

    private native int PACERECLPFreeImage(long aObj);

    private native int PACERECLPRecog(long aObj, byte[] lpRecogResult, int nBufSize);

    private native int PACERECLPGetPosition(long aObj, int[] pos, int nBufSize);

    private native int PACERECLPClose(long aObj);


    public String recognize(int width, int height, Rect roi, String fileName) {

        if (nativeHandle == 0)
            return null;

        // 2. 검색 영역 지정.
        int margin = 10;
        // With margin 10, a 640×480 image gives the region (10,10) to (630,470).
        int left = margin, top = margin, right = width - margin, bottom = height - margin;  // 입력 이미지에서 (left, top), (right, bottom)을 좌측상단과 우측하단으로 하는 사각형 영역을 지정 (0 < left < width, 0 < top < height)
        int nRet = PACERECLPSetRecogRegion(nativeHandle, left, top, right, bottom); // 지정된 사각형 영역을 검색 영역으로 지정


        // A native call returning zero or less counts as failure; the image is freed on this and
        // the next early exit too.
        if (nRet <= 0) {
            PACERECLPFreeImage(nativeHandle);
            return null;
        }

        // 4. 이미지 얻음.
        nRet = PACERECLPSetImageByFile(nativeHandle, fileName);
        Log.e("TEST", "" + nRet);
        if (nRet <= 0) {
            PACERECLPFreeImage(nativeHandle);
            return null;
        }

        // 5. Recognition.
        byte byRecogResult[] = new byte[256];
        // Only the first four entries are read, as left, top, right and bottom.
        int pPos[] = new int[5];

        String resultString = null;

        // 6. Recog
        nRet = PACERECLPRecog(nativeHandle, byRecogResult, 256); // 결과를 byRecogResult에 저장 - 최대 256bytes
        if (nRet > 0) {
            try {
                // Decodes the whole 256-byte buffer rather than a length taken from nRet.
                resultString = new String(byRecogResult, 0, 256, "");
                resultString = resultString.replace("", "");

            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            nRet = PACERECLPGetPosition(nativeHandle, pPos, 5);

            // Cleared first so a failed position query leaves roi empty instead of holding the
            // caller's previous values.
            roi.setEmpty();
            if (nRet > 0) {
                roi.left = pPos[0];
                roi.top = pPos[1];
                roi.right = pPos[2];
                roi.bottom = pPos[3];
            }


        }

        // 7. 이미지 해제
        PACERECLPFreeImage(nativeHandle);

        return resultString;
    }

    /**
     * Returns false only when open never produced a handle; otherwise closes the handle and
     * returns true.
     */
    public boolean release() {
        if (nativeHandle == 0)
            return false;

        PACERECLPClose(nativeHandle);
        return true;
    }

    /**
     * The options are applied even when the handle is 0; success is judged only by whether the
     * handle is non-zero.
     */
    public boolean open(String targetDir) {
        nativeHandle = PACERECLPOpen(targetDir);

        PACERECLPSetRecogMultiOption(nativeHandle, 0x01);
        PACERECLPSetYminimumSize(nativeHandle, 0x05);
        PACERECLPSetCredibility(nativeHandle, 0x05);
        return nativeHandle != 0;
    }
}
