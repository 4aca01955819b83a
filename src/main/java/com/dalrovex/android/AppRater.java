package com.dalrovex.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.dalrovex.internetradio.R;

/**
 * The rate prompt. The caller decides when to ask; once the user rated or said no, it is not shown
 * again.
 */
public class AppRater {
	private static final String APP_RATER_PREFERENCES = "apprater";
	private static final String DONT_SHOW_AGAIN = "dontshowagain";

	/**
	 * Shows the rate dialog and returns it, or returns null without showing anything when the user
	 * has already rated or declined.
	 */
	public static RateAppDialog showRateDialog(final Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences(APP_RATER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
			return null;
		}

		final RateAppDialog dialog = new RateAppDialog(activity);
		dialog.setTitle(activity.getResources().getString(R.string.rate_title));
		dialog.setText(activity.getResources().getString(R.string.rate_text));

		dialog.rateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
				UpgradeAppDialog.openStorePage(activity);
				dialog.dismiss();
			}
		});
		dialog.remindBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.noBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
				dialog.dismiss();
			}
		});
		dialog.show();
		return dialog;
	}
}
