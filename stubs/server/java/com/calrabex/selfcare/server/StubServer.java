/*
 * Stand-in for the operator's server (sign-in, account and billing service), not the real one: a small
 * HTTP server on 127.0.0.1 that keeps each subscriber's state in memory and answers the app's requests from it.
 * POST /m takes the {"service", "operation", ...} envelope and answers {"code", "message", ...}; codes are
 * those of models.ResponseCode. Tests and the start example run it in-process and point
 * utils.Constants.SERVER_URL at url().
 * Operations: none yet (each answers ERROR).
 */
package com.calrabex.selfcare.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StubServer {

    private final HttpServer http;

    public StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/m", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = "{\"code\":\"001\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
