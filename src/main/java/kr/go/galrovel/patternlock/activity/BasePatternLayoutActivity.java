package kr.go.galrovel.patternlock.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import client.android.library.core.managers.ActivityStack;
import kr.go.galrovel.R;
import kr.go.galrovel.patternlock.PatternView;
import kr.go.galrovel.patternlock.util.ThemeUtils;
import m.client.android.library.core.view.MainActivity;

/**
 * Screen holding the pattern grid, a message line and a cancel button. The outcome goes to the
 * script function named by the "callbackName" extra, on the web view of the top framework
 * screen, as a JSON text {"result": "success" | "fail" | "cancel"}.
 */
abstract class BasePatternLayoutActivity extends Activity {
	protected static final int MIN_PATTERN_SIZE = 4;

	protected TextView messageText;
	protected PatternView patternView;
	protected String callbackName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pattern_lock);
		callbackName = getIntent().getStringExtra("callbackName");
		messageText = (TextView) findViewById(R.id.pattern_message);
		patternView = (PatternView) findViewById(R.id.pattern_view);
		Button cancelBtn = (Button) findViewById(R.id.pattern_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
	}

	@Override
	public void onBackPressed() {
		onCancel();
	}

	protected void onCancel() {
		sendResult("cancel");
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Calls the page's callback with the result. Only dotted names such as "app.onPattern" are
	 * called; with no name nothing is sent.
	 */
	protected void sendResult(String result) {
		if (callbackName == null || !callbackName.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
			return;
		}
		Activity top = ActivityStack.getInstance().getTopActivity();
		if (!(top instanceof MainActivity)) {
			return;
		}
		final MainActivity activity = (MainActivity) top;
		JSONObject obj = new JSONObject();
		try {
			obj.put("result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String script = "javascript:" + callbackName + "(" + JSONObject.quote(obj.toString()) + ")";
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView webView = activity.getWebView();
				if (webView != null) {
					webView.loadUrl(script);
				}
			}
		});
	}
}
