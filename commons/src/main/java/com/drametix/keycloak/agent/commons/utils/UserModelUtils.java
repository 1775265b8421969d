/*
 * Looks up the Keycloak user for a login name in the flow's realm, first by username and then by
 * email, and sets that user on the flow context when found.
 */
package com.drametix.keycloak.agent.commons.utils;

import java.util.Map;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;

public final class UserModelUtils {
    private static final Logger LOGGER = Logger.getLogger(UserModelUtils.class.getName());

    private UserModelUtils() {
    }

    public static void updateUserWithUserAttributes(final AuthenticationFlowContext context, final String username, Map<String, String> userAttributes) {
        UserProvider userProvider = context.getSession().users();
        UserModel user = userProvider.getUserByUsername(username, context.getRealm());

        if (user == null) {
            user = userProvider.getUserByEmail(username, context.getRealm());
        }

        // When neither lookup finds a user, no user is created and the context's user is left as
        // it was.
        if (user == null) {
            LOGGER.debugv("user not found, adding user...");
            return;
        }

        context.setUser(user);
    }
}
