package kr.go.galrovel.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * Small helpers for the share functions of the bridge: whether an app is installed, its store
 * page, and the key hash of this app's signature.
 */
public class ShareHelper {

	/**
	 * True when the package is installed on the device.
	 */
	public static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the store page of the package.
	 */
	public static void openMarket(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		context.startActivity(intent);
	}

	/**
	 * The Base64 SHA-1 hash of the first signature of this app, or "" when it cannot be read.
	 */
	@SuppressWarnings("deprecation")
	public static String getKeyHash(Context context) {
		try {
			Signature[] signatures;
			if (Build.VERSION.SDK_INT >= 28) {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
				signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
			} else {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				signatures = info.signatures;
			}
			if (signatures == null || signatures.length == 0) {
				return "";
			}
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(signatures[0].toByteArray());
			return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
