/*
 * Provides linear searches over an array that return the first element whose name or int value
 * matches. They return null when nothing matches or the array (or name) is null.
 */
package com.drametix.keycloak.agent.commons.common;

public final class NamedEnumHelper {
    private NamedEnumHelper() {
    }

    public static NamedEnum get(String name, NamedEnum[] values) {
        NamedEnum res = null;
        if (name != null && values != null) {
            for (NamedEnum val : values) {
                // The match is case-sensitive and the first duplicate wins; a null element in the
                // array throws NullPointerException here.
                if (name.equals(val.getName())) {
                    res = val;
                    break;
                }
            }
        }
        return res;
    }

    public static IntEnum get(int value, IntEnum[] values) {
        IntEnum res = null;
        if (values != null) {
            for (IntEnum item : values) {
                if (value == item.getValue()) {
                    res = item;
                    break;
                }
            }
        }
        return res;
    }
}
