/*
 * Writes log lines as UTF-8 to a file, optionally through gzip, and keeps a byte count to decide
 * when to roll over. When it rolls, it closes the stream, deletes the old _1 file, renames the
 * current file to _1 and reopens an empty file under the current name. The Builder collects
 * directory, name, limit and compression, and build opens the file right away. write and the
 * stream flush share the instance lock, and flush then reports the files to the LogFilesListener.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Rolling log file writer: appends the lines handed to it (LogUtil's dated lines, through
 * LogUtils.write) to fileName in the directory and starts a new file when the current one would
 * pass maxCount bytes; the previous one is kept as fileName_1.
 */
public class LogManager {

    private static String TAG = "LogManager";

    private File current;
    private File previous;
    private int maxCount;
    private boolean compress;
    private OutputStream out;
    private long written;
    private LogFilesListener filesListener;

    private LogManager(Builder builder) throws IOException {
        // Compressed and plain logs get different extensions, so the two modes never append to
        // each other's file.
        String extension = builder.compress ? ".log.gz" : ".log";
        current = new File(builder.directory, builder.fileName + extension);
        previous = new File(builder.directory, builder.fileName + "_1" + extension);
        maxCount = builder.maxCount;
        compress = builder.compress;
        open();
    }

    private void open() throws IOException {
        // Append mode lets a new LogManager continue the file a previous run left behind.
        out = new FileOutputStream(current, true);
        if(compress) {
            // With syncFlush set to true, flush() also pushes out the data still held in the
            // compressor.
            out = new GZIPOutputStream(out, true);
        }
        // The count starts from the file size on disk. After a rename the current file is gone, so
        // this is 0. Example: a 900-byte file with maxCount 1000 and a 150-byte line gives 900 +
        // 150 > 1000, so the file rolls over before the write.
        written = current.length();
    }

    public synchronized void write(String line) {
        try {
            byte[] bytes = line.getBytes("UTF-8");
            if(written + bytes.length > maxCount) {
                out.close();
                // The old _1 file is removed first so the rename can take its name.
                previous.delete();
                current.renameTo(previous);
                open();
            }
            out.write(bytes);
            written += bytes.length;
        } catch(IOException ex) {
            Log.e(TAG, "log line not written to file: " + ex.getMessage());
        }
    }

    public void setFilesListener(LogFilesListener listener) {
        filesListener = listener;
    }

    /**
     * Writes out what is pending and hands the log files, oldest first, to the listener.
     */
    public void flush() throws IOException {
        // Only the stream flush holds the lock, so the listener runs without blocking writers on
        // other threads.
        synchronized(this) {
            out.flush();
        }
        if(filesListener != null) {
            filesListener.onFiles(previous.exists() ? new File[]{previous, current} : new File[]{current});
        }
    }

    public static class Builder {
        private File directory;
        private String fileName;
        private int maxCount;
        private boolean compress;

        public Builder setDirectory(File directory) {
            this.directory = directory;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /**
         * The limit is in bytes. With 0, every non-empty line triggers a rollover.
         */
        public Builder setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public Builder setCompress(boolean compress) {
            this.compress = compress;
            return this;
        }

        /**
         * Throws IOException if the log file cannot be opened for append.
         */
        public LogManager build() throws IOException {
            return new LogManager(this);
        }
    }
}
