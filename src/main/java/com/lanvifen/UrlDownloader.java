/*
 * Performs one blocking GET: the status and content type are checked before any byte is written,
 * then the body is copied into the file in chunks sized by the listener, which hears the total
 * first and the progress after each chunk. The connection is disconnected however the method ends.
 */
package com.lanvifen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public class UrlDownloader
{
    public interface Listener
    {
        void setTotalBytes(long totalBytes);

        /**
         * Asked once the total is known: the size of each chunk written.
         */
        int getBufferSize();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long bytesSoFar);
    }

    /**
     * Fails on an answer that is not 2xx or whose MIME type is one of unacceptableMimeTypes.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            // Must be set before getResponseCode, which sends the request.
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null)
            {
                // Parameters after ';' are dropped and case is ignored: "Text/HTML; charset=UTF-8"
                // matches "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes)
                {
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }

            // An unknown length, reported as -1, is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            // At least one byte, so a buffer size of 0 or below still makes progress.
            byte[] buffer = new byte[Math.max(listener.getBufferSize(), 1)];
            long bytesSoFar = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                boolean end = false;
                while (!end)
                {
                    // fill one chunk before it is written and reported
                    int filled = 0;
                    // Reads until the buffer is full or the stream ends, so with 4096-byte chunks
                    // a 10000-byte body reports 4096, 8192 and then 10000.
                    while (filled < buffer.length)
                    {
                        int read = in.read(buffer, filled, buffer.length - filled);
                        if (read < 0)
                        {
                            end = true;
                            break;
                        }
                        filled += read;
                    }
                    // A body that is an exact multiple of the chunk size ends with an empty pass,
                    // which writes and reports nothing.
                    if (filled > 0)
                    {
                        out.write(buffer, 0, filled);
                        bytesSoFar += filled;
                        // A stop request returns at once: the streams close, the connection is
                        // disconnected, and the partly written file stays on disk.
                        if (listener.onProgress(bytesSoFar))
                            return;
                    }
                }
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
