package com.bramevik.livewallpaper.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts form data over HTTP and copies the answer into a stream.
 */
public class HttpPoster {

    private static final int TIMEOUT = 15 * 1000;

    /**
     * POSTs body as application/x-www-form-urlencoded to url and writes the answer into out.
     * Any failure, including a status other than 200, is thrown to the caller.
     */
    public void postData(String url, byte[] body, OutputStream out) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setFixedLengthStreamingMode(body.length);
            OutputStream os = con.getOutputStream();
            try {
                os.write(body);
            } finally {
                os.close();
            }
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = con.getInputStream();
            try {
                byte[] buffer = new byte[8 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } finally {
            con.disconnect();
        }
    }
}
