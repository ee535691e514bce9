package clar.turkish.luna;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the status page (http://host:port/7.html) of a live stream's Shoutcast server. */
class UrlInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Told of the info. A failed lookup first reports onError with the stream URL and a code (-1 no
     * 7.html list in the answer, -2 network failure, -3 HTTP error status), then
     * onInfoLoaded(ShoutcastInfo.empty()).
     */
    interface Callback {
        void onInfoLoaded(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final Callback callback;
    private String url;
    private int error;

    UrlInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the page, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() >= 400) {
                error = -3;
                return null;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder html = new StringBuilder();
            for (String line; (line = in.readLine()) != null; ) {
                html.append(line).append('\n');
            }
            ShoutcastInfo info = ShoutcastInfo.parse(html.toString());
            if (info == null) {
                error = -1;
            }
            return info;
        } catch (IOException e) {
            error = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(url, error);
            info = ShoutcastInfo.empty();
        }
        callback.onInfoLoaded(info);
    }
}
