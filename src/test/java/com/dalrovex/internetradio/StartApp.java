package com.dalrovex.internetradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as the README runs it (`mvn test -Dtest=StartApp`): the launcher activity under
 * Robolectric against the catalogue stand-in on 127.0.0.1, with PlayService bound as Android binds
 * it. It prints the rows the main screen shows and saves the screen to target/main-screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        RadioStationsActivity activity = AndroidHost.startMainScreen().get();
        System.out.println("Server: " + RadioStationsActivity.serviceUrl);
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, activity.getListView());
            if (row.findViewById(R.id.listItem).getVisibility() != View.VISIBLE) {
                continue;
            }
            System.out.println((i + 1) + ". " + text(row, R.id.stationName) + " | " + text(row, R.id.stationGenre)
                    + " | " + text(row, R.id.bitrate_text) + " | " + text(row, R.id.stationDesc));
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
