package kr.go.galrovel.patternlock.activity;

import android.os.Bundle;

import java.util.List;

import kr.go.galrovel.R;
import kr.go.galrovel.patternlock.PatternView;
import kr.go.galrovel.patternlock.util.PatternLockUtils;

/**
 * Asks for the stored unlock pattern. A matching drawing gives RESULT_OK and "success"; a wrong
 * one is refused with "fail" and the user may draw again.
 */
public class ConfirmPatternLayoutActivity extends BasePatternLayoutActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageText.setText(R.string.patternlock_draw_confirm);
		patternView.setOnPatternListener(new PatternView.OnPatternListener() {
			@Override
			public void onPatternStart() {
			}

			@Override
			public void onPatternDetected(List<PatternView.Cell> pattern) {
				onPatternDrawn(pattern);
			}
		});
	}

	void onPatternDrawn(List<PatternView.Cell> pattern) {
		if (PatternLockUtils.isPatternMatching(pattern, this)) {
			sendResult("success");
			setResult(RESULT_OK);
			finish();
		} else {
			patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
			messageText.setText(R.string.patternlock_wrong);
			sendResult("fail");
		}
	}
}
