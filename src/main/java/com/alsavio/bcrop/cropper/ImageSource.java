package com.alsavio.bcrop.cropper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Supplies the bytes of a remote image to the crop task.
 */
public interface ImageSource {

    InputStream openStream(String url) throws IOException;

    /**
     * Opens a GET connection with timeouts; the caller disconnects it.
     */
    static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }
}
