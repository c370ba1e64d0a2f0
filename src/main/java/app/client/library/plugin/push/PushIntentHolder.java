/*
 * Holds a received push Intent together with a label; the constructor's receivedTime argument is
 * not stored.
 */
package app.client.library.plugin.push;

import android.content.Intent;

public class PushIntentHolder {

	private Intent intent;
	private String label;
	
	public PushIntentHolder(Intent intent, long receivedTime, String label) {
		this.intent = intent;		
		this.label = label;
	}

	public Intent getIntent() {
		return this.intent;
	}
	
	public String getLabel() {
		return this.label;
	}		
}
