/*
 * Static helpers for Keycloak authentication flows. They select and detect the locale from the
 * kc_locale query parameter, identify the effective browser flow by its alias, and read
 * user-session notes and decoded form fields. Version and localization URLs come from environment
 * variables, with fallbacks taken from Constants.LocalResourceUrls, which itself calls
 * getSasIdpVersion during initialization. The class also keeps one JVM-wide value, the SPS URL,
 * written by setSpsUrl and read by getSpsUrl.
 */
package com.drametix.keycloak.agent.commons.common;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.models.KeycloakContext;

public final class SasidpUtils {

    private SasidpUtils() {
        throw new IllegalAccessError("Utility class");
    }

    private static String pushSpsUrl;

    /**
     * Returns empty text, never null, until a setSpsUrl call succeeds.
     */
    public static String getSpsUrl() {
        return (pushSpsUrl != null) ? pushSpsUrl : "";
    }

    /**
     * Keeps only the scheme, host and any explicit port; path, query and user info are dropped.
     * Null or empty input leaves the previous value in place. An unparsable URL, including one
     * with an unknown scheme, resets the value to empty text. A URL without an explicit port
     * stores no port, since getPort then returns -1.
     */
    public static void setSpsUrl(String spsUrl) {
        if (!StringUtils.isEmpty(spsUrl)) {
            try {
                URL reURL = new URL(spsUrl);
                StringBuilder sb = new StringBuilder();
                sb.append(reURL.getProtocol()).append("://").append(reURL.getHost());
                if (reURL.getPort() != -1) {
                    sb.append(":").append(reURL.getPort());
                }
                pushSpsUrl = sb.toString();
            } catch (MalformedURLException e) {
                pushSpsUrl = "";
            }
        }
    }

    /**
     * Strips every character other than letters, digits, dot and hyphen, so 2.1_rc+3 becomes
     * 2.1rc3. An unset variable gives 1.0, but a variable that is set and empty gives empty text.
     */
    public static String getSasIdpVersion() {
        String version = System.getenv(Constants.EnvConstants.SAS_KEYCLOAK_VER);
        if (version != null) {
            version = version.replaceAll("[^a-zA-Z0-9\\.-]", "");
            return version;
        } else {
            return "1.0";
        }
    }

    /**
     * Normalizes the end to exactly one slash: a/// becomes a/, and a becomes a/.
     */
    public static String getLocalizationStoreUrl() {
        String localizationStoreUrl = System.getenv(Constants.EnvConstants.LOCALIZATION_STORE_URL);
        if(StringUtils.isEmpty(localizationStoreUrl)){
            localizationStoreUrl = Constants.LocalResourceUrls.MOCK_LOCALIZATION_STORE_URL;
        }

        return localizationStoreUrl == null ? null : localizationStoreUrl.replaceFirst("/*$", "") + "/";
    }

    /**
     * Removes all trailing slashes and adds none; the fallback ends in the version query, so it
     * comes back unchanged.
     */
    public static String getLocalizationListingUrl() {
        String localizationListingUrl = System.getenv(Constants.EnvConstants.LOCALIZATION_LISTING_URL);
        if (StringUtils.isEmpty(localizationListingUrl)) {
            localizationListingUrl = Constants.LocalResourceUrls.MOCK_LOCALIZATION_LISTING_URL;
        }

        return localizationListingUrl == null ? null : localizationListingUrl.replaceFirst("/*$", "");
    }

    /**
     * The first kc_locale query value wins over the session's resolved locale tag, so with
     * kc_locale=de and kc_locale=fr the result is de. resolveLocale still runs even when the query
     * parameter decides the result.
     */
    public static String getSelectedPluginLocale(AuthenticationFlowContext context) {
        KeycloakContext keycloakContext = context.getSession().getContext();
        String selectedUserLocale = keycloakContext.resolveLocale(null).toLanguageTag();

        List<String> locale = context.getHttpRequest().getUri().getQueryParameters().get(Constants.PageViewAttributes.LOCALE_PARAM);
        if (locale != null) {
            return locale.get(0);
        }

        if (selectedUserLocale != null) {
            return selectedUserLocale;
        }
        return keycloakContext.getRealm().getDefaultLocale();
    }

    /**
     * True whenever kc_locale is present, even with an empty value; this agrees with the first
     * branch of getSelectedPluginLocale.
     */
    public static Boolean isLocaleChanged(AuthenticationFlowContext context) {
        return context.getHttpRequest().getUri().getQueryParameters().get(Constants.PageViewAttributes.LOCALE_PARAM) != null;
    }

    /**
     * Uses the client's override for the browser binding when one exists, otherwise the realm's
     * browser flow. It then tests whether the lowercased alias contains useridprovided, so an
     * alias such as MyUserIdProvidedFlow matches.
     */
    public static Boolean isUserIdProvidedAuthflow(AuthenticationFlowContext context) {
        String clientOverrideAuthFlow = context.getAuthenticationSession().getClient().getAuthenticationFlowBindingOverride(Constants.BROWSER_FLOW);
        String selectedAuthFlow = "";

        if(clientOverrideAuthFlow == null) {
            selectedAuthFlow = context.getRealm().getBrowserFlow().getAlias();
        } else {
            selectedAuthFlow = context.getRealm().getAuthenticationFlowById(clientOverrideAuthFlow).getAlias();
        }

        return selectedAuthFlow.toLowerCase().contains(Constants.USERID_FLOW);
    }

    /**
     * Resolves the flow the same way as isUserIdProvidedAuthflow but tests for ldap; one alias,
     * such as ldap-useridprovided, can satisfy both checks.
     */
    public static Boolean isLdapAuthflow(AuthenticationFlowContext context) {
        String clientOverrideAuthFlow = context.getAuthenticationSession().getClient().getAuthenticationFlowBindingOverride(Constants.BROWSER_FLOW);
        String selectedAuthFlow = "";

        if(clientOverrideAuthFlow == null) {
            selectedAuthFlow = context.getRealm().getBrowserFlow().getAlias();
        } else {
            selectedAuthFlow = context.getRealm().getAuthenticationFlowById(clientOverrideAuthFlow).getAlias();
        }

        return selectedAuthFlow.toLowerCase().contains(Constants.LDAP_FLOW);
    }

    /**
     * Returns null when there is no authentication session or the note is absent.
     */
    public static String getClaimFromSessionNote(KeycloakContext context, String claimName) {
        String sessionNoteValue = null;
        if (context.getAuthenticationSession() != null && context.getAuthenticationSession().getUserSessionNotes().containsKey(claimName)) {
                sessionNoteValue = context.getAuthenticationSession().getUserSessionNotes().get(claimName);
        }
        return sessionNoteValue;
    }

    /**
     * Returns null when the request has no Content-Type header, so callers must check for null
     * before reading fields.
     */
    public static MultivaluedMap<String, String> getDecodedFormParameters(AuthenticationFlowContext authFlowContext) {
        MultivaluedMap<String, String> decodedFormParameters = null;
        MediaType mediaType = authFlowContext.getHttpRequest().getHttpHeaders().getMediaType();
        if (mediaType != null){
            decodedFormParameters = authFlowContext.getHttpRequest().getDecodedFormParameters();
        }
        return decodedFormParameters;
    }

}
