/*
 * Creates the HTTP transport that the Google API clients send their requests through.
 */
package app.http;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

public abstract class HttpTransports {

    public static HttpTransport newTransport() {
        return new NetHttpTransport();
    }
}
