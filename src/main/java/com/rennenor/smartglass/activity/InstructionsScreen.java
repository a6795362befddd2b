/*
 * Shows the instructions layout and does nothing more.
 */
package com.rennenor.smartglass.activity;

import android.app.Activity;
import android.os.Bundle;

import com.rennenor.smartglass.R;

public class InstructionsScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instructions);
	}
}
