package kr.go.galrovel;

import android.app.Activity;
import android.os.Bundle;

/**
 * Screen shown while the member's request is being processed.
 */
public class MemberProcessingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_processing);
	}
}
