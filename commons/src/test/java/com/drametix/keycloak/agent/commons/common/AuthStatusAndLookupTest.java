/*
 * Runs every AuthStatus constant through each of the enum's boolean predicates and compares the
 * set it accepts with the expected one. It also checks that NamedEnumHelper.get finds a constant
 * in a given array, either by name or by int value. The lookup uses a local enum in which one name
 * and value pair appears twice, so the result shows which match is returned.
 */
package com.drametix.keycloak.agent.commons.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AuthStatusAndLookupTest {

    /**
     * Filters the full EnumSet, so a predicate is judged on every constant. The result is a Set,
     * so the comparison ignores declaration order.
     */
    private static Set<AuthStatus> matching(Predicate<AuthStatus> predicate) {
        return EnumSet.allOf(AuthStatus.class).stream().filter(predicate).collect(Collectors.toSet());
    }

    @Test
    void predicatesCoverTheFiveStatuses() {
        assertEquals(Set.of(AuthStatus.Pending), matching(AuthStatus::isPending));
        assertEquals(Set.of(AuthStatus.Processing), matching(AuthStatus::isProcessing));
        assertEquals(Set.of(AuthStatus.Pending, AuthStatus.Processing), matching(AuthStatus::isPendingOrProcessing));
        assertEquals(Set.of(AuthStatus.Verified, AuthStatus.VerifiedInSession, AuthStatus.Failed),
                matching(AuthStatus::isCompleted));
        assertEquals(Set.of(AuthStatus.Verified), matching(AuthStatus::isVerified));
        // Unlike isCompleted, whose complement would be only Pending and Processing, this
        // predicate also holds for Failed.
        assertEquals(Set.of(AuthStatus.Pending, AuthStatus.Failed, AuthStatus.Processing),
                matching(AuthStatus::isPendingFailedOrProcessing));
    }

    private enum Code implements NamedEnum, IntEnum {
        /**
         * AGAIN repeats FIRST's name and value, so "one" and 1 each match two constants. The
         * assertions expect FIRST, the earlier constant in values() order.
         */
        FIRST("one", 1), SECOND("two", 2), AGAIN("one", 1);

        private final String name;
        private final int value;

        Code(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }
    }

    @Test
    void lookUpByNameAndValueTakesTheFirstMatch() {
        assertEquals(Code.FIRST, NamedEnumHelper.get("one", Code.values()));
        assertEquals(Code.SECOND, NamedEnumHelper.get(2, Code.values()));
        assertEquals(Code.FIRST, NamedEnumHelper.get(1, Code.values()));
        // "One" differs from "one" only in case and still gives null, so the name match is
        // case-sensitive.
        assertNull(NamedEnumHelper.get("One", Code.values()));
        // A null literal cannot bind to the int overload, so this call goes to the name lookup.
        assertNull(NamedEnumHelper.get(null, Code.values()));
        assertNull(NamedEnumHelper.get(3, Code.values()));
    }
}
