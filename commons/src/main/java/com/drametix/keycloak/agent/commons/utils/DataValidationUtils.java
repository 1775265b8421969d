/*
 * Checks, case-insensitively, that a string is an absolute Windows-style path ending in .bsidkey
 * or .jwt. The path starts with a word character and colon, or with a backslash.
 */
package com.drametix.keycloak.agent.commons.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataValidationUtils {

    private static final String FILE_PATH_PATTERN = "^(?:[\\w]\\:|\\\\)(\\\\[a-z_\\(\\)\\-\\s0-9\\.]+)+\\.(bsidkey)$";
    private static final Pattern filePathPattern = Pattern.compile(FILE_PATH_PATTERN, Pattern.CASE_INSENSITIVE);
    private static final String JWT_FILE_PATH_PATTERN = "^(?:[\\w]\\:|\\\\)(\\\\[a-z_\\(\\)\\-\\s0-9\\.]+)+\\.(jwt)$";
    private static final Pattern jwtFilePathPattern = Pattern.compile(JWT_FILE_PATH_PATTERN, Pattern.CASE_INSENSITIVE);

    private DataValidationUtils() {}

    /**
     * matches() needs the whole string to fit, e.g. "C:\keys\agent.bsidkey" passes and
     * "C:/keys/agent.bsidkey" fails. A null path throws NullPointerException.
     */
    public static boolean isValidPath(final String path){
        Matcher matcher = filePathPattern.matcher(path);
        return matcher.matches();
    }

    public static boolean isValidJwtPath(final String path){
        Matcher matcher = jwtFilePathPattern.matcher(path);
        return matcher.matches();
    }
}
