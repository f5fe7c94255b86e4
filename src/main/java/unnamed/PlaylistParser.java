/*
 * Background task that expands playlist URLs into stream entries. Each constructor URL ending in
 * .m3u, .pls or .asx is fetched over HTTP and read by the matching parser; other non-null URLs
 * pass through as they are. Results gather in an insertion-ordered set, so repeats are dropped and
 * first order is kept. On the main thread, onPostExecute keeps entries starting with "http" or
 * "/", at most five, and hands them to the listener unless cancel() was called first.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PlaylistParser extends AsyncTask<String, Void, Set<String>> {
    private static String TAG = "PlaylistParser";
    private String[] urls = null;
    private ParseListener listener;
    /**
     * Set by cancel() and checked only in onPostExecute, so a cancelled task still downloads but
     * delivers nothing.
     */
    private boolean cancelled = false;


    public PlaylistParser(ParseListener pListener, String... pUrls)
    {
        listener = pListener;
        urls = pUrls;
    }


    protected boolean isEntryLine(String line)
    {
        line = line.trim();
        // Skips blank lines, lines starting with '#' such as #EXTINF, and lines starting with '<'.
        return line.length() > 0 && line.charAt(0) != '#' && line.charAt(0) != '<';
    }


    private List<String> parseAsx(BufferedReader pReader)
    {
        int start = 0;
        int end = 0;

        Log.i(TAG, "getAsxUrls()");

        String text = "";
        String original = "";
        List<String> results = new ArrayList<String>();
        try {
            String line;
            while ((line = pReader.readLine()) != null)
            {
                // Lines are joined without separators and lowercased for the search; the URLs
                // are cut from the original text, so their case is kept.
                original += line;
            }
            text = original.toLowerCase(Locale.US);
            while(start > -1)
            {
                // If "[reference]" appears anywhere, the whole text is read in the ini form. Each
                // pass moves start one past the last match, so the loop ends once no further entry
                // is found and start becomes -1.
                if(text.indexOf("[reference]") > -1)
                {
                    // ini-style reference file: refN=<url>
                    start = start + 1;
                    // ref1= is taken when it lies after start; ref2= is searched only when it does
                    // not, so only those two keys are read.
                    end = text.indexOf("ref1=", start);
                    if(end < 0)
                        end = text.indexOf("ref2=", start);
                    start = end;
                    // Searches past the 5-character "refN=" prefix; end += 4 keeps ".asf" in the
                    // substring. An entry without ".asf" is skipped.
                    end = text.indexOf(".asf", start + 5);
                    if(end > -1)
                        end += 4;
                    if(start > -1 && end > -1)
                        results.add(original.substring(start + 5, end));
                }
                else {
                    // xml-style asx: <ref href="<url>">
                    start = start + 1;
                    start = text.indexOf("<ref", start);
                    int quote = text.indexOf('"', start);
                    end = text.indexOf('"', quote + 1);
                    if(start > -1 && quote > -1 && end > -1)
                        results.add(original.substring(quote + 1, end));
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return results;
    }


    private List<String> parsePls(BufferedReader pReader)
    {
        int count = 0;
        // Caps lines read, not URLs found, at 100.
        int maxRead = 100;

        Log.i(TAG, "getPlsUrls()");

        List<String> results = new ArrayList<String>();
        while(count < maxRead) {
            try {
                String line;
                if ((line = pReader.readLine()) != null)
                {
                    String url = parsePlsLine(line);
                    if(url != null && !url.equals(""))
                        results.add(url);
                    count++;
                }
                else
                    break;
            }
            catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        return results;
    }

    private String parsePlsLine(String line)
    {
        Log.i(TAG, "parsePlsLine()");
        if(line == null)
            return null;
        line = line.trim();
        if(line.indexOf("http") >= 0)
            return line.substring(line.indexOf("http"));
        else
            return "";
    }


    private List<String> parseM3u(BufferedReader pReader)
    {
        int count = 0;
        int maxRead = 100;

        Log.i(TAG, "getM3uUrls()");

        List<String> results = new ArrayList<String>();
        try {
            String line;
            // readLine runs before the count test, so a 101st line is consumed but not used.
            while ((line = pReader.readLine()) != null && count < maxRead)
            {
            	if(count < maxRead)
            	{
	                if(isEntryLine(line))
	                    results.add(line);
            	}
                count++;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return results;
    }


    public interface ParseListener {
        void onParsed(Set<String> urls);
    }

    public void cancel()
    {
        Log.i(TAG, "cancel()");
        cancelled = true;
    }

    @Override
    protected Set<String> doInBackground(String... params) {
        Log.i(TAG, "doInBackground()");

        Set<String> results = new LinkedHashSet<String>();
        for(int i = 0; i < urls.length; i++)
        {
            if(urls[i] == null)
                continue;
            // The suffix match is exact and case-sensitive, so "list.m3u?x=1" or "list.M3U" is
            // passed through as a direct URL.
            if(urls[i].endsWith(".m3u") || urls[i].endsWith(".pls") || urls[i].endsWith(".asx"))
            {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(urls[i]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Connecting and reading get 5000 ms each; a timeout throws, is logged below,
                    // and the loop moves on to the next URL.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.connect();
                    int response = connection.getResponseCode();
                    if(response == HttpURLConnection.HTTP_OK) {
                        InputStream is = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        List<String> playlistEntries = new ArrayList<String>();
                        if(urls[i].endsWith(".m3u"))
                            playlistEntries = parseM3u(reader);
                        else if(urls[i].endsWith(".pls"))
                            playlistEntries = parsePls(reader);
                        else if(urls[i].endsWith(".asx"))
                            playlistEntries = parseAsx(reader);
                        // Added to a set, so an entry already seen from an earlier URL keeps its
                        // first position.
                        results.addAll(playlistEntries);
                        reader.close();

                    }
                    else
                        continue;
                }
                catch (Exception e) {
                    // A failure on one URL is logged and the remaining URLs are still processed.
                    e.printStackTrace();
                    Log.w(TAG, "doInBackground() error: " + e.getMessage());
                }
                finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
            else
                results.add(urls[i]);

        }
        return results;
    }

    protected void onPostExecute(Set<String> s)
    {
        Log.i(TAG, "onPostExecute()");
        if(!cancelled )
        {
            Set<String> results = new LinkedHashSet<String>();
            if(s != null)
            {
                int i = 0;
                for(String url : s)
                {
                    // Relative entries such as "song.mp3" are dropped. i counts only kept entries,
                    // so at most five reach the listener.
                    if(url.startsWith("http") || url.startsWith("/"))
                    {
                        results.add(url);
                        i++;
                    }
                    if(i >= 5)
                        break;
                }
            }
            // Called even when nothing matched, with an empty set rather than null.
            listener.onParsed(results);
        }
    }
}
