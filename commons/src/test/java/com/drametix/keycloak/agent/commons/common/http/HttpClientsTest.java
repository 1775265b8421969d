/*
 * Drives RestClient and SoapClient against a JDK HttpServer on the loopback address. The server
 * stores each request's headers and body in static fields and always replies with the same small
 * JSON body: status 300 for /moved and 200 otherwise. Each test makes a synchronous call and then
 * reads those fields. This works because the tests of this class run one at a time by default.
 */
package com.drametix.keycloak.agent.commons.common.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametix.keycloak.agent.commons.common.http.client.SasIdpExternalHttpConnectionError;
import com.drametix.keycloak.agent.commons.common.http.rest.client.RestClient;
import com.drametix.keycloak.agent.commons.common.http.soap.client.SoapClient;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpClientsTest {
    private static HttpServer server;
    private static String url;
    /**
     * Overwritten by every request the server handles, so these hold only the most recent call.
     */
    private static Headers lastHeaders;
    private static String lastBody;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            lastHeaders = exchange.getRequestHeaders();
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "yes");
            // The /moved path gets status 300, which shows how the clients treat a reply that is
            // not 2xx.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/moved") ? 300 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The URL is built from the actual bound port, which is known only after binding.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void getJsonParsesTheBodyBelowStatus300() {
        RestClient client = new RestClient();
        JsonObject json = client.doGetJson(url + "/json");
        assertEquals(1, json.get("a").getAsInt());
        // A 300 reply gives null, so only statuses below 300 are parsed.
        assertNull(client.doGetJson(url + "/moved"));
    }

    @Test
    void jwtCallsSendABearerAndOtherCallsNone() throws Exception {
        RestClient client = new RestClient();
        HttpResult result = client.doJwtSecuredGet(url, "tok");
        assertEquals("Bearer tok", lastHeaders.getFirst("Authorization"));
        assertEquals(200, result.getStatusCode());
        // Header lookup on HttpResult ignores case: "x-REPLY" finds the X-Reply header.
        assertEquals("yes", result.getHeader("x-REPLY"));
        assertEquals("{\"a\":1}", result.getBody());

        client.doGet(url);
        assertFalse(lastHeaders.containsKey("Authorization"));
        // An empty token means no Authorization header is sent, even on the JWT-secured post.
        client.doJwtSecuredPost(url, "", "text");
        assertFalse(lastHeaders.containsKey("Authorization"));
    }

    @Test
    void postsSendStringsAsTextAndJsonAsJson() throws Exception {
        RestClient client = new RestClient();
        // A String body is sent as text/plain and a JsonObject as application/json, serialized
        // compactly as {"b":2}.
        client.doJwtSecuredPost(url, "tok", "hello");
        assertTrue(lastHeaders.getFirst("Content-Type").startsWith("text/plain"));
        assertEquals("hello", lastBody);
        assertEquals("Bearer tok", lastHeaders.getFirst("Authorization"));

        JsonObject body = new JsonObject();
        body.addProperty("b", 2);
        client.doJwtSecuredPost(url, "tok", body);
        assertTrue(lastHeaders.getFirst("Content-Type").startsWith("application/json"));
        assertEquals("{\"b\":2}", lastBody);
    }

    @Test
    void soapCallSendsActionAndAgentInfo() throws Exception {
        // The SOAP client sets the SOAPAction header from its third argument, adds an AgentInfo
        // header and posts the envelope unchanged.
        new SoapClient().invoke(url, "<soap/>", "urn:action");
        assertEquals("urn:action", lastHeaders.getFirst("SOAPAction"));
        assertEquals("1.0.0:30", lastHeaders.getFirst("AgentInfo"));
        assertTrue(lastHeaders.getFirst("Content-Type").startsWith("application/soap+xml"));
        assertEquals("<soap/>", lastBody);
    }

    @Test
    void refusedConnectionThrows() throws Exception {
        int closedPort;
        // Binding to port 0 and then closing the socket yields a loopback port with no listener,
        // so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // A refused connection surfaces as SasIdpExternalHttpConnectionError, not as a null
        // result.
        assertThrows(SasIdpExternalHttpConnectionError.class,
                () -> new RestClient().doGet("http://127.0.0.1:" + closedPort + "/"));
    }
}
