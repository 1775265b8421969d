/*
 * Five authentication states plus predicates that group them. Failed counts both as completed and
 * in isPendingFailedOrProcessing. VerifiedInSession counts as completed, but isVerified is true
 * for Verified alone.
 */
package com.drametix.keycloak.agent.commons.common;

public enum AuthStatus {

    Pending,
    VerifiedInSession,
    Verified,
    Failed,
    Processing;

    public boolean isPending() {
        return this == Pending;
    }

    public boolean isProcessing() {
        return this == Processing;
    }

    public boolean isPendingOrProcessing() {
        return this == Pending || this == Processing;
    }

    public boolean isCompleted() {
        return this == Verified || this == VerifiedInSession || this == Failed;
    }

    public boolean isVerified() {
        return this == Verified;
    }

    public boolean isPendingFailedOrProcessing() {
        return this == Pending || this == Failed || this == Processing;
    }
}
