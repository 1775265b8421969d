/*
 * Tests CryptoUtils, DataValidationUtils, GridUtils and MaskUtils on fixed inputs. Where possible,
 * each result is compared with a value computed independently, such as SHA-256 from MessageDigest
 * or the image size read back with ImageIO.
 */
package com.drametix.keycloak.agent.commons.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void cryptoHashesEncryptsAndMasks() throws Exception {
        // The digest is expected to be the Base64 form of SHA-256 over the UTF-8 bytes.
        String sha = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest("abc".getBytes(StandardCharsets.UTF_8)));
        assertEquals(sha, CryptoUtils.digest("abc"));
        // Encrypting the same text twice must give the same output, so the result depends only on
        // the input and the shared key.
        assertEquals(CryptoUtils.encrypt("secret"), CryptoUtils.encrypt("secret"));
        assertNotEquals("secret", CryptoUtils.encrypt("secret"));
        // The shared key is 16 bytes, that is, 128 bits.
        assertEquals(16, CryptoUtils.getSharedKey().getEncoded().length);
        assertNull(CryptoUtils.mask(null));
        assertFalse(CryptoUtils.mask("secret").contains("secret"));
    }

    @Test
    void keyAndJwtPathsMustBeWindowsPathsWithTheirExtension() {
        // A path is valid only as a Windows drive path ending in .bsidkey. A Unix path or any
        // other extension is rejected, and the JWT check applies the same rule with .jwt.
        assertTrue(DataValidationUtils.isValidPath("C:\\keys\\agent.bsidkey"));
        assertFalse(DataValidationUtils.isValidPath("/etc/keys/agent.bsidkey"));
        assertFalse(DataValidationUtils.isValidPath("C:\\keys\\agent.txt"));
        assertTrue(DataValidationUtils.isValidJwtPath("C:\\keys\\token.jwt"));
        assertFalse(DataValidationUtils.isValidJwtPath("/etc/keys/token.jwt"));
        assertFalse(DataValidationUtils.isValidJwtPath("C:\\keys\\token.bsidkey"));
    }

    @Test
    void gridChallengeIsAPngOfThreeCellsAcross() throws Exception {
        // Nine characters fill the grid.
        String uri = GridUtils.createBase64Image("ABCDEFGHI");
        assertTrue(uri.startsWith("data:image/png;base64,"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(
                Base64.getDecoder().decode(uri.substring("data:image/png;base64,".length()))));
        // three 80-pixel cells, two inner lines and the outer border
        assertEquals(244, image.getWidth());
        // The height equals the width, so the nine characters form as many rows as columns: three
        // by three.
        assertEquals(244, image.getHeight());
    }

    @Test
    void listedJsonFieldsAreMaskedNestedOnesToo() {
        // Only listed keys such as userName and email are masked, at any depth and inside arrays;
        // role is left as it is.
        String masked = MaskUtils.maskJson("{\"userName\":\"alice\",\"role\":\"admin\",\"inner\":{\"email\":\"a@b\"},"
                + "\"list\":[{\"email\":\"c@d\"}]}");
        JsonObject json = JsonParser.parseString(masked).getAsJsonObject();
        // The masked value must equal CryptoUtils.mask of the original, so both helpers use the
        // same masking.
        assertEquals(CryptoUtils.mask("alice"), json.get("userName").getAsString());
        assertEquals("admin", json.get("role").getAsString());
        assertEquals(CryptoUtils.mask("a@b"), json.getAsJsonObject("inner").get("email").getAsString());
        assertEquals(CryptoUtils.mask("c@d"),
                json.getAsJsonArray("list").get(0).getAsJsonObject().get("email").getAsString());
        // Input that cannot be parsed as JSON comes back unchanged.
        assertEquals("not json", MaskUtils.maskJson("not json"));
    }

    @Test
    void partialMaskKeepsAtMostFiveCharacters() {
        // The mask keeps at most five leading characters and stars each of the rest, so the length
        // is kept: 14 characters give 5 plus 9 stars. The 4-character input keeps only 2.
        assertEquals("abcde*********", MaskUtils.partialMask("abcdefghijklmn"));
        assertEquals("ab**", MaskUtils.partialMask("abcd"));
    }
}
