package com.drametix.keycloak.agent.tokenvalidatoradapter.tvadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametix.keycloak.agent.commons.common.SasidpUtils;
import com.drametix.keycloak.agent.stubs.TokenValidatorStub;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TVRequestCredentialType;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TVRequestType;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TokenValidatorRequestDTO;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TokenValidatorRequestDTO.TokenValidatorRequestBuilder;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TokenValidatorResponseDTO;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TokenValidatorReturn;
import com.drametix.keycloak.agent.tokenvalidatoradapter.tvadapter.exception.TokenValidatorWrapperException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TokenValidatorWrapperImplTest {
    @TempDir
    static Path dir;
    private static final Properties USERS = new Properties();
    private static TokenValidatorStub stub;
    private static String url;
    private static String key;

    @BeforeAll
    static void start() throws Exception {
        // Keycloak registers BouncyCastle at start; the adapter's AES-GCM runs through it
        Security.addProvider(new BouncyCastleProvider());
        USERS.setProperty("alice", "1234");
        USERS.setProperty("alice.UPN", "alice@example.com");
        stub = new TokenValidatorStub(0, USERS, dir.resolve("agent.bsidkey"));
        url = "http://127.0.0.1:" + stub.getPort() + "/";
        key = Files.readString(dir.resolve("agent.bsidkey"));
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    private static TokenValidatorRequestBuilder request(String passcode) {
        return new TokenValidatorRequestBuilder().username("alice").password(passcode)
                .tvRequestType(TVRequestType.verifycredentials)
                .tvRequestCredentialType(TVRequestCredentialType.TokenValidation).reqAttr("UPN,Groups");
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static String authenticate(TokenValidatorWrapperImpl wrapper, String passcode) {
        return wrapper.authenticate(request(passcode).build()).getReturnValue();
    }

    @Test
    void builderDerivesTheFlags() {
        TokenValidatorRequestDTO push = new TokenValidatorRequestBuilder().password("p").build();
        assertEquals("1", push.getIsAgentOtgEnabled());
        assertNull(push.getPasscode());

        TokenValidatorRequestDTO agentTrust = new TokenValidatorRequestBuilder().isAgentUserTrusted(true).build();
        assertEquals("1", agentTrust.getIsAgentTrustedUser());
        assertEquals("1", agentTrust.getUserTrustsDevice());
        TokenValidatorRequestDTO fromClient = new TokenValidatorRequestBuilder().isUserNameFromClientReq(true).build();
        assertEquals("1", fromClient.getIsAgentTrustedUser());
        assertEquals("1", fromClient.getUserTrustsDevice());
        TokenValidatorRequestDTO remember = new TokenValidatorRequestBuilder().password("1234")
                .isUserRememberOptionChecked(true).build();
        assertNull(remember.getIsAgentTrustedUser());
        assertEquals("1", remember.getUserTrustsDevice());
        assertEquals("1234", remember.getPasscode());
        assertNull(remember.getIsAgentOtgEnabled());

        assertEquals(Set.of("a", "b"),
                new HashSet<>(new TokenValidatorRequestBuilder().reqAttr("a,b,a").build().getReqAttr()));
    }

    @Test
    void authenticateAcceptsOrRejectsAndReturnsAttributes() {
        TokenValidatorResponseDTO accepted = new TokenValidatorWrapperImpl(url, "", key).authenticate(request("1234").build());
        assertEquals("1", accepted.getReturnValue());
        assertEquals("alice@example.com", accepted.getAttribute("UPN"));
        assertEquals("", accepted.getAttribute("Groups"));
        assertEquals(TokenValidatorReturn.AUTH_SUCCESS, TokenValidatorReturn.getEnum(accepted.getReturnValue()));

        assertEquals("0", authenticate(new TokenValidatorWrapperImpl(url, "", key), "9999"));
    }

    @Test
    void replyWithoutResultGivesNull() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = "<soap:Envelope/>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String otherUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertNull(new TokenValidatorWrapperImpl(otherUrl, "", key).authenticate(request("1234").build()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void pushRedirectGivesDispatchPushIdAndSpsUrl() {
        TokenValidatorWrapperImpl wrapper = new TokenValidatorWrapperImpl(url, "", key);
        TokenValidatorResponseDTO push = wrapper.authenticate(request("p").build());
        assertEquals("10", push.getReturnValue());
        assertTrue(push.getPushOtpAuthId().startsWith(url + "push/"));
        assertEquals("http://127.0.0.1:" + stub.getPort(), SasidpUtils.getSpsUrl());

        TokenValidatorRequestDTO approved = request(null).pushOtpAuthId(push.getPushOtpAuthId()).build();
        assertEquals("1", wrapper.authenticate(approved).getReturnValue());
    }

    @Test
    void failsOverToTheSecondaryAndBackAfterTenCalls() throws Exception {
        int primaryPort = closedPort();
        TokenValidatorWrapperImpl wrapper = new TokenValidatorWrapperImpl(
                "http://127.0.0.1:" + primaryPort + "/", url, key);
        assertEquals("1", authenticate(wrapper, "1234"));

        // the primary comes up with another key: only the secondary can answer the next ten calls
        TokenValidatorStub primary = new TokenValidatorStub(primaryPort, USERS, dir.resolve("primary.bsidkey"));
        try {
            for (int i = 0; i < 10; i++) {
                assertEquals("1", authenticate(wrapper, "1234"));
            }
            // with the primary's key, only the primary can answer the call after them
            wrapper.setAgentKeyFilePath(Files.readString(dir.resolve("primary.bsidkey")));
            assertEquals("1", authenticate(wrapper, "1234"));
        } finally {
            primary.stop();
        }
    }

    @Test
    void unreachableServersGiveNull() throws Exception {
        String down = "http://127.0.0.1:" + closedPort() + "/";
        assertNull(new TokenValidatorWrapperImpl(down, "", key).authenticate(request("1234").build()));
        assertNull(new TokenValidatorWrapperImpl(down, down + "tv", key).authenticate(request("1234").build()));
    }

    @Test
    void keyFileIsReadFromAWindowsPathAndChecked() throws Exception {
        Path windowsPath = Paths.get("C:\\agent.bsidkey");
        Files.writeString(windowsPath, key);
        try {
            assertEquals("1", authenticate(new TokenValidatorWrapperImpl(url, "", "C:\\agent.bsidkey"), "1234"));
        } finally {
            Files.delete(windowsPath);
        }

        String notAKeyFile = Base64.getEncoder().encodeToString(new byte[48]);
        assertThrows(TokenValidatorWrapperException.class,
                () -> new TokenValidatorWrapperImpl(url, "", notAKeyFile).authenticate(request("1234").build()));
    }

    @Test
    void returnCodesSamlIdsAndUrls() {
        assertEquals(TokenValidatorReturn.PUSH_OTP_DISPATCH, TokenValidatorReturn.getEnum("10"));
        assertEquals(TokenValidatorReturn.AUTH_FAILURE, TokenValidatorReturn.getEnum("11"));
        assertEquals(TokenValidatorReturn.AUTH_FAILURE, TokenValidatorReturn.getEnum(null));

        String ids = Base64.getEncoder().encodeToString(
                "head\bsp1\u000Buser1\bsp2\u000Buser2".getBytes(StandardCharsets.UTF_8));
        assertEquals(Map.of("sp1", "user1", "sp2", "user2"), new TokenValidatorWrapperImpl().getTVSamlAttributeIds(ids));

        assertEquals("u?a=1&status=s&authenticationId=x", new TVUrl("u?a=1", "s", "x").getFullUrl());
        assertEquals("u?a=1", new TVUrl("u?a=1", null, "x").getFullUrl());
        assertEquals("u?a=1", new TVUrl("u?a=1", "s", "").getFullUrl());
    }
}
