package com.Telvalin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast v1 status page (/7.html) of the server of a live stream;
 * executed with the stream's URL. On the main thread it calls exactly one of
 * onResult / onError, unless it was cancelled.
 */
final class Fetcher extends TrackInfoTask<String, FetchResult>
{
    interface Callback
    {
        void onResult(FetchResult result);

        /**
         * @param html
         *        The page that could not be read (null when none came).
         * @param status
         *        -1: the page could not be fetched; -3: it is not a status page.
         */
        void onError(String html, int status);
    }

    private final Callback callback;
    private String html;
    private int status;

    Fetcher(final Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected FetchResult doInBackground(final String... urls)
    {
        status = -1;
        try
        {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // Shoutcast servers send the page, not the stream, to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                final boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                html = read(ok ? connection.getInputStream() : connection.getErrorStream());
                if (!ok)
                {
                    return null;
                }
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            return null;
        }

        status = -3;
        // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
        final String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7)
        {
            return null;
        }
        try
        {
            return new FetchResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(final FetchResult result)
    {
        if (result != null)
        {
            callback.onResult(result);
        }
        else
        {
            callback.onError(html, status);
        }
    }

    private static String read(final InputStream in) throws IOException
    {
        if (in == null)
        {
            return null;
        }
        try
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;)
            {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }
}
