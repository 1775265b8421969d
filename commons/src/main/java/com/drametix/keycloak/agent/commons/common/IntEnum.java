/*
 * Lets a type expose an int code that NamedEnumHelper.get matches on.
 */
package com.drametix.keycloak.agent.commons.common;

public interface IntEnum {
    int getValue();
}
