/*
 * Stand-in for the servers the app reaches over the network: a tiny HTTP server on 127.0.0.1 at a
 * free port. The start points Braze's SDK at it in place of Braze's server: it keeps each request
 * (method, path and body, unzipped) and answers "{}". It also serves files, as a web host would
 * (GET /PATH answers the file at PATH under its folder), e.g. a push message's picture.
 */
package com.telvatix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class LoopbackServer {

    /** "METHOD PATH BODY" of each request but file fetches, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final File files;

    public LoopbackServer(File files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET")) {
            File file = new File(files, path);
            reply(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            return;
        }
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        body.transferTo(read);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Every non-GET request gets 200 with "{}", whatever a real Braze server would answer.
        reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
        // kept once answered, so that whoever waits for it finds the exchange over
        requests.add(exchange.getRequestMethod() + " " + path + " " + read.toString(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] answer) throws IOException {
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
