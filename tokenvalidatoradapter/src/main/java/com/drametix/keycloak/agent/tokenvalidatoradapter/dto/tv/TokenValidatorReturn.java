/*
 * Maps the integer codes of a token validator result to named constants. AUTH_FAILURE is the
 * fallback both for a null string and for a code that NamedEnumHelper.get does not resolve.
 */
package com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv;

import com.drametix.keycloak.agent.commons.common.IntEnum;
import com.drametix.keycloak.agent.commons.common.NamedEnumHelper;

public enum TokenValidatorReturn implements IntEnum {
    AUTH_FAILURE(0),
    AUTH_SUCCESS(1),
    CHALLENGE(2),
    SERVER_PIN_PROVIDED(3),
    USER_PIN_CHANGE(4),
    OUTER_WINDOW_AUTH(5),
    CHANGE_STATIC_PASSWORD(6),
    STATIC_CHANGE_FAILED(7),
    PIN_CHANGE_FAILED(8),
    PUSH_OTP_REJECTED(9),
    PUSH_OTP_DISPATCH(10),
    /**
     * Codes run from 0 to 10 and then 12; 11 has no constant.
     */
    IPADDRESS_OUTSIDE_RANGE_DENIED(12);

    private int value;

    TokenValidatorReturn(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static TokenValidatorReturn getTokenValidatorReturn(int intValue) {
        TokenValidatorReturn tvr = AUTH_FAILURE;
        IntEnum obj = NamedEnumHelper.get(intValue, values());
        if (obj != null) {
            tvr = (TokenValidatorReturn) obj;
        }
        return tvr;
    }

    /**
     * Integer.valueOf throws NumberFormatException for text that is not a decimal integer, such as
     * "abc"; only null is turned into AUTH_FAILURE here.
     */
    public static TokenValidatorReturn getEnum(String strValue) {
        if (strValue == null) {
            return AUTH_FAILURE;
        }
        return getTokenValidatorReturn(Integer.valueOf(strValue).intValue());
    }
}
