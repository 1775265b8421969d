/*
 * Lets a type expose a string name that NamedEnumHelper.get matches exactly.
 */
package com.drametix.keycloak.agent.commons.common;

public interface NamedEnum {
    String getName();
}
