package com.telvora.market;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens connections to the market server (http or https by the address's scheme).
 */
final class MarketSsl {

    private MarketSsl() {
    }

    static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
