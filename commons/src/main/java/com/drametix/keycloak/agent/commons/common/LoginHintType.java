/*
 * Two constants, UPN and USERNAME, with no behaviour or data.
 */
package com.drametix.keycloak.agent.commons.common;

public enum LoginHintType {
    UPN,
    USERNAME
}
