/*
 * Exercises the static helpers of SasidpUtils and the values in Constants. These cover resource
 * paths built from the kc.home.dir property and Keycloak's theme root, version and localization
 * URLs, the stored SPS URL, locale choice, browser-flow detection, session notes, form parameters
 * and VersionInfo's fallback version. Mockito deep stubs let each test stub only the chain of
 * Keycloak calls a helper reads.
 */
package com.drametix.keycloak.agent.commons.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.models.KeycloakContext;
import org.keycloak.services.Urls;

class SasidpUtilsTest {

    @Test
    void resourceUrlsAndLocalesFollowKeycloakHomeAndVersion() {
        // kc.home.dir must be set for the test run; if it is unset, getProperty returns null and
        // Paths.get throws NullPointerException.
        String home = Paths.get(System.getProperty("kc.home.dir")).normalize().toString();
        assertTrue(Constants.LocalResourceUrls.THEME_PATH.startsWith(home + "/themes/"));
        assertTrue(Constants.LocalResourceUrls.DEFAULT_FONT_PATH.startsWith(home + "/themes/"));
        // Urls.themeRoot of an empty base URI gives only the path part of the theme root, so the
        // CSS path can be compared by prefix.
        String root = Urls.themeRoot(URI.create("")).getPath();
        assertTrue(Constants.LocalResourceUrls.CSS_STYLE.startsWith(root + "/login/"));
        // The query suffix is the same string that getSasIdpVersion returns below.
        assertTrue(Constants.LocalResourceUrls.CSS_STYLE.endsWith("?v=2.1.0build7"));
        // SUPPORTED_LOCALES maps lowercase tags to the codes in use: "zh-cn" to "zh-CN", and "no"
        // to "nb".
        assertEquals("zh-CN", Constants.LanguageISOCodes.SUPPORTED_LOCALES.get("zh-cn"));
        assertEquals("nb", Constants.LanguageISOCodes.SUPPORTED_LOCALES.get("no"));
    }

    @Test
    void versionAndLocalizationUrlsFallBackToTheTheme() {
        assertEquals("2.1.0build7", SasidpUtils.getSasIdpVersion());
        assertTrue(SasidpUtils.getLocalizationStoreUrl().endsWith("/langs/"));
        assertEquals(Constants.LocalResourceUrls.MOCK_LOCALIZATION_LISTING_URL, SasidpUtils.getLocalizationListingUrl());
    }

    @Test
    void spsUrlKeepsSchemeHostAndPort() {
        SasidpUtils.setSpsUrl("https://sps.example:8443/path?x=1");
        assertEquals("https://sps.example:8443", SasidpUtils.getSpsUrl());
        // An empty string leaves the previous value in place. The value is static, so the order of
        // these calls matters.
        SasidpUtils.setSpsUrl("");
        assertEquals("https://sps.example:8443", SasidpUtils.getSpsUrl());
        // When the URL has no port, none is added.
        SasidpUtils.setSpsUrl("http://sps.example/status");
        assertEquals("http://sps.example", SasidpUtils.getSpsUrl());
        // Text that is not a URL resets the stored value to "".
        SasidpUtils.setSpsUrl("no url");
        assertEquals("", SasidpUtils.getSpsUrl());
    }

    @Test
    void requestLocaleTakesKcLocaleFirst() {
        AuthenticationFlowContext context = mock(AuthenticationFlowContext.class, RETURNS_DEEP_STUBS);
        // The helper is expected to ask the session to resolve the locale with a null argument;
        // here that gives German.
        when(context.getSession().getContext().resolveLocale(null)).thenReturn(Locale.GERMAN);
        MultivaluedMap<String, String> query = new MultivaluedHashMap<>();
        when(context.getHttpRequest().getUri().getQueryParameters()).thenReturn(query);
        // With no kc_locale query parameter, the session's locale "de" is used and the locale does
        // not count as changed.
        assertEquals("de", SasidpUtils.getSelectedPluginLocale(context));
        assertFalse(SasidpUtils.isLocaleChanged(context));

        // This mutates the same map the stub returns, so both helpers now see kc_locale=fr.
        query.add("kc_locale", "fr");
        assertEquals("fr", SasidpUtils.getSelectedPluginLocale(context));
        assertTrue(SasidpUtils.isLocaleChanged(context));
    }

    @Test
    void browserFlowComesFromTheRealmOrTheClientOverride() {
        AuthenticationFlowContext context = mock(AuthenticationFlowContext.class, RETURNS_DEEP_STUBS);
        // While no client override is stubbed, the realm's browser-flow alias decides which kind
        // of flow this is.
        when(context.getRealm().getBrowserFlow().getAlias()).thenReturn("My-UserIdProvided-Flow");
        assertTrue(SasidpUtils.isUserIdProvidedAuthflow(context));
        assertFalse(SasidpUtils.isLdapAuthflow(context));

        // Once the client names an override flow id, the helpers look that flow up by id and use
        // its alias instead, so "LDAP browser" flips both results.
        when(context.getAuthenticationSession().getClient().getAuthenticationFlowBindingOverride("browser"))
                .thenReturn("flow-id");
        when(context.getRealm().getAuthenticationFlowById("flow-id").getAlias()).thenReturn("LDAP browser");
        assertFalse(SasidpUtils.isUserIdProvidedAuthflow(context));
        assertTrue(SasidpUtils.isLdapAuthflow(context));
    }

    @Test
    void sessionNotesAndFormParameters() {
        KeycloakContext keycloakContext = mock(KeycloakContext.class, RETURNS_DEEP_STUBS);
        when(keycloakContext.getAuthenticationSession().getUserSessionNotes()).thenReturn(Map.of("upn", "a@b"));
        assertEquals("a@b", SasidpUtils.getClaimFromSessionNote(keycloakContext, "upn"));
        // A key that is absent from the session notes gives null.
        assertNull(SasidpUtils.getClaimFromSessionNote(keycloakContext, "missing"));

        AuthenticationFlowContext context = mock(AuthenticationFlowContext.class, RETURNS_DEEP_STUBS);
        MultivaluedMap<String, String> form = new MultivaluedHashMap<>();
        when(context.getHttpRequest().getDecodedFormParameters()).thenReturn(form);
        // With no media type, the helper returns null instead of the form. With the
        // form-urlencoded type, it returns the very same map instance.
        when(context.getHttpRequest().getHttpHeaders().getMediaType()).thenReturn(null);
        assertNull(SasidpUtils.getDecodedFormParameters(context));
        when(context.getHttpRequest().getHttpHeaders().getMediaType()).thenReturn(MediaType.APPLICATION_FORM_URLENCODED_TYPE);
        assertSame(form, SasidpUtils.getDecodedFormParameters(context));
    }

    @Test
    void packageVersionFallsBackWithoutTheNamedSection() {
        // Without the named manifest section, getPackageVersion falls back to "1.0.0".
        assertEquals("1.0.0", VersionInfo.getPackageVersion());
    }
}
