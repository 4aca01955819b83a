/*
 * Builds a titleless dialog from the close_dialog layout, with optional message text and one
 * button. Pressing the button first calls the given callback with null, then dismisses the dialog.
 * All three constructors route through init and differ only in where the text comes from.
 */
package com.dalrovex.android;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalrovex.internetradio.R;

public class CloseDialog extends Dialog {

	public Button closeBtn;

	private void init(String text, final Callback callback) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.close_dialog);
		closeBtn = (Button) findViewById(R.id.yesBtn);
		// With null text, the layout's own text in upgradeText stays as it is.
		if (text != null) {
			((TextView)findViewById(R.id.upgradeText)).setText(text);
		}

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (callback != null) {
					// The callback gets null because there is no result to hand back, only the
					// signal that the button was pressed.
					callback.callback(null);
				}
				CloseDialog.this.dismiss();
			}
		});
	}

	public CloseDialog(Context context, Callback callback) {
		super(context);
        init(null, callback);
    }

	public CloseDialog(Context context, int id, Callback callback) {
		super(context);
        // id is a string resource id, resolved to text once at construction.
        init(context.getResources().getString(id), callback);
    }

	public CloseDialog(Context context, String text, Callback callback) {
		super(context);
		init(text, callback);
	}

	/**
	 * Works only after init has set the content view, since it looks up the title inside that
	 * layout. It returns this so it can be chained onto a constructor.
	 */
	public CloseDialog hideTitle() {
		findViewById(R.id.upgradeTitle).setVisibility(View.GONE);
		return this;
	}
}
