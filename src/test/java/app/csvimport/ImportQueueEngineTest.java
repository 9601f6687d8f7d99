package app.csvimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import app.storage.SdkIntHandler;

import io.flutter.view.j_2;
import io.flutter.view.l_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import u0.f_2;

/** ImportQueue's engine roles: message channel, accessible text, log and library. */
@RunWith(RobolectricTestRunner.class)
public class ImportQueueEngineTest {
    @Test
    public void messagesTravelBetweenTheEndsWithTheirReplies() {
        f_2 dart = new f_2(null);
        f_2 app = new f_2(dart);
        ImportQueue appChannel = new ImportQueue(app, "beans", new u0.l_2(), null);
        ImportQueue dartChannel = new ImportQueue(dart, "beans", new u0.l_2(), new G.a_2());
        List<Object> seen = new ArrayList<>();
        dartChannel.setMessageHandler((message, reply) -> reply.a("got " + message));
        appChannel.setMessageHandler((message, reply) -> reply.a(message + "!"));

        appChannel.send("ethiopia", seen::add);
        dartChannel.send("kenya", seen::add);
        assertEquals(List.of("got ethiopia", "kenya!"), seen);

        dartChannel.setMessageHandler(null);
        appChannel.send("brazil", seen::add);
        assertEquals(3, seen.size());
        assertNull(seen.get(2));
    }

    @Test
    public void displayTextCarriesItsSpans() {
        ImportQueue text = new ImportQueue();
        text.first = "Brew 18 g";
        text.second = "en-GB";
        text.third = List.of(new l_2(5, 7, l_2.Type.SPELLOUT), new j_2(0, 4, "de-DE"));
        text.fourth = "https://example.org/brew";
        SpannableString string = text.buildDisplayText();

        TtsSpan[] tts = string.getSpans(0, string.length(), TtsSpan.class);
        assertEquals(1, tts.length);
        assertEquals(TtsSpan.TYPE_VERBATIM, tts[0].getType());
        assertEquals(5, string.getSpanStart(tts[0]));
        assertEquals(7, string.getSpanEnd(tts[0]));
        LocaleSpan[] locales = string.getSpans(0, string.length(), LocaleSpan.class);
        assertEquals(2, locales.length);
        assertEquals(Locale.GERMANY, locales[0].getLocale());
        assertEquals(4, string.getSpanEnd(locales[0]));
        assertEquals(Locale.UK, locales[1].getLocale());
        assertEquals(string.length(), string.getSpanEnd(locales[1]));
        URLSpan[] urls = string.getSpans(0, string.length(), URLSpan.class);
        assertEquals("https://example.org/brew", urls[0].getURL());

        text.first = null;
        assertNull(text.buildDisplayText());
    }

    @Test
    public void logReachesTheEngineOnlyWithAHandlerInAnyLocale() {
        Locale previous = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ImportQueue queue = new ImportQueue();
            queue.log("dose %.1f g", 18.5);
            assertTrue(ShadowLog.getLogsForTag("flutter").isEmpty());
            queue.fourth = new SdkIntHandler();
            queue.log("dose %.1f g", 18.5);
            assertEquals("dose 18.5 g", ShadowLog.getLogsForTag("flutter").get(0).msg);
        } finally {
            Locale.setDefault(previous);
        }
        String library = new ImportQueue().libraryFile(RuntimeEnvironment.getApplication()).getPath();
        assertTrue(library, library.endsWith("/app_lib/" + System.mapLibraryName("flutter")));
    }
}
