/*
 * AuthenticationException subtype signalling an unknown user. It is always built with a reason;
 * the reason-only constructor leaves the message null.
 */
package com.drametix.keycloak.agent.commons.exception;

/**
 * Exception thrown when user is not found
 */
public class UserNotFoundException extends AuthenticationException {
	private static final long serialVersionUID = -3919518203773234311L;

	public UserNotFoundException(AuthFailedReason authFailedReason){
		super(authFailedReason);
	}

	public UserNotFoundException(AuthFailedReason authFailedReason, String message) {
		super(authFailedReason, message);
	}
}
