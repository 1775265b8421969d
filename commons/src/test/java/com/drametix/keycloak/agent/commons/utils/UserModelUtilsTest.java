/*
 * Checks that updateUserWithUserAttributes looks a login name up as a username or as an email in
 * the realm's UserProvider and sets the user it finds on the flow context. When neither lookup
 * finds a user, nothing is set. The constructor's stubbing runs again for each test, because JUnit
 * makes a new instance per test method by default.
 */
package com.drametix.keycloak.agent.commons.utils;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;

class UserModelUtilsTest {
    /**
     * Deep stubs let context.getSession().users() be stubbed as one chain in the constructor.
     */
    private final AuthenticationFlowContext context = mock(AuthenticationFlowContext.class, RETURNS_DEEP_STUBS);
    private final UserProvider users = mock(UserProvider.class);
    private final RealmModel realm = mock(RealmModel.class);
    private final UserModel user = mock(UserModel.class);

    UserModelUtilsTest() {
        when(context.getSession().users()).thenReturn(users);
        when(context.getRealm()).thenReturn(realm);
    }

    @Test
    void userFoundByUsernameIsSetOnTheFlow() {
        when(users.getUserByUsername("bob", realm)).thenReturn(user);
        // An empty attribute map keeps the test on the lookup alone.
        UserModelUtils.updateUserWithUserAttributes(context, "bob", Map.of());
        verify(context).setUser(user);
    }

    @Test
    void userFoundByEmailIsSetOnTheFlow() {
        when(users.getUserByEmail("bob@example.com", realm)).thenReturn(user);
        UserModelUtils.updateUserWithUserAttributes(context, "bob@example.com", Map.of());
        verify(context).setUser(user);
    }

    @Test
    void noUserFoundSetsNothing() {
        // Neither lookup is stubbed, so the plain UserProvider mock returns null for both and
        // setUser must never be called.
        UserModelUtils.updateUserWithUserAttributes(context, "nobody", Map.of());
        verify(context, never()).setUser(any());
    }
}
