/*
 * Starts the Launcher activity under Robolectric with the package's launch intent. If launch.open
 * is set, it taps that list entry and builds whichever activity the tap started, passing the same
 * intent, then calls host.run(). The decor view is then measured and laid out at its current size.
 * Next, dump walks the view tree into a text outline, and the same laid-out tree is drawn into a
 * bitmap and written as a PNG. The AppHost is created before any activity, so it is in place when
 * the launcher is built.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not part of the suite):  mvn -q test -Dtest=Launch
 * Starts the launcher under Robolectric, with AppHost doing the host's part, and prints its screen as
 * text and saves a screenshot (-Dlaunch.png=FILE). -Dlaunch.open=N then taps entry N of the list and
 * shows that screen instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() drives the activity through create, start, resume and visible, so the view tree
        // exists before findViewById is called.
        Activity activity = Robolectric.buildActivity(Launcher.class, intent).setup().get();
        String open = System.getProperty("launch.open");
        if (open != null) {
            ListView list = (ListView) activity.findViewById(R.id.list);
            int position = Integer.parseInt(open);
            // The view passed is the list's N-th child as laid out on screen, so N counts from the
            // first visible row. The position and id arguments are both N.
            list.performItemClick(list.getChildAt(position), position, position);
            Intent next = org.robolectric.Shadows.shadowOf(host.app).getNextStartedActivity();
            // The next started activity's class is loaded by name from the recorded intent, and
            // that same intent is handed to the builder so its extras reach the new screen.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            host.run();
        }
        View root = activity.getWindow().getDecorView();
        // An exact measure at the current width and height, followed by layout, gives every view
        // fresh bounds before the outline is printed and the tree is drawn. At xhdpi each dp is
        // two pixels, so the 360dp-wide qualifier means a 720 px wide screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        StringBuilder out = new StringBuilder("=== " + activity.getClass().getSimpleName() + " (" + root.getWidth() + "x" + root.getHeight() + " px) ===\n");
        dump(root, "", out);
        System.out.print(out);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // getAbsoluteFile makes getParentFile non-null even for a bare file name, and it makes the
        // printed path a full one.
        File png = new File(System.getProperty("launch.png", "target/launch.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("=== screenshot: " + png);
    }

    /** One line per visible view: class, id, text; children indented. */
    static void dump(View v, String indent, StringBuilder out) {
        // A hidden or gone view is skipped together with its whole subtree, so the outline shows
        // only what is on screen.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                // an id with no name
            }
        }
        // Empty text is left out so that blank text views show only their class and id.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v.getContentDescription() != null) {
            out.append(" [").append(v.getContentDescription()).append(']');
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Each level of depth adds two spaces of indent, so the outline's indentation
                // follows the nesting of the views.
                dump(((ViewGroup) v).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
