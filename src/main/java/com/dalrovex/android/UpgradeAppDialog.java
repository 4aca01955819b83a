package com.dalrovex.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dalrovex.internetradio.R;

/**
 * Tells that a newer version is out. Update opens the app's store page and closes; later closes.
 */
public class UpgradeAppDialog extends Dialog {
	public Button updateBtn;
	public Button laterBtn;

	public UpgradeAppDialog(final Activity activity) {
		super(activity);
		// The no-title feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.upgrade_app_dialog);
		updateBtn = (Button) findViewById(R.id.updateBtn);
		laterBtn = (Button) findViewById(R.id.laterBtn);

		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStorePage(activity);
				UpgradeAppDialog.this.dismiss();
			}
		});
		laterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpgradeAppDialog.this.dismiss();
			}
		});
	}

	/**
	 * Opens the app's page in the store app, or the store's web page when no app takes the
	 * market: link.
	 */
	static void openStorePage(Activity activity) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + activity.getPackageName())));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
		}
	}
}
