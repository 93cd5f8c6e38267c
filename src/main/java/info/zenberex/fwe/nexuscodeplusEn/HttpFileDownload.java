/*
 * Runs in the background with the server base URL as its first argument. It fetches a JSON array
 * of file paths from game/manageapi/filelist and downloads each one into the app's private files,
 * skipping names already present. setCallback() supplies the headers that every request sends, so
 * it has to be called before execute(). The first I/O or JSON failure ends the whole run with
 * false, and onPostExecute hands the Boolean result to the callback on the UI thread.
 */
package info.zenberex.fwe.nexuscodeplusEn;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

// サーバーのファイルリストにあるサウンドのうち、まだ無いものをアプリのファイルにダウンロードする
public class HttpFileDownload extends AsyncTask<String, Void, Boolean> {
    private final Context context;
    private Callback callback;
    private HashMap<String, String> headers;

    /**
     * Callers subclass this and override onFinished; the base body does nothing.
     */
    public static class Callback {
        public void onFinished(Boolean result) {
        }
    }

    public HttpFileDownload(Context context) {
        this.context = context;
    }

    public void setCallback(Callback callback, HashMap<String, String> headers) {
        this.callback = callback;
        this.headers = headers;
    }

    @Override
    protected Boolean doInBackground(String... baseUrl) {
        try {
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            download(baseUrl[0] + "game/manageapi/filelist", list);
            // The whole list response is held in memory and decoded as UTF-8 before parsing.
            String[] paths = new Gson().fromJson(list.toString("UTF-8"), String[].class);
            for (String path : paths) {
                // Only the part after the last '/' names the local file, so "sound/bgm_title.wav"
                // is saved as "bgm_title.wav". A path with no '/' is used whole, and two paths
                // ending in the same name share one file, so the second one is skipped.
                String name = path.substring(path.lastIndexOf('/') + 1);
                // An existing file counts as complete. This holds because a failed download
                // deletes its file below.
                if (context.getFileStreamPath(name).exists()) {
                    continue;
                }
                try (OutputStream file = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    download(baseUrl[0] + path, file);
                } catch (IOException e) {
                    // Deletes the partial file so that the next run fetches it again instead of
                    // skipping it. The rethrow then ends the run with false, while files finished
                    // earlier in this run stay in place.
                    context.deleteFile(name);
                    throw e;
                }
            }
            return true;
        } catch (IOException | JsonParseException e) {
            AppUtil.logError("HttpFileDownload: " + e);
            return false;
        }
    }

    private void download(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
            // getResponseCode is what sends the request. Any status other than 200 becomes an
            // IOException that names the URL and the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " : " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream and can fill less than the whole buffer, so
            // only n bytes are written each time.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With no callback set, the result is dropped.
        if (callback != null) {
            callback.onFinished(result);
        }
    }
}
