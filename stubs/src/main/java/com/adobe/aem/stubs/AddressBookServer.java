/*
 * Stand-in for the remote address book HTTP API: a JDK HTTP server on a free loopback port that
 * answers from the address books of a JSON data file it is given, of the form
 * {"addressBooks": [{"owner": ORG, "ident": ID, "contacts": [{"linkedIdentity", "email", "displayName"}]}]}.
 */
package com.adobe.aem.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AddressBookServer implements AutoCloseable {
    private static final String API = "/api/address-books";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode addressBooks;
    private final HttpServer server;

    public AddressBookServer(InputStream data) throws IOException {
        addressBooks = MAPPER.readTree(data).path("addressBooks");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            send(exchange, 401, null);
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String[] path = exchange.getRequestURI().getPath().substring(API.length()).split("/");
        // path[0] is empty; path[1] the address book id, path[2] "contacts", path[3] "suggest"
        if (path.length <= 1) {
            JsonNode book = findBook("owner", query.get("owner"));
            send(exchange, book == null ? 404 : 200, book == null ? null : MAPPER.createObjectNode().put("ident", book.path("ident").asText()));
            return;
        }
        JsonNode book = findBook("ident", path[1]);
        if (book == null || path.length < 3 || !"contacts".equals(path[2])) {
            send(exchange, 404, null);
        } else if (path.length == 4 && "suggest".equals(path[3])) {
            send(exchange, 200, suggest(book, query.getOrDefault("query", ""), Integer.parseInt(query.getOrDefault("limit", "10"))));
        } else {
            JsonNode contact = null;
            for (JsonNode candidate : book.path("contacts")) {
                if (candidate.path("linkedIdentity").asText().equals(query.get("linkedIdentity"))) {
                    contact = candidate;
                }
            }
            send(exchange, contact == null ? 404 : 200, contact);
        }
    }

    private JsonNode findBook(String field, String value) {
        for (JsonNode book : addressBooks) {
            if (book.path(field).asText().equals(value)) {
                return book;
            }
        }
        return null;
    }

    /** Contacts whose email or display name holds the query text, ignoring case; at most limit. */
    private ObjectNode suggest(JsonNode book, String queryText, int limit) {
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode contacts = result.putObject("_embedded").putArray("contacts");
        String needle = queryText.toLowerCase(Locale.ROOT);
        for (JsonNode contact : book.path("contacts")) {
            String text = (contact.path("email").asText() + " " + contact.path("displayName").asText()).toLowerCase(Locale.ROOT);
            if (contacts.size() < limit && text.contains(needle)) {
                contacts.add(contact);
            }
        }
        return result;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
