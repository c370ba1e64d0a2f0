package m.client.android.library.core.view;

/**
 * 권한 요청 결과를 전달받는 callback
 */
public interface PermissionCallback {
	public void onGranted();

	public void onDenied();
}
