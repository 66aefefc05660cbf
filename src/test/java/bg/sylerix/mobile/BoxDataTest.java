package bg.sylerix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxDataTest {
    @Test public void safeMediaAcceptsOnlyPlainHttpsOnTheSite() {
        assertEquals("https://NEWS-portal.example/a.png", BoxData.safeMedia("https://NEWS-portal.example/a.png"));
        for (String refused : new String[] {"http://news-portal.example/a.png", "https://news-portal.example:443/a.png",
                "https://user@news-portal.example/a.png", "https://news-portal.example.evil/a.png", "not a url"})
            assertEquals(refused, "", BoxData.safeMedia(refused));
    }

    @Test public void streamRefusesAnotherHostAndTextCapsTheBytes() throws Exception {
        assertEquals("unexpected host", assertThrows(IOException.class, () -> BoxData.stream("https://example.org/")).getMessage());
        assertEquals("абв", BoxData.text(new ByteArrayInputStream("абв".getBytes("UTF-8")), 6));
        assertEquals("response too large",
                assertThrows(IOException.class, () -> BoxData.text(new ByteArrayInputStream(new byte[7]), 6)).getMessage());
    }

    @Test public void coverPrefersMediumLargeAndFallsBackToSourceUrl() throws Exception {
        String image = "{'_embedded':{'wp:featuredmedia':[{'source_url':'https://news-portal.example/full.png','media_details':{'sizes':%s}}]}}";
        assertEquals("https://news-portal.example/768.png", BoxData.cover(new JSONObject(
                String.format(image, "{'medium_large':{'source_url':'https://news-portal.example/768.png'}}"))));
        assertEquals("https://news-portal.example/full.png", BoxData.cover(new JSONObject(String.format(image, "{}"))));
        assertEquals("", BoxData.cover(new JSONObject(String.format(image, "{'medium_large':{'source_url':'https://other.example/768.png'}}"))));
        assertEquals("", BoxData.cover(new JSONObject("{}")));
    }

    @Test public void labelTakesTheFirstCategoryElseBoxTv() throws Exception {
        assertEquals("Спорт", BoxData.label(new JSONObject(
                "{'_embedded':{'wp:term':[[{'taxonomy':'post_tag','name':'BOX 5'}],[{'taxonomy':'category','name':'Спорт'},{'taxonomy':'category','name':'Култура'}]]}}")));
        assertEquals("BOX TV", BoxData.label(new JSONObject("{'_embedded':{'wp:term':[[{'taxonomy':'post_tag','name':'BOX 5'}]]}}")));
    }

    @Test public void plainDropsScriptsStylesFramesAndImages() {
        assertEquals("Новини & още", BoxData.plain(" <p>Новини<SCRIPT type=x>alert(1)</script><style>p{}</style>"
                + "<iframe src=y>\n</iframe><img src=z> &amp; <b>още</b></p> "));
    }
}
