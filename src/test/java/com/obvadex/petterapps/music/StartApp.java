/*
 * Runs the start command as one Robolectric test. It launches the app through Host with the
 * network left as it is, waits for the list, prints the title, the control texts and each laid-out
 * row, then tries to render the whole window to a PNG.
 */
package com.obvadex.petterapps.music;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): Robolectric is the host. It resolves the launcher activity
 * through the launcher intent, starts it, prints what the screen shows and writes
 * target/screen.png when native graphics work here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        final Host host = new Host();
        final Activity activity = host.launch().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The playlist manager builds the list on its own thread.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Laying out the list at 1080 by 1920 creates the row views; only rows that fit are
        // attached, so the loop below prints just those.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        // The cast needs an AppCompatActivity with a support action bar set; otherwise this line
        // throws.
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("Controls: " + text(activity, R.id.track_title) + " | "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, R.id.item_name) + " - " + text(row, R.id.item_description));
        }
        try {
            final View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target folder must exist; a
            // FileNotFoundException is an IOException, which the catch below does not take, so it
            // would end the test.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("No screenshot: " + e);
        }
    }

    private static String text(final Activity activity, final int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(final View parent, final int id) {
        final TextView view = (TextView) parent.findViewById(id);
        // A view that is not in the window gives an empty string instead of failing.
        return view != null ? String.valueOf(view.getText()) : "";
    }
}
