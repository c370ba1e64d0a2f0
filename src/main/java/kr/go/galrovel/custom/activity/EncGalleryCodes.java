package kr.go.galrovel.custom.activity;

/**
 * Holds the codes shared by the encrypted-photo gallery and its caller. ExtendWNInterface.exWNPicker
 * starts SafetyReportGalleryActivity with REQUEST_CODE; the gallery finishes a pick with
 * RESULT_SELECTED, which ExtendWNInterface.onActivityResult tests as RESULT_CODE.
 */
public class EncGalleryCodes {

	public static final int REQUEST_CODE = EncGalleryCodes.class.hashCode();
	public static final int RESULT_CODE = EncGalleryCodes.class.hashCode() + 2;
	public static final int RESULT_SELECTED = RESULT_CODE;
}
