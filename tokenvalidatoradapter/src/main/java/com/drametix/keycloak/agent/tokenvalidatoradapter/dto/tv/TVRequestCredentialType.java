/*
 * Credential types for request_credential_type; each constant name is the exact XML text.
 */
package com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv;

public enum TVRequestCredentialType {
	AD,
	TokenValidation;
}
