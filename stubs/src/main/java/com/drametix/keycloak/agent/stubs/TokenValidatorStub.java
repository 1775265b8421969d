package com.drametix.keycloak.agent.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the token validator server, which can't be had here: not the real server. It issues
 * an agent key file, then answers the adapter's SOAP calls on 127.0.0.1 for the users of a
 * properties file ({@code alice=1234}, {@code alice.UPN=alice@example.com}).
 */
public class TokenValidatorStub {
    static final String AUTH_ACTION = "http://www.cryptocard.com/blackshield/AuthenticateToken";
    static final String STATUS_ACTION = "http://www.cryptocard.com/blackshield/CheckServerStatus";
    /** The key file's default password, which the adapter uses when it is given none. */
    private static final byte[] KEY_FILE_PASSWORD = "PLACEHOLDER_PASSWORD".getBytes(StandardCharsets.UTF_8);

    private final SecureRandom random = new SecureRandom();
    private final SecretKeySpec aesKey;
    private final Properties users;
    private final Set<String> pushIds = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    /**
     * Writes a new agent key file to keyFile, then serves on 127.0.0.1:port (0 picks a free port).
     */
    public TokenValidatorStub(int port, Properties users, Path keyFile) throws IOException, GeneralSecurityException {
        this.users = users;
        byte[] key = new byte[32];
        random.nextBytes(key);
        aesKey = new SecretKeySpec(key, "AES");
        String xml = "<AgentKey><DrameTix>" + Base64.getEncoder().encodeToString(key) + "</DrameTix></AgentKey>";
        Files.write(keyFile, Base64.getEncoder().encode(packKeyFile(xml.getBytes(StandardCharsets.UTF_8))));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Salt, then 3DES-CBC of the key check, the XML and its HMAC-SHA1, keyed from the password. */
    private byte[] packKeyFile(byte[] xml) throws GeneralSecurityException {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        byte[] saltedPassword = concat(KEY_FILE_PASSWORD, salt);
        byte[] mashed = mash(saltedPassword, 24, 200);
        byte[] tdesKey = concat(Arrays.copyOf(mashed, 16), Arrays.copyOf(mashed, 8));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(mash(KEY_FILE_PASSWORD, 16, 1), "HmacSHA1"));
        byte[] check = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(saltedPassword), 8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tdesKey, "DESede"),
                new IvParameterSpec(Arrays.copyOfRange(mashed, 16, 24)));
        return concat(salt, cipher.doFinal(concat(concat(check, xml), mac.doFinal(xml))));
    }

    /** Repeated SHA-1 over a two-byte block index and the data, as the key file reader derives keys. */
    private static byte[] mash(byte[] data, int outLen, int iterations) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        int size = (outLen + 19) / 20 * 20;
        byte[] out = new byte[size];
        byte[] in = data;
        for (int round = 0; round < iterations; round++) {
            for (int i = 0; i < (round == 0 ? outLen : size); i += 20) {
                sha.update(new byte[] {(byte) (i >> 8), (byte) i});
                System.arraycopy(sha.digest(in), 0, out, i, 20);
            }
            in = out.clone();
        }
        return Arrays.copyOf(out, outLen);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        try {
            if (STATUS_ACTION.equals(action)) {
                reply(exchange, 200, "<CheckServerStatusResponse><CheckServerStatusResult>1</CheckServerStatusResult>"
                        + "</CheckServerStatusResponse>");
            } else if (AUTH_ACTION.equals(action)) {
                authenticate(exchange, between(body, "<blac:CRYPTOCardData>", "</blac:CRYPTOCardData>"));
            } else {
                reply(exchange, 400, "<Fault>unknown SOAPAction</Fault>");
            }
        } catch (Exception e) {
            reply(exchange, 500, "<Fault>" + escape(String.valueOf(e.getMessage())) + "</Fault>");
        }
    }

    private void authenticate(HttpExchange exchange, String data) throws Exception {
        Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(data))));
        String username = text(request, "username");
        String passcode = users.getProperty(username);
        StringBuilder card = new StringBuilder();
        int status = 200;
        if (passcode != null && "1".equals(text(request, "is_agent_otg_enabled"))) {
            String pushId = "http://127.0.0.1:" + getPort() + "/push/" + UUID.randomUUID();
            pushIds.add(pushId);
            exchange.getResponseHeaders().add("Location", pushId);
            status = 307;
            card.append("<return_value>10</return_value><message>push sent</message>");
        } else if (passcode != null && (passcode.equals(text(request, "passcode"))
                || pushIds.remove(text(request, "pushOtpAuthId")))) {
            card.append("<return_value>1</return_value><message>accepted</message><ReturnAttributes>");
            NodeList names = request.getElementsByTagName("RequestAttribute");
            for (int i = 0; i < names.getLength(); i++) {
                String name = names.item(i).getTextContent();
                String value = users.getProperty(username + "." + name);
                if (value != null) {
                    card.append("<ReturnAttribute name=\"").append(escape(name)).append("\" value=\"")
                            .append(escape(value)).append("\"/>");
                }
            }
            card.append("</ReturnAttributes>");
        } else {
            card.append("<return_value>0</return_value><message>rejected</message>");
        }
        byte[] xml = ("<xml><CRYPTOCard>" + card + "</CRYPTOCard></xml>").getBytes(StandardCharsets.UTF_8);
        reply(exchange, status, "<AuthenticateTokenResponse><AuthenticateTokenResult>"
                + Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, xml))
                + "</AuthenticateTokenResult></AuthenticateTokenResponse>");
    }

    /** AES-GCM with a 16-byte nonce in front of the cipher text and a 128-bit tag. */
    private byte[] aes(int mode, byte[] data) throws GeneralSecurityException {
        byte[] nonce = new byte[16];
        if (mode == Cipher.ENCRYPT_MODE) {
            random.nextBytes(nonce);
        } else {
            nonce = Arrays.copyOf(data, 16);
            data = Arrays.copyOfRange(data, 16, data.length);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, aesKey, new GCMParameterSpec(128, nonce));
        byte[] out = cipher.doFinal(data);
        return mode == Cipher.ENCRYPT_MODE ? concat(nonce, out) : out;
    }

    private static void reply(HttpExchange exchange, int status, String content) throws IOException {
        byte[] bytes = ("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>" + content
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start) + start.length();
        return text.substring(from, text.indexOf(end, from));
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static byte[] concat(byte[] left, byte[] right) {
        byte[] both = Arrays.copyOf(left, left.length + right.length);
        System.arraycopy(right, 0, both, left.length, right.length);
        return both;
    }

    /** {@code java -jar tokenvalidator-stub.jar PORT users.properties agent.bsidkey} */
    public static void main(String[] args) throws Exception {
        Properties users = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[1]))) {
            users.load(reader);
        }
        TokenValidatorStub stub = new TokenValidatorStub(Integer.parseInt(args[0]), users, Paths.get(args[2]));
        System.out.println("Token validator stand-in on http://127.0.0.1:" + stub.getPort() + "/, key file " + args[2]);
    }
}
