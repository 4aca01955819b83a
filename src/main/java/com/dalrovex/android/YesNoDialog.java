/*
 * A title-less confirmation dialog built from the yes_no_dialog layout. Each button runs its
 * callback, if one was given, with a null argument and then dismisses the dialog, so the callbacks
 * run while the dialog is still showing.
 */
package com.dalrovex.android;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dalrovex.internetradio.R;

public class YesNoDialog extends Dialog {
  public Button yesBtn;
  public Button noBtn;
  
  public YesNoDialog(Context context, final Callback yesCallback, final Callback noCallback) {
    super(context);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(R.layout.yes_no_dialog);

    yesBtn = (Button)this.findViewById(R.id.yesBtn);
    noBtn  = (Button)this.findViewById(R.id.noBtn);

    yesBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(yesCallback != null)
          yesCallback.callback(null);
        YesNoDialog.this.dismiss();
      }
    });
    
    noBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(noCallback != null)
          noCallback.callback(null);
        YesNoDialog.this.dismiss();
      }
    });
    
  }
}
