package com.drametix.keycloak.agent.commons.common.rest.client;

/**
 *  Exception encountered when accessing an external system through REST client
 */
public class RestClientException extends Exception {
    private static final long serialVersionUID = 625034394724758921L;

    public RestClientException(String msg) {
        this(msg, null);
    }

    public RestClientException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
