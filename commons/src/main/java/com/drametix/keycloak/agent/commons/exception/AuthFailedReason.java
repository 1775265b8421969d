/*
 * Reasons an authentication attempt failed, carried by AuthenticationException.
 */
package com.drametix.keycloak.agent.commons.exception;

public enum AuthFailedReason {

    SASIDP_INVALID_CREDENTIALS,

    SASIDP_INVALID_USER,

    SASIDP_INTERNAL_ERROR,

    SASIDP_SAS_API_IS_DOWN	
}
