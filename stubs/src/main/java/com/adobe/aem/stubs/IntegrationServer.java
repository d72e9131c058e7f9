/*
 * Stand-in for the remote integration service: a JDK HTTP server on a free loopback port.
 * POST {endpoint} with a create request answers statusCode 201 and a new integrationId.
 * GET {endpoint}/{id} answers statusCode 200 with that integration IN_PROGRESS for its first polls,
 * then COMPLETED with launch and analytics metadata and completed tasks derived from what was
 * posted, or FAILED when the posted site or rsid is one it is given to fail. Unknown id 404,
 * no Authorization 401.
 */
package com.adobe.aem.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class IntegrationServer implements AutoCloseable {
    private static final String PATH = "/integrations";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final int inProgressPolls;
    private final Set<String> failing;
    private final Map<String, JsonNode> posted = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> polls = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final HttpServer server;

    public IntegrationServer(int inProgressPolls, Set<String> failing) throws IOException {
        this.inProgressPolls = inProgressPolls;
        this.failing = failing;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The endpoint to configure as dxIntegrationEndpoint. */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            send(exchange, 401, MAPPER.createObjectNode().put("statusCode", 401));
            return;
        }
        String id = exchange.getRequestURI().getPath().substring(PATH.length()).replaceFirst("^/", "");
        if ("POST".equals(exchange.getRequestMethod()) && id.isEmpty()) {
            String integrationId = "int-" + counter.incrementAndGet();
            posted.put(integrationId, MAPPER.readTree(exchange.getRequestBody()));
            polls.put(integrationId, new AtomicInteger());
            ObjectNode answer = MAPPER.createObjectNode().put("statusCode", 201);
            answer.putObject("data").put("integrationId", integrationId);
            send(exchange, 201, answer);
        } else if ("GET".equals(exchange.getRequestMethod()) && posted.containsKey(id)) {
            send(exchange, 200, status(id, posted.get(id).path("integrationParams"), polls.get(id).incrementAndGet()));
        } else {
            send(exchange, 404, MAPPER.createObjectNode().put("statusCode", 404));
        }
    }

    private ObjectNode status(String id, JsonNode params, int poll) {
        String site = params.path("siteName").asText();
        String rsid = params.path("rsid").asText();
        String status = poll <= inProgressPolls ? "IN_PROGRESS"
                : failing.contains(site) || failing.contains(rsid) ? "FAILED" : "COMPLETED";
        ObjectNode answer = MAPPER.createObjectNode().put("statusCode", 200);
        ObjectNode integration = answer.putObject("data").putArray("integrations").addObject()
                .put("integrationId", id).put("status", status);
        ArrayNode solutions = integration.putArray("solutions");

        ObjectNode launch = solutions.addObject().put("solution", "launch").put("status", status);
        ObjectNode analytics = solutions.addObject().put("solution", "analytics").put("status", status);
        if ("COMPLETED".equals(status)) {
            launch.putArray("tasksCompleted").addObject().put("task", "Launch property created for " + site);
            ObjectNode launchMetadata = launch.putObject("metadata").put("propertyId", "PR" + site).put("companyId", "CO" + site);
            ObjectNode environments = launchMetadata.putObject("environments");
            environments.putObject("staging").put("id", "EN" + site + "stage")
                    .put("library", "https://assets.launch.example/" + site + "-staging.min.js");
            environments.putObject("production").put("id", "EN" + site + "prod")
                    .put("library", "https://assets.launch.example/" + site + ".min.js");
            analytics.putArray("tasksCompleted").addObject().put("task", "Report suites created for " + rsid);
            analytics.putObject("metadata").put("analyticsHomeUrl", "https://analytics.example/" + rsid)
                    .put("analyticsCompanyId", "company-" + site)
                    .put("authorEnvReportSuite", rsid + "a").put("publishEnvReportSuite", rsid + "p");
        }
        return answer;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
