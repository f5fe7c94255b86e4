package unnamed;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Rolling log file writer: copies this process's log (logcat) into fileName in the directory and
 * starts a new file when the current one reaches maxCount bytes; the previous one is kept as
 * fileName_1.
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
        String extension = builder.compress ? ".log.gz" : ".log";
        current = new File(builder.directory, builder.fileName + extension);
        previous = new File(builder.directory, builder.fileName + "_1" + extension);
        maxCount = builder.maxCount;
        compress = builder.compress;
        open();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLog();
            }
        }, TAG);
        reader.setDaemon(true);
        reader.start();
    }

    private void readLog() {
        // From API 24 logcat can be limited to this process; before, an app sees only its own log.
        String[] command = Build.VERSION.SDK_INT >= 24
                ? new String[]{"logcat", "-v", "time", "--pid=" + android.os.Process.myPid()}
                : new String[]{"logcat", "-v", "time"};
        try {
            Process logcat = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(logcat.getInputStream(), "UTF-8"));
            String line;
            while((line = in.readLine()) != null) {
                write(line + "\n");
            }
        } catch(IOException ex) {
            Log.e(TAG, "log not written to file: " + ex.getMessage());
        }
    }

    private void open() throws IOException {
        out = new FileOutputStream(current, true);
        if(compress) {
            out = new GZIPOutputStream(out, true);
        }
        written = current.length();
    }

    private synchronized void write(String line) throws IOException {
        byte[] bytes = line.getBytes("UTF-8");
        if(written + bytes.length > maxCount) {
            out.close();
            previous.delete();
            current.renameTo(previous);
            open();
        }
        out.write(bytes);
        written += bytes.length;
    }

    public void setFilesListener(LogFilesListener listener) {
        filesListener = listener;
    }

    /**
     * Writes out what is pending and hands the log files, oldest first, to the listener.
     */
    public void flush() throws IOException {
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

        public Builder setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public Builder setCompress(boolean compress) {
            this.compress = compress;
            return this;
        }

        public LogManager build() throws IOException {
            return new LogManager(this);
        }
    }
}
