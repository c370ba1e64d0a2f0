/*
 * Tests of the two bridge methods backed by native engines, the one-time-password generator and
 * the plate reader; they check only the form of each answer, not its value.
 */
package kr.go.galrovel.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;

import kr.go.galrovel.BridgeTestBase;
import kr.go.galrovel.globals.PlateReader;

public class NativeEnginesTest extends BridgeTestBase {

	@Test
	public void oneTimePasswordComesFromTheEngine() {
		openStartPage();
		// Takes a base32 key and a period of "30"; only the six-digit form is checked.
		assertTrue(page().exMOtpNumberGenerater("JBSWY3DPEHPK3PXP", "30").matches("\\d{6}"));
		// the engine refuses an empty key
		assertEquals("null", page().exMOtpNumberGenerater("", "30"));
	}

	@Test
	public void platesAreReadOnePerImageAndAMissingImageIsInvalid() throws Exception {
		openStartPage();
		PlateReader.appContext = activity.getApplicationContext(); // as Startup does
		File photo = new File(activity.getFilesDir(), "car.jpg");
		// jpeg from the base class writes a 320 by 240 white image, so the first path names a
		// decodable photo and the second names no file.
		Files.write(photo.toPath(), jpeg(320, 240, Color.WHITE, 1));
		File missing = new File(activity.getFilesDir(), "none.jpg");

		// Takes a JSON array of paths and returns a JSON array with one entry per path, in the
		// same order.
		JSONArray plates = new JSONArray(page().exWNSendOcr(new JSONArray().put(photo.getPath()).put(missing.getPath()).toString()));
		// the stand-in engine reads no plate from the photo
		assertEquals("[\"Invalid\",\"Invalid\"]", plates.toString());
		// Neither temporary image is left in the cache after reading.
		assertFalse(new File(activity.getCacheDir(), "PaceJpegImage").exists());
		assertFalse(new File(activity.getCacheDir(), "PaceResultImage").exists());
		// Input that is not a JSON array gives an empty array.
		assertEquals("[]", page().exWNSendOcr("not a list"));
	}
}
