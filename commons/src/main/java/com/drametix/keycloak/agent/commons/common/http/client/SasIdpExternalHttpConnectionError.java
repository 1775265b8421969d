/*
 * Checked exception signalling that an outbound HTTP call could not complete;
 * BasicHttpClient.sendRequest throws it with only a message naming the target URI. Its
 * constructors mirror those of Exception, taking a message, a cause, or both.
 */
package com.drametix.keycloak.agent.commons.common.http.client;

public class SasIdpExternalHttpConnectionError extends Exception {
	private static final long serialVersionUID = -7818247144061097435L;

	public SasIdpExternalHttpConnectionError() {
	}

	public SasIdpExternalHttpConnectionError(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public SasIdpExternalHttpConnectionError(String message, Throwable cause) {
		super(message, cause);
	}

	public SasIdpExternalHttpConnectionError(String message) {
		super(message);
	}

	public SasIdpExternalHttpConnectionError(Throwable cause) {
		super(cause);
	}

}
