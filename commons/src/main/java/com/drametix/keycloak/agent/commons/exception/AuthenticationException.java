/*
 * Checked exception for failed authentication that can carry an AuthFailedReason. Callers read the
 * reason through getAuthFailedReason to tell failure kinds apart without parsing the message.
 */
package com.drametix.keycloak.agent.commons.exception;

/**
 * Exceptions when there is an authentication related exception
 */
public class AuthenticationException extends Exception {
    private static final long serialVersionUID = -6999193298370936578L;
    /**
     * Null when the exception is built through either message-only constructor.
     */
    private AuthFailedReason authFailedReason;

    /**
     * Only the reason is set; the message and cause stay null.
     */
    public AuthenticationException(AuthFailedReason authFailedReason) {
        this.authFailedReason = authFailedReason;
    }
	
    public AuthenticationException(AuthFailedReason authFailedReason, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        // The message defaults to the reason's enum name, so a null reason throws
        // NullPointerException here; the same holds for the two-argument reason-and-cause
        // constructor.
        super(authFailedReason.toString(), cause, enableSuppression, writableStackTrace);
        this.authFailedReason = authFailedReason;
    }

    public AuthenticationException(AuthFailedReason authFailedReason, Throwable ex) {
        super(authFailedReason.toString(), ex);
        this.authFailedReason = authFailedReason;
    }

    public AuthenticationException(AuthFailedReason authFailedReason, String message, Throwable ex) {
        super(message, ex);
        this.authFailedReason = authFailedReason;
    }	
	
    public AuthenticationException(AuthFailedReason authFailedReason, String message) {
        super(message);
        this.authFailedReason = authFailedReason;
    }

    public AuthenticationException(String message) {
        super(message);
    }
    
    public AuthenticationException(String message, Exception e) {
        super(message, e);
    }
    
    public AuthFailedReason getAuthFailedReason() {
        return authFailedReason;
    }

}
