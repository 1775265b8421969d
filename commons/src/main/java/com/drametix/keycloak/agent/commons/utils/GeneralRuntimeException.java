package com.drametix.keycloak.agent.commons.utils;

/**
 * General utility runtime exception encapsulate other runtime exceptions and checked exceptions.
 */
public class GeneralRuntimeException extends RuntimeException {
    private static final long serialVersionUID = -5984249672169866551L;

    public GeneralRuntimeException(final Throwable cause) {
        super(cause);
    }

    public GeneralRuntimeException(final String msg) {
        super(msg);
    }
}
