/*
 * A runtime-retained marker annotation for fields with no members, so reflection can detect it.
 */
package com.drametix.keycloak.agent.commons.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ExcludeField {
}
