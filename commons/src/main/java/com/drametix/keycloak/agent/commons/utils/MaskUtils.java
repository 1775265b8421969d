/*
 * Hides personal and secret fields in JSON text and masks strings for display. maskJson parses the
 * text with Gson and walks it recursively. It replaces the value of any key whose lowercased name
 * is in BLACK_LIST with the CryptoUtils.mask encoding of that value's JSON text. Unlisted objects,
 * and objects inside unlisted arrays, are searched further. partialMask keeps a short prefix and
 * stars out the rest.
 */
package com.drametix.keycloak.agent.commons.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * <p>Basic Mask utility class.</p>
 *
 */
public class MaskUtils {
    /**
     * Holds lowercase key names; lookups lowercase the JSON key first, so "UserName" and "EMAIL"
     * both match.
     */
    private static final Set<String> BLACK_LIST = new HashSet<>();
    private static final Logger LOGGER = Logger.getLogger(MaskUtils.class.getName());

    static {
        BLACK_LIST.add("username");
        BLACK_LIST.add("firstname");
        BLACK_LIST.add("lastname");
        BLACK_LIST.add("email");
        BLACK_LIST.add("customattributes");
        BLACK_LIST.add("aliases");
        BLACK_LIST.add("desiredalias1");
        BLACK_LIST.add("desiredalias2");
        BLACK_LIST.add("desiredalias3");
        BLACK_LIST.add("desiredalias4");
        BLACK_LIST.add("fullname");
        BLACK_LIST.add("samlaccount");
        BLACK_LIST.add("emailaddress");
        BLACK_LIST.add("alias0");
        BLACK_LIST.add("alias1");
        BLACK_LIST.add("alias2");
        BLACK_LIST.add("name");
        BLACK_LIST.add("customattribute1");
        BLACK_LIST.add("customattribute2");
        BLACK_LIST.add("customattribute3");
        BLACK_LIST.add("userid");
        BLACK_LIST.add("ownername");
        BLACK_LIST.add("clientsecret");
        BLACK_LIST.add("applicationid");
    }

    private MaskUtils() {}

    public static String maskJson(String str) {
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        String original = str;
        // unwrap JSON embedded as quoted strings before parsing
        try {
            // Example: {"d":"{\"email\":\"x\"}"} becomes {"d":{"email":"x"}}, so the inner email
            // key is reached and masked. The returned text keeps this unwrapped form.
            str = str.replaceAll("\"\\{", "{")
                    .replaceAll("}\"", "}")
                    .replaceAll("\\\\\"", "\"");
            Gson gson = new Gson();
            JsonObject json;
            try {
                json = gson.fromJson(str, JsonObject.class);
            } catch (JsonParseException e) {
                // unwrapping broke JSON whose strings hold escaped quotes: mask it as it came
                json = gson.fromJson(original, JsonObject.class);
            }
            maskJson(json);
            return json.toString();
        } catch (JsonParseException e) {
            LOGGER.debugv("Could not mask Json", e);
            // Any parse failure, including failure on the original text, returns the input
            // unchanged.
            return original;
        }
    }


    private static void maskJson(final JsonObject json) {
        // Iterates over a copy of the entries because remove and addProperty change the object
        // during the loop.
        Set<Map.Entry<String, JsonElement>> entries = new HashSet<>(json.entrySet());
        for (Map.Entry<String, JsonElement> entry : entries) {
            String key = entry.getKey();
            JsonElement val = entry.getValue();
            // JSON null values match no branch and stay null, even under listed keys.
            if (val.isJsonObject()) {
                if (BLACK_LIST.contains(key.toLowerCase())) {
                    // Empty objects stay {}; nonempty ones become one masked string of their whole
                    // JSON text.
                    if (((JsonObject) val).size() > 0) {
                        json.remove(key);
                        json.addProperty(key, mask(val.toString()));
                    }
                } else {
                    maskJson(val.getAsJsonObject());
                }
            } else if (val.isJsonPrimitive()) {
                if (BLACK_LIST.contains(key.toLowerCase())) {
                    if (((JsonPrimitive) val).isString()) {
                        json.remove(key);
                        // Empty strings stay empty. Other strings are masked from their raw value
                        // without quotes, while numbers and booleans are masked from toString,
                        // e.g. 42 from "42".
                        json.addProperty(key, StringUtils.isEmpty(val.getAsString()) ? "" : mask(val.getAsString()));
                    } else {
                        json.remove(key);
                        json.addProperty(key, mask(val.toString()));
                    }
                }
                //Ignore processing if no black list found
            } else if (val.isJsonArray() && BLACK_LIST.contains(key.toLowerCase())) {
                // Nonempty listed arrays become one masked string of the whole array text; empty
                // ones stay [] and their elements are not searched.
                JsonArray array = val.getAsJsonArray();
                if (array.size() > 0) {
                    json.remove(key);
                    json.addProperty(key, mask(val.toString()));
                }
            } else if (val.isJsonArray()) {
                // Only object elements are searched; nested arrays and primitives inside an
                // unlisted array are left as they are.
                for (JsonElement element : val.getAsJsonArray()) {
                    if (element.isJsonObject()) {
                        maskJson(element.getAsJsonObject());
                    }
                }
            }

        }
    }

    private static String mask(final String str) {
        // Delegates to CryptoUtils.mask, which XORs the UTF-8 bytes with a repeating key and
        // Base64-encodes the result.
        return String.format("%s", CryptoUtils.mask(str));
    }

    public static String partialMask(final String str) {
        if(StringUtils.isEmpty(str)) {
            return str;
        }

        // keep up to the first 5 characters visible and mask the rest
        int start = Math.min(str.length() / 2, 5);
        int end = str.length();
        String overlay = StringUtils.repeat('*', Math.max(str.length() - start, 0));

        // The visible prefix is half the length, capped at 5: "secret" becomes "sec***", a
        // 20-character string keeps 5 characters and 15 stars, and a single character becomes "*".
        return StringUtils.overlay(str, overlay, start, end);
    }
}
