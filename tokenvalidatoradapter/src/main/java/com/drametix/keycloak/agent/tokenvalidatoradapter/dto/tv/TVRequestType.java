/*
 * Request type for the requesttype element; verifycredentials is written exactly as spelled.
 */
package com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv;

public enum TVRequestType {
  verifycredentials;
}
