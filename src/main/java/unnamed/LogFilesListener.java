package unnamed;

import java.io.File;

/**
 * Receives the log files of a LogManager when it is flushed.
 */
public interface LogFilesListener {
    /**
     * Gets one or two files, oldest first; see LogManager.flush.
     */
    void onFiles(File[] f);
}
