package net.calvivik.appswitch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.QueueRunner;

import java.io.File;
import java.io.FileOutputStream;


/**
 * The app's start: `mvn -q test -Dtest=Start`. Under Robolectric it starts the real application and the activity
 * that the manifest's MAIN/LAUNCHER intent names, the way Android's launcher does, with a few apps installed,
 * follows the activities it starts in turn, then writes the screen to target/screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    private static final String[][] APPS = {
            {"com.example.mail", "Mail"}, {"com.example.camera", "Camera"}, {"com.example.maps", "Maps"},
            {"com.example.music", "Music"}, {"com.example.notes", "Notes"}, {"com.example.weather", "Weather"},
    };

    @Test
    public void start() throws Exception {
        LauncherTestSupport.installApps(APPS);
        Activity shown = LauncherTestSupport.start(LauncherTestSupport.launcherIntent()).get();
        // Android runs the services the app queued (its first app load among them), here on this thread, while the panel shows.
        QueueRunner.runAll();
        LauncherTestSupport.idleWithBackgroundThreads();
        View root = shown.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + shown.getClass().getSimpleName() + " written to " + file);
        printTexts(root, "");
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }
}
