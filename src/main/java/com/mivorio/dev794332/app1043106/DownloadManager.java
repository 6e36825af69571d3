/*
 * Streams one HTTP response into a temporary file and renames that file onto the target only when
 * the copy finished and was not cancelled. The listener supplies the buffer size, receives the
 * total length and each running byte count, and can stop the copy.
 */
package com.mivorio.dev794332.app1043106;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads one URL into a file over HttpURLConnection.
 */
public final class DownloadManager {
    public interface ProgressListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to cancel the download. */
        boolean onProgress(long bytes);
    }

    private DownloadManager() {
    }

    /**
     * Writes the body to a temporary file beside toFile and renames it once complete, so a
     * cancelled or failed download leaves no file behind. A response whose content type is in
     * unacceptableMimeTypes is refused. Returns false if the listener cancelled.
     */
    public static boolean download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes pass: for example, 304 / 100 = 3, which throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before the comparison: "audio/mpeg; charset=x" compares
                // as "audio/mpeg", case-insensitively.
                String mimeType = contentType.split(";")[0].trim();
                for (String refused : unacceptableMimeTypes) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // The listener receives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            // FileOutputStream truncates any earlier .part file at this path.
            File tempFile = new File(toFile.getPath() + ".part");
            boolean cancelled = false, complete = false;
            try {
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[listener.getBufferSize()];
                    long total = 0;
                    int count;
                    // The cancel flag is checked before each read, so no bytes are read after
                    // onProgress returns true.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        total += count;
                        cancelled = listener.onProgress(total);
                    }
                }
                // The rename runs after try-with-resources has closed both streams.
                complete = !cancelled && tempFile.renameTo(toFile);
            } finally {
                // The temporary file is removed on cancel, on a failed rename, and on any
                // exception thrown while copying.
                if (!complete) {
                    tempFile.delete();
                }
            }
            // A cancel returns false; a failed rename throws, so false always means cancelled.
            if (!cancelled && !complete) {
                throw new IOException("Unable to write " + toFile);
            }
            return complete;
        } finally {
            // The connection is disconnected on every path, including the HTTP-status and
            // content-type throws.
            connection.disconnect();
        }
    }
}
