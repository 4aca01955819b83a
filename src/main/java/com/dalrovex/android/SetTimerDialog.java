package com.dalrovex.android;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dalrovex.internetradio.R;

/**
 * Asks for the sleep timer in minutes. The caller sets the button listeners and parses timerValue
 * as an integer, so saveBtn is enabled only while the field holds digits.
 */
public class SetTimerDialog extends Dialog {
	public EditText timerValue;
	public Button saveBtn, cancelBtn;

	public SetTimerDialog(Context context) {
		super(context);
		// The no-title feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.set_timer_dialog);
		timerValue = (EditText) findViewById(R.id.timerValue);
		saveBtn = (Button) findViewById(R.id.timerSaveBtn);
		cancelBtn = (Button) findViewById(R.id.timerCancelBtn);
		saveBtn.setEnabled(false);
		timerValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The layout limits the field to 4 digits, so any digits parse as an int.
				saveBtn.setEnabled(s.toString().matches("\\d+"));
			}
		});
	}
}
