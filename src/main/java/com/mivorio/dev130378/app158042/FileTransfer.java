package com.mivorio.dev130378.app158042;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file. The body is written to "file.tmp" and renamed to the file only when
 * the transfer completes; a failed or stopped transfer leaves no file behind.
 */
public final class FileTransfer {

    private FileTransfer() {
    }

    /**
     * Throws an IOException with a readable message when the answer is not 2xx or its content
     * type is one of unacceptableMimeTypes. Stops, without an exception, as soon as the listener's
     * shouldContinue returns false.
     */
    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);

        File temp = new File(file.getPath() + ".tmp");
        boolean complete = false;
        try {

            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {

                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);

            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {

                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {

                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);

                }

            }

            long totalBytes = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {

                try { totalBytes = Long.parseLong(length.trim()); }
                catch (NumberFormatException ignored) {}

            }
            listener.setTotalBytes(totalBytes);
            int chunkSize = listener.getChunkSize();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {

                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                boolean proceed = true;
                int count;
                while (proceed && (count = in.read(buffer)) != -1) {

                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes - reportedBytes >= chunkSize) {

                        reportedBytes = progressBytes;
                        proceed = listener.shouldContinue(progressBytes);

                    }

                }
                // the last report tells of the whole file
                if (proceed && reportedBytes != progressBytes) proceed = listener.shouldContinue(progressBytes);
                complete = proceed;

            }
            finally {

                out.close();
                in.close();

            }

            if (complete && !temp.renameTo(file)) {

                complete = false;
                throw new IOException("Unable to write " + file.getPath());

            }

        }
        finally {

            connection.disconnect();
            if (!complete) temp.delete();

        }

    }

    /**
     * Told of the transfer's size and progress. The transfer stops when shouldContinue returns
     * false.
     */
    public interface TransferListener {

        int getChunkSize();

        void setTotalBytes(long totalBytes);

        boolean shouldContinue(long progressBytes);

    }

}
