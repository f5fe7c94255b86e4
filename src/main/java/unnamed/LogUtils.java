/*
 * Static front to a single LogManager, set up with a directory, a per-process file name, a maximum
 * count and a compression flag. init must run first. write is skipped until then, while flush and
 * setFilesCallback use the manager directly. setFilesCallback adapts the manager's
 * LogFilesListener to the public FilesCallback.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class LogUtils {

    /**
     * Shared by all callers in the process and null until init runs.
     */
    private static LogManager logManager;
    private static String processName;

    public static void setFilesCallback(final FilesCallback callback) {
        logManager.setFilesListener(new LogFilesListener() {
            @Override
            public void onFiles(File[] f) {
                callback.onFilesReady(f);
            }
        });
    }

    public static void flush() throws IOException {
        // Throws NullPointerException if init has not run, unlike write.
        logManager.flush();
    }

    /**
     * Appends one line to the log file (LogUtil hands its lines here); nothing is written before
     * init has set up the file.
     */
    public static void write(String line) {
        if (logManager != null) {
            logManager.write(line + "\n");
        }
    }

    public static void init(Context context, File logDir, String fileName, int max, boolean compress) throws IOException {
        // Looks up this process by PID and replaces its ':' and '.' with '_'. For example,
        // "com.app:remote" becomes "com_app_remote", so each process of the app writes its own
        // file.
        processName = getProcessName(context, android.os.Process.myPid());
        processName = processName.replace(":", "_");
        processName = processName.replace(".", "_");
        logManager = new LogManager.Builder()
                .setDirectory(logDir)
                .setFileName(fileName + "_" + processName)
                .setMaxCount(max)
                .setCompress(compress)
                .build();
    }

    public static File getLogDir(Context context) {
       return context.getFilesDir();
    }

    private static String getProcessName(Context context, int pid) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        // Returned when no running process has this PID, which gives a file name that ends in "_".
        return "";
    }

    public interface FilesCallback {
        void onFilesReady(File[] f);
    }

}
