/*
 * The start command (README): launches MainActivity under Robolectric as the host does, with the
 * post id of -Dstory as its "story" extra when given, waits until loading ends, prints the screen's
 * texts top to bottom and saves the screen as target/screen.png. Not part of the normal test run.
 */
package bg.sylerix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static MainActivity open(Integer story) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (story != null) intent.putExtra("story", story);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        int header = story == null ? 2 : 1; // the wordmark, and the switch above the list
        for (long end = System.currentTimeMillis() + 30_000; activity.page.getChildCount() == header && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) texts(((ViewGroup) view).getChildAt(index), found);
        return found;
    }

    @Test public void run() throws Exception {
        String story = System.getProperty("story");
        MainActivity activity = open(story == null ? null : Integer.valueOf(story));
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        // The action bar's title, then the screen below it.
        System.out.println(activity.getTitle());
        texts(activity.page, new ArrayList<>()).forEach(System.out::println);
    }
}
