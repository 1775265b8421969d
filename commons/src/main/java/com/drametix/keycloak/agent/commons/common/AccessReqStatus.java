/*
 * Five constants with no behaviour; reordering them changes their ordinal() values.
 */
package com.drametix.keycloak.agent.commons.common;

public enum AccessReqStatus {

    Initiated,
    Accepted,
    Failed,
    InProgress,
    AcceptedWithWarning;

}
