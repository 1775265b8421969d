/*
 * Holds a token validator service url with an optional push status and authentication id. It
 * builds the request url by appending both values as query parameters when both are present.
 * Equality and hashing use all three fields, so two instances match only when url, status and id
 * all match.
 */
package com.drametix.keycloak.agent.tokenvalidatoradapter.tvadapter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jboss.logging.Logger;

/**
 * This class is a Helper URL class
 */
public final class TVUrl {
    private static final Logger LOGGER = Logger.getLogger(TVUrl.class.getName());

    private String url;
    private String status;
    private String authenticationId;

    public TVUrl(String url, String status, String authenticationId) {
        this.url = url;
        this.status = status;
        this.authenticationId = authenticationId;
    }

    public String getFullUrl() {
        String fullUrl=this.url;
        // Both values must be non-null and non-empty, or the base url is returned unchanged. For
        // example, "base?x=1" with status "A" and id "7" gives
        // "base?x=1&status=A&authenticationId=7".
        if (StringUtils.isNoneEmpty(this.status, this.authenticationId)){
            fullUrl = this.url + "&status="+ this.status +"&authenticationId="+this.authenticationId;
        }
        LOGGER.debug("full service url : " + fullUrl);
        return fullUrl;
    }
    
    public String getBaseUrl() {
        return url;
    }

    public String getStatus() {
        return status;
    }

    public String getAuthenticationId() {
        return authenticationId;
    }
    
    @Override
    public int hashCode() {
        return new HashCodeBuilder(97, 39).append(authenticationId).append(status).append(url).toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        if (obj.getClass() != getClass()) {
            return false;
        }
        TVUrl rhs = (TVUrl) obj;
        return new EqualsBuilder().append(authenticationId, rhs.authenticationId)
                .append(url, rhs.url)
                .append(status, rhs.status)
                .isEquals();
    }
}
