/*
 * A static screen that inflates agreement_privacy without a title bar; the finish view only closes
 * the activity, and all the text comes from the layout.
 */
package com.EvtaTix.heat.agreement;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.EvtaTix.heat.R;

/**
 * The privacy policy: a title and its text in a scroll view.
 */
public class PrivacyPolicy extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.agreement_privacy);
		findViewById(R.id.finish).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
