package kr.go.galrovel.patternlock.activity;

import android.os.Bundle;

import java.util.List;

import kr.go.galrovel.R;
import kr.go.galrovel.patternlock.PatternView;
import kr.go.galrovel.patternlock.util.PatternLockUtils;

/**
 * Sets the unlock pattern: the user draws it twice, and when both match it is stored (as a hash)
 * and the page gets "success". Fewer than four dots or two different drawings start over.
 */
public class SetPatternLayoutActivity extends BasePatternLayoutActivity {
	private List<PatternView.Cell> firstPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageText.setText(R.string.patternlock_draw_new);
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
		if (firstPattern == null) {
			if (pattern.size() < MIN_PATTERN_SIZE) {
				patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
				messageText.setText(R.string.patternlock_too_short);
				return;
			}
			firstPattern = pattern;
			patternView.clearPattern();
			messageText.setText(R.string.patternlock_draw_again);
		} else if (firstPattern.equals(pattern)) {
			PatternLockUtils.savePattern(pattern, this);
			sendResult("success");
			setResult(RESULT_OK);
			finish();
		} else {
			firstPattern = null;
			patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
			messageText.setText(R.string.patternlock_mismatch);
		}
	}
}
