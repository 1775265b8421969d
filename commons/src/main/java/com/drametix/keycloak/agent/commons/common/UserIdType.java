/*
 * Enumerates the two forms a user identifier can take, UPN or USERNAME.
 */
package com.drametix.keycloak.agent.commons.common;

public enum UserIdType {
    UPN, USERNAME
}
