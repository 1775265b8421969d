/*
 * Holds one authentication outcome: the token type used, its status, and a millisecond timestamp
 * that defaults to the object's creation time. The type has no setter, so the no-argument
 * constructor leaves both type and status null until only status is set later; the timestamp can
 * be overwritten at any time.
 */
package com.drametix.keycloak.agent.commons.common;

import com.google.common.base.MoreObjects;

public class SuccessAuthRecord {

    private TokenType authType;
    /**
     * Set from the wall clock at construction, so the two-argument constructor records "now"; the
     * three-argument constructor replaces it with the given value.
     */
    private long timestamp = System.currentTimeMillis();
    private AuthStatus authStatus;

    /**
     * default constructor
     */
    public SuccessAuthRecord() {
        //default constructor
    }

    public SuccessAuthRecord(TokenType authType, AuthStatus authStatus) {
        this.authType = authType;
        this.authStatus = authStatus;
    }

    public SuccessAuthRecord(TokenType authType, AuthStatus authStatus, long timeStamp) {
        this.authType = authType;
        this.timestamp = timeStamp;
        this.authStatus = authStatus;
    }

    /**
     * @return the authType
     */
    public TokenType getTokenType() {
        return authType;
    }

    public void setAuthStatus(AuthStatus authStatus) {
        this.authStatus = authStatus;
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("authType", authType).add("timestamp", timestamp)
                .add("authStatus", authStatus).toString();
    }
}
