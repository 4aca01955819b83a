/*
 * Builds a titleless dialog from the editor_dialog layout, with its text field pre-filled with the
 * given text. The save and cancel buttons and the field are public, and no listeners are attached
 * here, so the caller must wire both buttons and read value itself.
 */
package com.dalrovex.android;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dalrovex.internetradio.R;

public class EditorDialog extends Dialog {
	public Button saveBtn, cancelBtn;
	public EditText value;

	public EditorDialog(Context context, String text) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.editor_dialog);
		saveBtn = (Button) findViewById(R.id.saveValueBtn);
		cancelBtn = (Button) findViewById(R.id.cancelValueBtn);
		value = (EditText) findViewById(R.id.textValue);
		value.setText(text);
	}
}
