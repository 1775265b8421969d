/*
 * Holds the string keys, labels, file paths, SOAP message templates and locale mappings shared
 * across the agent modules, grouped into nested holder classes by use. Most values are
 * compile-time string literals. The paths in LocalResourceUrls, however, are built when that class
 * initializes, from the Keycloak theme root, SasidpUtils.getSasIdpVersion and the kc.home.dir
 * system property. SasidpUtils in turn falls back to LocalResourceUrls values, so the two classes
 * depend on each other at initialization. Only PackageVersion and LanguageISOCodes declare no
 * constructor and so can be instantiated.
 */
package com.drametix.keycloak.agent.commons.common;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.keycloak.services.Urls;

public final class Constants {

    /**
     * Throwing, rather than only being private, also makes construction through reflection fail.
     */
    private Constants() {
        throw new IllegalAccessError("Utility class");
    }

    public static final String AUTH_USER_INFO = "AUTH_USER_INFO";
    public static final String CUSTOMIZATION = "CUSTOMIZATION";
    public static final String ORG_ID = "orgId";
    public static final String CUSTOMIZABLE = "customizable";
    public static final String RESOURCE_NAME = "resourceName";
    /**
     * The same header name in lower and capitalized case, as separate constants; a case-sensitive
     * lookup finds only the one whose case matches.
     */
    public static final String referer = "referer";
    public static final String Referer = "Referer";
    public static final String GTO_AUTH_CONTEXT = "GTO_AUTH_CONTEXT";
    public static final String RESOURCE_ID = "resourceId";
    public static final String LOGIN_PAGE_TIMEOUT = "loginPageTimeout";

    public static final String LOCALIZATION_STORE_URL = "localizationStoreUrl";
    public static final String LOCALIZATION_LISTING_URL = "localizationListingUrl";

    public static final String SAML_ID = "SAML-ID";

    /**
     * These values are exact, mixed-case literals such as GrIDsure, OTP and SMS, so any comparison
     * against them must keep that casing; PUSH is the one-letter string p.
     */
    public static final String PUSH = "p";
    public static final String GRID_SURE = "GrIDsure";
    public static final String CHALLENGE_RESPONSE = "challenge_response";
    public static final String QUICK_OTP = "OTP";
    public static final String SMS = "SMS";
    public static final String PASSWORD = "password";

    public static final String IS_OPERATOR_AUTH = "isOperatorAuth";
    public static final String SAS_USER = "sas_user";
    public static final String SAS_REMEMBER_USER_CHECKBOX = "sas_answer_checkbox";
    public static final String VISITID = "visitid";
    public static final String SIGNAL_COLLECTION_TIME = "signalCollectionTime";
    public static final String SIGNAL_COLLECTION_TIMEOUT = "signalCollectionTimeout";
    public static final String VERSION = "version";
    /**
     * The value starts with a hyphen, so appending it to a name needs no separator.
     */
    public static final String STA = "-STA";
    public static final String SUBMITTED = "submitted";
    public static final String X_FORWARD_FOR = "X-Forwarded-For";
    public static final String DEBUG = "debugMode";
    public static final String LOCALIZATION_FALLBACK_LISTING_URL = "localizationFallbackListingUrl";
    public static final String LOCALIZATION_FALLBACK_BUCKET_URL = "localizationFallbackBucketUrl";
    public static final String CONTENT_SECURITY_POLICY = "contentSecurityPolicy";
    public static final String CURRENT_YEAR = "currentYear";
    public static final String LOGIN_HINT_PARAM_TYPE = "login_hint_param_type";
    public static final String NOTIFICATION_TIMEOUT = "notificationTimeout";
    public static final String SHOW_ADD_AUTHENTICATOR_LINK = "showAddAuthenticatorLink";


    public static final String SAS_USER_PROVIDER = "sas-user-provider";

    /**
     * The strings ending in _KEY, together with JWT_TOKEN, are property names, while the LABEL and
     * HELP_TEXT strings beside each are display text. Only the key strings must stay stable for
     * existing configurations to match.
     */
    public static final String SAS_API_URL_LABEL = "SAS API Base URL";
    public static final String SAS_API_URL_HELP_TEXT = "The base URL for SAS REST API.";
    public static final String ORG_ID_LABEL = "Organization Code";
    public static final String ORG_ID_HELP_TEXT = "The organization code of SAS Virtual Server.";
    public static final String JWT_TOKEN = "sas.api.jwt.token";
    public static final String JWT_LABEL = "JWT Token";
    public static final String JWT_HELP_TEXT = "SAS JWT token for agent communication.";
    /**
     * The value includes the curly braces, so text must contain exactly {orgCode}, braces and case
     * included, to match it.
     */
    public static final String ORG_CODE = "{orgCode}";
    public static final String SAS_SERVICE_PROVIDER_NAME = "sas-service";

    /**
     * Property names use a dotted lowercase form, distinct from their labels; the help text for
     * BSIDKEY states that it accepts either a path or file content.
     */
    public static final String BSIDKEY = "agent.bsidkey";
    public static final String TV_URL_KEY = "tokenvalidator.url";
    public static final String SAS_API_URL_KEY = "sas.api.base.url";
    public static final String ORG_ID_KEY = "org.code";
    public static final String BSIDKEY_LABEL = "Agent BSID Key";
    public static final String BSIDKEY_HELPTEXT = "Path or content of SAS encryption file required for remote authentication agents.";
    public static final String TV_URL_LABEL = "Token Validator URL";
    public static final String TV_URL_HELP_TEXT = "Token Validator URL.";
    public static final String OTP_AUTO_TRIGGER_ENABLED_KEY = "otp.autotrigger.enabled";
    public static final String OTP_AUTO_TRIGGER_ENABLED_LABEL = "OTP Auto Trigger Enabled";
    public static final String OTP_AUTO_TRIGGER_ENABLED_HELPTEXT = "Enable OTP Auto trigger.";
    public static final String USER_ID_MAPPER_KEY = "user.id.mapper";
    public static final String USER_ID_MAPPER_LABEL = "User Id Mapper";
    public static final String USER_ID_MAPPER_HELPTEXT = "User Id Mapper";

    public static final String DRAMETIX_OTP_FORM_DISPLAY_TYPE = "DrameTix Authentication Form";
    public static final String DRAMETIX_OTP_FORM_HELPTEXT = "DrameTix Authentication Form";
    /**
     * Spaced display labels. USER_ID, FIRST_NAME, LAST_NAME and EMAIL_ADDRESS share simple names
     * with SASUserAttributes constants but have different values, for example User Id here versus
     * UserId there, while DESIRED_ALIAS3 and DESIRED_ALIAS4 equal SASUserAttributes.ALIAS3 and
     * ALIAS4.
     */
    public static final String ORGANIZATION_CODE = "Organization Code";
    public static final String ADDRESS1 = "Address1";
    public static final String CITY = "City";
    public static final String COUNTRY = "Country";
    public static final String USER_ID = "User Id";
    public static final String FIRST_NAME = "First Name";
    public static final String LAST_NAME = "Last Name";
    public static final String EMAIL_ADDRESS = "Email Address";
    public static final String MESSAGE = "Message";
    public static final String MOBILE = "Mobile";
    public static final String STATE = "State";
    public static final String TELEPHONE = "Telephone";
    public static final String ZIP = "Zip";
    public static final String DESIRED_ALIAS3 = "Alias3";
    public static final String DESIRED_ALIAS4 = "Alias4";
    public static final String EXTENSION = "Extension";
    public static final String SELECTED_PLUGIN_LOCALE = "selectedPluginLocale";
    public static final String IS_LOCALIZATION_ENABLED = "isLocalizationEnabled";
    public static final String KEYCLOAK_SUPPORTED_LOCALES = "keycloakSupportedLocales";
    /**
     * SasidpUtils passes BROWSER_FLOW as the binding name for a client flow override and tests
     * lowercased flow aliases for USERID_FLOW and LDAP_FLOW. Those two values must therefore stay
     * lowercase, or the check could never match.
     */
    public static final String BROWSER_FLOW = "browser";
    public static final String USERID_FLOW = "useridprovided";
    public static final String LDAP_FLOW = "ldap";
    public static final String OIDC_LOCALE_CLAIM = "locale";
    public static final String USER_LOCALE = "userLocale";
    public static final String EMAIL = "email";

    /**
     * The non-literal fields are computed in textual order when this class first initializes, so
     * LOCAL_RESOURCE_PATH and VERSION_PARAM must stay above the fields that use them; a
     * simple-name forward reference would not compile. Literal fields such as LOGIN_PAGE_TITLE,
     * DEFAULT_LANG and UI_LOCALES are compile-time constants, so reading them does not trigger
     * that initialization.
     */
    public static final class LocalResourceUrls {
        private LocalResourceUrls() {
        }

        /**
         * Only the path part of the theme root, built on an empty base URI, is kept, so every
         * derived value is a server-relative path with no scheme or host.
         */
        private static final String LOCAL_RESOURCE_PATH = Urls.themeRoot(URI.create("")).getPath();

        /**
         * Read once at initialization, so the tag is fixed for the life of the process: with
         * SAS_KEYCLOAK_VER unset it is ?v=1.0, and with 2.4.0 it is ?v=2.4.0.
         */
        private static String VERSION_PARAM = "?v=" + SasidpUtils.getSasIdpVersion();

        /**
         * Each asset path is the theme-root path plus a fixed file path plus VERSION_PARAM, so the
         * URL text changes whenever the version changes.
         */
        public static final String BCK_GROUND_IMG = LOCAL_RESOURCE_PATH + "/login/sas-login-ui/img/background.jpg"
                + VERSION_PARAM;
        public static final String TOP_BANNER_IMG = LOCAL_RESOURCE_PATH + "/login/sas-login-ui/img/top_banner.png"
                + VERSION_PARAM;
        public static final String LANG_FILE = LOCAL_RESOURCE_PATH + "/login/sas-login-ui/js/en_local_default.json"
                + VERSION_PARAM;
        public static final String CSS_STYLE = LOCAL_RESOURCE_PATH + "/login/sas-login-ui/css/custom.css"
                + VERSION_PARAM;
        public static final String FAV_ICON = LOCAL_RESOURCE_PATH + "/login/sas-login-ui/img/bsid.ico" + VERSION_PARAM;
        public static final String COMPANY_LOGO = LOCAL_RESOURCE_PATH + "/login/sas-login-ui/img/company_logo.png"
                + VERSION_PARAM;
        public static final String OPERATOR_BCK_GROUND_IMG = LOCAL_RESOURCE_PATH
                + "/login/sas-login-ui/img/background_operator.jpg" + VERSION_PARAM;
        public static final String OPERATOR_CUSTOM_CSS = LOCAL_RESOURCE_PATH + "/login/sas-login-ui/css/operator_styles.css"
                + VERSION_PARAM;

        /**
         * A directory prefix that ends in a slash and has no version query;
         * SasidpUtils.getLocalizationStoreUrl uses it when LOCALIZATION_STORE_URL is unset or
         * empty.
         */
        public static final String MOCK_LOCALIZATION_STORE_URL = LOCAL_RESOURCE_PATH + "/login/sas-login-ui/langs/";
        /**
         * The fallback for SasidpUtils.getLocalizationListingUrl; unlike the store prefix, it
         * carries the version query.
         */
        public static final String MOCK_LOCALIZATION_LISTING_URL = LOCAL_RESOURCE_PATH
                + "/login/sas-login-ui/langs/lang-list.xml" + VERSION_PARAM;

        public static final String LOGIN_PAGE_TITLE = "login-page-title";
        public static final String LOGIN_PAGE_TITLE_STA = "login-page-title-sta";

        /**
         * Absolute filesystem paths, unlike the server-relative URL paths above; both depend on
         * getAppRootPath succeeding at initialization.
         */
        public static final String THEME_PATH = getAppRootPath() + "/themes/sas-login-ui/login/resources/langs";
        public static final String DEFAULT_LANG = "en";

        public static final String UI_LOCALES = "ui_locales";

        public static final String DEFAULT_FONT_PATH = getAppRootPath() + "/themes/sas-login-ui/login/resources/fonts";

        /**
         * Resolves kc.home.dir to an absolute, normalized path, so a relative value such as ./kc
         * becomes a full path with the dot segment removed. If the property is not set, Paths.get
         * receives null and throws. The class then fails to initialize, and every later use of it
         * fails as well.
         */
        private static String getAppRootPath() {
            String path = System.getProperty("kc.home.dir");
            return Paths.get(path).toAbsolutePath().normalize().toString();
        }
    }

    /**
     * Names of attributes passed to page views; LOCALE_PARAM and LOGIN_HINT_PARAM are also query
     * parameter names, and SasidpUtils reads LOCALE_PARAM from the request query string.
     */
    public static final class PageViewAttributes {

        private PageViewAttributes() {
        }

        public static final String USERNAME_FROM_SAML_REQUEST = "usernamefromsamlreq";
        public static final String PUSH_HIDDEN = "pushHidden";
        public static final String ERROR_CODE = "errorCode";
        public static final String NO_ERROR = "noError";
        public static final String CHALLENGE_TEXT_KEY = "challengeTextKey";
        public static final String CHALLENGE_TEXT = "challengeText";
        public static final String LOCALE_PARAM = "kc_locale";
        public static final String LOGIN_HINT_PARAM = "login_hint";
        public static final String ALLOW_SWITCH_USER = "allowSwitchUser";
    }

    /**
     * SOAP 1.2 request bodies and the tag markers around their results; the agent id strings are
     * opaque codes kept as text, not numbers.
     */
    public static final class TokenValidator {
        private TokenValidator() {
        }

        public static final String LOCATION = "Location";
        public static final String DEFAULT_AGENT_ID = "30";
        public static final String SHIBBOLETH_AGENT_ID = "14";
        public static final String PUSH_OTP_DISPATCH = "10";

        public static final int REVERT_TO_PRIMARY_AFTER_NO_OF_CALLS = 10;

        /**
         * Both values share the namespace declared for the blac prefix in the envelopes below,
         * with the operation name appended.
         */
        public static final String SOAP_AUTH_METHOD = "http://www.cryptocard.com/blackshield/AuthenticateToken";
        public static final String STATUS_METHOD = "http://www.cryptocard.com/blackshield/CheckServerStatus";

        /**
         * The envelope for the authenticate operation; its CRYPTOCardData element contains the
         * literal text CRYPTOCARD_DATA, so the string as declared carries no per-request data.
         */
        public static final String AUTH_SOAP =
                "<soap:Envelope" + " xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
                        + " xmlns:blac=\"http://www.cryptocard.com/blackshield/\">"
                        + "<soap:Header/><soap:Body><blac:AuthenticateToken><blac:CRYPTOCardData>" + "CRYPTOCARD_DATA"
                        + "</blac:CRYPTOCardData></blac:AuthenticateToken></soap:Body></soap:Envelope>";

        /**
         * The envelope for the status operation; its body is an empty CheckServerStatus element,
         * so it takes no input.
         */
        public static final String CHECK_STATUS_SOAP = "<soap:Envelope"
                + " xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:blac=\"http://www.cryptocard.com/blackshield/\">"
                + "<soap:Header/><soap:Body>" + "<blac:CheckServerStatus/>" + "</soap:Body></soap:Envelope>";

        /**
         * One start and end marker pair per operation, enclosing a result element; the markers
         * have no namespace prefix and must match element names exactly, including case.
         */
        public static final String AUTH_RESP_KEYSTART = "<AuthenticateTokenResult>";
        public static final String AUTH_RESP_KEYEND = "</AuthenticateTokenResult>";

        public static final String CHK_STATUS_KEYEND = "</CheckServerStatusResult>";
        public static final String CHK_STATUS_KEYSTART = "<CheckServerStatusResult>";
    }

    /**
     * Attribute names in a compact form with no spaces. Several share a simple name with
     * outer-class constants but differ in value, so code importing both must qualify which one it
     * means.
     */
    public static final class SASUserAttributes {
        private SASUserAttributes() {
        }

        public static final String UUID = "UUID";
        public static final String USER_ID = "UserId";
        public static final String FIRST_NAME = "FirstName";
        public static final String LAST_NAME = "LastName";
        public static final String NAME = "Name";
        public static final String EMAIL_ADDRESS = "EmailAddress";
        public static final String ALIAS = "Alias";
        public static final String ALIAS1 = "Alias1";
        public static final String ALIAS2 = "Alias2";
        public static final String ALIAS3 = "Alias3";
        public static final String ALIAS4 = "Alias4";
        public static final String GROUPS = "Groups";
        /**
         * The prefix shared by CUSTOM_ATTR1 to CUSTOM_ATTR3; a startsWith test against it is
         * case-sensitive.
         */
        public static final String CUSTOM_ATTR_PREFIX = "Custom";
        public static final String CUSTOM_ATTR1 = "Custom1";
        public static final String CUSTOM_ATTR2 = "Custom2";
        public static final String CUSTOM_ATTR3 = "Custom3";
        public static final String UPN = "UPN";
        public static final String USER_OBJECT_GUID = "UserObjectGUID";
        public static final String SAML_ACCOUNT = "SamlAccount";

    }

    /**
     * Not final, but the private constructor prevents subclassing from outside Constants.
     */
    public static class OidcRequestParams {
        private OidcRequestParams() {
        }

        /**
         * A prefix for login-session note names; appending a parameter name gives the full key,
         * for example client_request_param_ plus prompt gives client_request_param_prompt.
         */
        public static final String LOGIN_SESSION_NOTE_ADDITIONAL_REQ_PARAMS_PREFIX = "client_request_param_";
        public static final int ALLOWED_TIME_DRIFT_WINDOW = 120;
    }

    public static class AzureMfaRequestParams {
        private AzureMfaRequestParams() {
        }

        /**
         * id_token_hint and sub are the standard OpenID Connect request parameter name and JWT
         * subject claim name; the remaining constants are fixed message texts.
         */
        public static final String AZURE_AD_TOKEN = "id_token_hint";
        public static final String AZURE_AD_ID_TOKEN_HINT_PROVIDER_CLIENT_ID = "sub";
        public static final String INVALID_AZURE_MFA_REQUEST = "Azure MFA request is invalid";
        public static final String INVALID_AZURE_MFA_JWT_MSG = "Azure MFA request jwt token is invalid";
        public static final String INVALID_AZURE_MFA_JWT_SIGNATURE_MSG = "Azure MFA request jwt signature is invalid";
        public static final String AZURE_CANNOT_RETRIEVE_MFA_PUBLIC_KEYS = "Cannot retrieve Azure MFA public keys";
        public static final String VALID_AZURE_MFA_JWT_MSG = "Azure MFA request jwt token is valid";
        public static final String INVALID_AZURE_MFA_JWT_ERR_MSG = "Azure MFA request jwt token is invalid, " +
                "upn aittribute mising";
    }

    public static class EnvConstants {

        private EnvConstants() {
        }

        /**
         * The environment variable's name is this value, spelled NOTIFICATION_TIMOUT, which
         * differs from the constant's name; deployments must use the value's spelling.
         */
        public static final String NOTIFICATION_TIMEOUT_ENV = "NOTIFICATION_TIMOUT";

        public static final String ENV_DEBUG = "DEBUG";
        /**
         * SasidpUtils.getSasIdpVersion reads this variable, and the two localization variables
         * below feed getLocalizationStoreUrl and getLocalizationListingUrl.
         */
        public static final String SAS_KEYCLOAK_VER = "SAS_KEYCLOAK_VER";

        public static final String LOCALIZATION_STORE_URL = "LOCALIZATION_STORE_URL";
        public static final String LOCALIZATION_LISTING_URL = "LOCALIZATION_LISTING_URL";

        public static final String LOGIN_PAGE_TIMEOUT_ENV = "LOGIN_PAGE_TIMEOUT";
        public static final String SIGNAL_COLLECTION_TIMEOUT_ENV = "SIGNAL_COLLECTION_TIMEOUT";

    }

    /**
     * MANIFEST_PATH is the standard JAR manifest location; APPLICATION_VERSION is a mutable static
     * shared across the JVM that starts at 1.0.0.
     */
    public static class PackageVersion {
        public static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";
        public static final String SAS_JAR_ENTRY_NAME = "SAS Authenticator";
        public static final String VERSION_PROPERTY = "version";
        public static String APPLICATION_VERSION = "1.0.0";
    }

    public static final class LanguageISOCodes {

        // Lowercase language codes mapped to the codes in use; "no" and "nb" map to each other
        public static final Map<String, String> SUPPORTED_LOCALES = initMap();

        /**
         * Builds the map once during class initialization and wraps it read-only, so put or remove
         * on SUPPORTED_LOCALES throws UnsupportedOperationException. Keys are lowercase, so
         * callers must lowercase before lookup: zh-TW misses, zh-tw returns zh-TW, and an unlisted
         * code such as pt returns null.
         */
        private static Map<String, String> initMap() {
            Map<String, String> map = new HashMap<>();
            map.put("en", "en");
            map.put("cs", "cs");
            map.put("da", "da");
            map.put("de", "de");
            map.put("es", "es");
            map.put("fr", "fr");
            map.put("it", "it");
            map.put("ja", "ja");
            map.put("no", "nb");
            map.put("nb", "no");
            map.put("nl", "nl");
            map.put("sv", "sv");
            map.put("fi", "fi");
            map.put("ko", "ko");
            // Only the Chinese entries differ in case between key and value, restoring the
            // uppercase region subtag.
            map.put("zh-cn", "zh-CN");
            map.put("zh-tw", "zh-TW");

            return Collections.unmodifiableMap(map);
        }
    }

}
