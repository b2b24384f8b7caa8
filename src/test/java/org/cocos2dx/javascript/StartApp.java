/*
 * Lays out the activity's window at 640x360 dp landscape and dumps it in two forms. print() walks
 * the decor view depth-first and writes one line per view with its id, text, size and visibility.
 * start() then draws the same decor view into an ARGB_8888 bitmap and compresses it to PNG.
 */
package org.cocos2dx.javascript;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The start command (README): launches AppActivity, lets it settle, prints what the window shows
 * and writes it to target/start.png. Run alone with `mvn -Pstart test` (native graphics).
 */
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window written to " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Views with an id show its resource entry name after "@"; views without one show nothing.
        String id = view.getId() == View.NO_ID ? "" : " @" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " " + view.getWidth() + "x" + view.getHeight() + (view.isShown() ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            // Each level of nesting indents its children by two more spaces.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
