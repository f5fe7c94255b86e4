package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class PlaylistParserTest {
    static final String HOST = "http://stream.radio-stub.example";

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void expandsPlsM3uAndAsxInOrderAndPassesOtherUrls() {
        List<String> urls = new ArrayList<>();
        new PlaylistParser(urls::addAll, HOST + "/playlist/jazz.pls", HOST + "/playlist/pop.m3u",
                HOST + "/playlist/rock.asx", HOST + "/audio/tone.mp3", HOST + "/dead.m3u").execute();
        Host.await(() -> !urls.isEmpty());
        assertEquals(Arrays.asList(HOST + "/icy/6", HOST + "/audio/tone.mp3", HOST + "/icy/1", HOST + "/icy/7"), urls);
    }

    /** A reference-style ASX: entries ending in .asf keep their case, others are skipped without losing the rest. */
    @Test
    public void referenceAsxKeepsItsAsfEntries() {
        List<String> urls = new ArrayList<>();
        new PlaylistParser(urls::addAll, HOST + "/playlist/reference.asx").execute();
        Host.await(() -> !urls.isEmpty());
        assertEquals(Arrays.asList(HOST + "/audio/Tone.asf"), urls);
    }
}
