/*
 * Enumerates the three credential kinds an authentication record's type can take.
 */
package com.drametix.keycloak.agent.commons.common;

public enum TokenType {
    OTP, PASSWORD, SILENT
}
