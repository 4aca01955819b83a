/*
 * Shows a dialog without a title, with a close button and up to two support link rows whose text
 * comes from the shared SettingsFromServer instance. A row is visible and clickable only while its
 * link is non-null. Tapping a row opens its link through an ACTION_VIEW intent, and the close
 * button dismisses the dialog.
 */
package com.dalrovex.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovex.internetradio.R;

public class SupportDialog extends Dialog implements android.view.View.OnClickListener {

    private Button closeBtn;

    private LinearLayout layoutYa;
    private View imageButtonYa;
    private TextView textYa;

    private LinearLayout layoutPa;
    private View imageButtonPa;
    private TextView textPa;

    public SupportDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.support_dialog);
        closeBtn = ((Button)findViewById(R.id.closeBtn));
        closeBtn.setOnClickListener(this);

        layoutPa = (LinearLayout) findViewById(R.id.layoutPa);
        // Reads the singleton directly, so SettingsFromServer.initInstance must have run first, or
        // getInstance returns null.
        if (SettingsFromServer.getInstance().paLink != null) {
            layoutPa.setVisibility(View.VISIBLE);
            layoutPa.setOnClickListener(this);
            imageButtonPa = findViewById(R.id.supPaImg);
            textPa = (TextView) findViewById(R.id.supPaText);
            textPa.setText(SettingsFromServer.getInstance().paLink);
        } else {
            layoutPa.setVisibility(View.GONE);
        }

        layoutYa = (LinearLayout) findViewById(R.id.layoutYa);
        if (SettingsFromServer.getInstance().yaLink != null) {
            layoutYa.setVisibility(View.VISIBLE);
            layoutYa.setOnClickListener(this);
            imageButtonYa = findViewById(R.id.supYaImg);
            textYa = (TextView) findViewById(R.id.supYaText);
            textYa.setText(SettingsFromServer.getInstance().yaLink);
        } else {
            layoutYa.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        // Views are matched by identity. A hidden row never gets this listener, so its null link
        // is never parsed.
        if (v == closeBtn) {
            dismiss();
        } else if (v == layoutPa) {
            // The link is read again at click time, so a settings update made while the dialog is
            // open changes where the tap goes but not the text shown.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsFromServer.getInstance().paLink)));
        } else if (v == layoutYa) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsFromServer.getInstance().yaLink)));
        }
    }
}
