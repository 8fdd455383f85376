package ru.calbeto.maximaclient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Starts the app the only way it runs here, inside Robolectric: AppTestBase starts the stand-in
 * dispatch server and launches the manifest's launcher activity against it. Prints what is on the
 * screen and writes target/launch/screen.png. Surefire's default includes don't pick it up; AppMain
 * runs it (mvn -q test-compile exec:exec@launch).
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void launch() throws Exception {
        System.out.println("application: " + app.getClass().getName());
        System.out.println("activity:    " + activity.getClass().getName());
        System.out.println("server:      " + address);
        await(() -> text(R.id.short_text).length() > 0);
        System.out.println("screen:      " + currentFragment().getClass().getName());
        View root = activity.getWindow().getDecorView();
        dump(root, "");

        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File(System.getProperty("launch.png", "target/launch/screen.png"));
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot:  " + out.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 && v.getResources() != null ? " #" + name(v) : "";
        String text = v instanceof TextView ? "  \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return String.valueOf(v.getId());
        }
    }
}
