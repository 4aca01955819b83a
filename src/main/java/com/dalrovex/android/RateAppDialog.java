/*
 * Titleless dialog built from the rate_app_dialog layout. It exposes its title, text and three
 * buttons as public fields so callers can attach listeners, and because the constructor looks them
 * up, setTitle and setText work right after construction.
 */
package com.dalrovex.android;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalrovex.internetradio.R;

public class RateAppDialog extends Dialog {

  public TextView rateTitle;
  public TextView rateText;
  public Button rateBtn;
  public Button remindBtn;
  public Button noBtn;

  public RateAppDialog(Context context) {
    super(context);

    // Window features must be requested before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.rate_app_dialog);

    rateTitle = (TextView) findViewById(R.id.rateTitle);
    rateText = (TextView) findViewById(R.id.rateText);

    rateBtn = (Button) findViewById(R.id.rateBtn);
    remindBtn = (Button) findViewById(R.id.remindBtn);
    noBtn = (Button) findViewById(R.id.noBtn);
  }

  public void setTitle(String title) {
    rateTitle.setText(title);
  }

  public void setText(String text) {
    rateText.setText(text);
  }
}
