package bg.sylerix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Runs against the site that site/start seeds.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void listShowsLatestPostsAndARowOpensItsStory() throws Exception {
        MainActivity activity = Start.open(null);
        List<String> texts = Start.texts(activity.page, new ArrayList<>());
        assertTrue(texts.toString(), texts.containsAll(List.of("Новият сезон започва", "Новини", "Изложба на млади художници", "Арт BOX")));
        assertFalse(texts.contains("Култура"));
        ViewGroup list = (ViewGroup) activity.page.getChildAt(2);
        for (int index = 0; index < list.getChildCount(); index++) {
            ViewGroup row = (ViewGroup) list.getChildAt(index);
            String title = ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(1)).getText().toString();
            assertEquals(title, title.equals("Изложба на млади художници"), row.getBackground() != null);
            assertEquals(title, !title.equals("Програма за седмицата"), ((ImageView) row.getChildAt(0)).getDrawable() != null);
        }
        list.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BoxData.posts("per_page=1&_fields=id").getJSONObject(0).getInt("id"), next.getIntExtra("story", 0));
    }

    @Test public void storyShowsThePlainPost() throws Exception {
        int id = BoxData.posts("per_page=1&_fields=id").getJSONObject(0).getInt("id");
        List<String> texts = Start.texts(Start.open(id).page, new ArrayList<>());
        assertEquals(List.of("Новини", "Новият сезон започва", "Първият епизод е в понеделник.\nОчаквайте ни."), texts);
    }

    @Test public void missingStoryShowsTheError() throws Exception {
        assertEquals(List.of("BOX TV temporarily unavailable"), Start.texts(Start.open(999999).page, new ArrayList<>()));
    }
}
