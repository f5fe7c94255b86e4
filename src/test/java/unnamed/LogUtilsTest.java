package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The log file (issue 10 job 8): LogUtil's lines go to it, it rolls at its size and keeps one older file. */
@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replaceAll("\\S+ \\S+ D/", "");
    }

    @Test
    public void rollsAtItsSizeAndHandsTheFilesOldestFirst() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // each line is 35 bytes ("dd.MM.yyyy HH:mm:ss D/Roll: line n\n"), so two fit into 100
        LogUtils.init(app, LogUtils.getLogDir(app), "roll", 100, false);
        for (int i = 0; i < 5; i++) {
            LogUtil.logDebug("Roll", "line " + i);
        }
        final File[][] handed = new File[1][];
        LogUtils.setFilesCallback(new LogUtils.FilesCallback() {
            @Override
            public void onFilesReady(File[] f) {
                handed[0] = f;
            }
        });
        LogUtils.flush();

        assertEquals(2, handed[0].length);
        assertEquals("Roll: line 2\nRoll: line 3\n", read(handed[0][0]));
        assertEquals("Roll: line 4\n", read(handed[0][1]));
    }
}
