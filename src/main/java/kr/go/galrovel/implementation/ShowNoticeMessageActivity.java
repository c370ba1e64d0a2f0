/*
 * Shows a notice in a dimmed window sized to 90% of the screen width and 75% of its height.
 * onCreate parses the "message" extra into fields before setContentView and setupViews, which read
 * them to fill the title, contents and up to two link buttons. Each link button opens its URL,
 * when one is given, and then closes the notice; the confirm button only closes it. Back presses
 * are ignored, so only the buttons close it.
 */
package kr.go.galrovel.implementation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import kr.go.galrovel.R;

public class ShowNoticeMessageActivity extends Activity {
	
	private String contentsText, button1Text, button2Text;
	private String link1Url, link2Url, titleText;
	
	private void setupViews() {
		TextView title = ((TextView)findViewById(R.id.title));
		title.setText(titleText);
		TextView contents = ((TextView)findViewById(R.id.contents));
		contents.setText(contentsText);
		
		Button btn1 = (Button)findViewById(R.id.btn1);
		Button btn2 = (Button)findViewById(R.id.btn2);
		Button confirmBtn = (Button)findViewById(R.id.confirm);
		
		// "NO" or no text hides a button.
		if (button1Text == null || button1Text.equals("NO")) {
			btn1.setVisibility(View.GONE);
		} else {
			btn1.setText(button1Text);
			btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no link, the button only closes the notice.
					if (link1Url != null) {
						Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link1Url));
						startActivity(urlIntent);
					}
					finish();
				}
			});
		}
		
		if (button2Text == null || button2Text.equals("NO")) {
			btn2.setVisibility(View.GONE);
		} else {
			btn2.setText(button2Text);
			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (link2Url != null) {
						Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link2Url));
						startActivity(urlIntent);
					}
					finish();
				}
			});
		}
		
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Splits on "|" and then on "::", keeping only the text after the first "::".
	 * "TITLE::Notice|BTEXT1::NO" sets the title and hides button 1, and "CONTENTS::a::b" keeps
	 * "a". "TITLE::" has no second part after the split and is skipped. Unknown keys are ignored,
	 * a repeated key keeps its last value, and a "|" inside a value splits it.
	 */
	private void parseMessage(String message) {
		// message 형식
		// TITLE::제목|CONTENTS::내용|BTEXT1::버튼문구1|LINK_URL::URL|BTEXT2::버튼문구2|LINK_URL2::URL
		if (message == null) return;
		String[] items = message.split("\\|");
		for (int i = 0; i < items.length; i++) {
			String item = items[i];
			String[] unit = item.split("::");
			if (unit.length < 2) {
				continue;
			}
			switch (unit[0]) {
			case "TITLE":
				titleText = unit[1];
				break;
			case "CONTENTS":
				contentsText = unit[1];
				break;
			case "BTEXT1":
				button1Text = unit[1];
				break;
			case "BTEXT2":
				button2Text = unit[1];
				break;
			case "LINK_URL":
				link1Url = unit[1];
				break;
			case "LINK_URL2":
				link2Url = unit[1];
				break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fresh layout params replace the window attributes, with dim-behind set at 0.1 for a
		// light dim.
		WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
		layout.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layout.dimAmount = 0.1f;
		getWindow().setAttributes(layout);

		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        
        // For a 1080×1920 display the window becomes 972×1440.
        getWindow().setLayout((int) (width * 0.9), (int) (height * 0.75));
        
        Intent intent = getIntent();
        intent.getStringExtra("subject");
        
        parseMessage(intent.getStringExtra("message"));

		setContentView(R.layout.show_notice_message);

		setupViews();
	}
	
	@Override
	public void onBackPressed() {
		return;
	}
}
