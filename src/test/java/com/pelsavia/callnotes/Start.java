/*
 * Installs Host before any activity exists, so that Library's first load already sees the
 * providers and the Drive server. It then prints every visible text and paints the laid-out window
 * into a PNG. The NATIVE graphics mode is what lets view.draw put real pixels into the bitmap.
 */
package com.pelsavia.callnotes;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;

import host.Host;

/**
 * The start: runs the app in its host, Robolectric, with the stand-ins from stubs/ wired in. It
 * launches Library, prints the texts the screen shows and writes target/library.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void run() throws Exception {
        Host.install();
        System.out.println("Drive stand-in at " + Host.drive.base + ", folder id " + Host.drive.root);
        Library screen = Robolectric.buildActivity(Library.class).setup().visible().get();
        // Drains the work Library posted to the main thread, so the texts and the picture show the
        // loaded state.
        shadowOf(Looper.getMainLooper()).idle();
        View view = screen.getWindow().getDecorView();
        // Empty fields print their hint in brackets, so they still appear in the dump.
        for (TextView text : Base.texts(view, new ArrayList<>()))
            if (text.getVisibility() == View.VISIBLE)
                System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        // The decor view has a width and height here because visible() attached the window and
        // laid it out.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/library.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/library.png");
    }
}
