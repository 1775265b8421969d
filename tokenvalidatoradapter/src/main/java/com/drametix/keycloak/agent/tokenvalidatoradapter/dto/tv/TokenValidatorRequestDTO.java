/*
 * Carries the fields of one request to a token validator, filled either field by field through
 * setters or assembled by the nested builder. The builder collects raw values and three boolean
 * flags. build() turns those flags, and a push marker in the passcode, into "1"-valued string
 * fields, then hands itself to the constructor, which copies every value across. Equality and hash
 * codes are computed reflectively over all fields. toString prints every field, with the passcode
 * masked character by character.
 */
package com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv;

import com.drametix.keycloak.agent.commons.common.Constants;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TokenValidatorRequestDTO {

    private String username;
    /**
     * passcode is masked in toString, and build() sets it to null when it carries the push marker.
     */
    private String passcode;
    private String state;
    private String attributes;
    private String challenge;
    private String challengedata;
    private String pushOtpAuthId;
    private String pushOtpSpsStatus;
    private String relyingParty;
    private String userIpAddress;
    private String ipAddress;
    /**
     * When built through the builder, isAgentOtgEnabled, isAgentTrustedUser and userTrustsDevice
     * hold either "1" or null; the setters accept any string.
     */
    private String isAgentOtgEnabled;
    private String isAgentTrustedUser;
    private String visitId;
    private String userTrustsDevice;
    /**
     * Holds whatever collection the builder or setter was given, so its runtime type decides how
     * equals compares it; reqAttr(String) always stores a HashSet.
     */
    private Collection<String> reqAttr;
    private String organizationIdentifier;
    private TVRequestType requestType;
    private TVRequestCredentialType credentialType;
    private String resourceName;
    private String isSasIdpConsoleRequest;
    private String globalAccessId;

    /**
     * Leaves every field null; the object is then filled through the setters.
     */
    public TokenValidatorRequestDTO() {
    }

    /**
     * Copies the builder's values but not its three boolean flags, which take effect only through
     * build(). Calling this public constructor directly on a builder therefore skips the push and
     * trust derivations.
     */
    public TokenValidatorRequestDTO(TokenValidatorRequestBuilder builder) {
        this.username = builder.usernameVal;
        this.passcode = builder.passcodeVal;
        this.state = builder.stateVal;
        this.attributes = builder.attributesVal;
        this.challenge = builder.challengeVal;
        this.challengedata = builder.challengedataVal;
        this.pushOtpAuthId = builder.pushOtpAuthIdVal;
        this.pushOtpSpsStatus = builder.pushOtpSpsStatusVal;
        this.relyingParty = builder.relyingPartyVal;
        this.userIpAddress = builder.userIpAddressVal;
        this.isAgentOtgEnabled = builder.isAgentOtgEnabledVal;
        this.isAgentTrustedUser = builder.agentUserTrustedVal;
        this.visitId = builder.visitIdVal;
        this.userTrustsDevice = builder.userTrustsDeviceVal;
        this.reqAttr = builder.reqAttrVal;
        this.organizationIdentifier = builder.organizationIdentifierVal;
        this.requestType = builder.tvRequestType;
        this.credentialType = builder.tvCredentialType;
        this.ipAddress = builder.ipAddress;
        this.resourceName = builder.resourceName;
        this.isSasIdpConsoleRequest = builder.isSasIdpConsoleRequest;
        this.globalAccessId = builder.globalAccessId;
    }

    /**
     * Collects values with chained setters. Nothing is derived or checked until build(), which
     * turns the boolean flags into string fields.
     */
    public static class TokenValidatorRequestBuilder {

        private String usernameVal;
        private String passcodeVal;
        private String stateVal;
        private String attributesVal;
        private String challengeVal;
        private String challengedataVal;
        private String pushOtpAuthIdVal;
        private String pushOtpSpsStatusVal;
        private String relyingPartyVal;
        private String userIpAddressVal;
        private String isAgentOtgEnabledVal;
        private String agentUserTrustedVal;
        private String visitIdVal;
        private String userTrustsDeviceVal;
        private Collection<String> reqAttrVal;
        private String organizationIdentifierVal;
        /**
         * These three flags are never copied into the DTO. build() folds them into
         * agentUserTrustedVal and userTrustsDeviceVal, which have no setter of their own.
         */
        private boolean agentUserTrusted;
        private boolean userRememberOptionChecked;
        private boolean userNameFromClientReq;
        private TVRequestType tvRequestType;
        private TVRequestCredentialType tvCredentialType;
        private String ipAddress;
        private String resourceName;
        private String isSasIdpConsoleRequest;
        private String globalAccessId;

        /**
         * Derives the flag strings just before construction, and each step only ever sets "1"
         * without clearing anything. Example: password(Constants.PUSH) followed by
         * isAgentOtgEnabled(false) still yields isAgentOtgEnabled "1" and passcode null, because
         * the push check runs here, after the setter. build() writes back into the builder, so a
         * second build() sees passcode already null while the earlier "1" stays.
         */
        public TokenValidatorRequestDTO build() {
            // The push marker is removed from passcode and signalled through isAgentOtgEnabledVal
            // instead.
            if (Constants.PUSH.equals(this.passcodeVal)) {
                isAgentOtgEnabledVal = "1";
                this.passcodeVal = null;
            }
            // A trusted agent user, or a username taken from the client request, marks both the
            // user and the device as trusted; the remember option marks only the device. Since
            // every branch only sets "1", the order of these checks does not change the result.
            if (agentUserTrusted) {
                agentUserTrustedVal = "1";
                userTrustsDeviceVal = "1";
            }
            if (userRememberOptionChecked) {
                userTrustsDeviceVal = "1";
            }
            if (userNameFromClientReq) {
                agentUserTrustedVal = "1";
                userTrustsDeviceVal = "1";
            }
            return new TokenValidatorRequestDTO(this);
        }

        public TokenValidatorRequestBuilder username(String username) {
            this.usernameVal = username;
            return this;
        }

        /**
         * Unlike the other setters, a null challenge leaves any earlier value in place instead of
         * clearing it.
         */
        public TokenValidatorRequestBuilder challenge(String challenge) {
            if (challenge != null) {
                this.challengeVal = challenge;
            }
            return this;
        }

        public TokenValidatorRequestBuilder challengeData(String challengeData) {
            this.challengedataVal = challengeData;
            return this;
        }

        /**
         * Named password but fills passcodeVal, which build() then inspects for the push marker.
         */
        public TokenValidatorRequestBuilder password(String passcode) {
            this.passcodeVal = passcode;
            return this;
        }

        public TokenValidatorRequestBuilder state(String state) {
            this.stateVal = state;
            return this;
        }

        public TokenValidatorRequestBuilder relyingParty(String relyingParty) {
            this.relyingPartyVal = relyingParty;
            return this;
        }

        public TokenValidatorRequestBuilder userIpAddress(String userIpAddress) {
            this.userIpAddressVal = userIpAddress;
            return this;
        }

        public TokenValidatorRequestBuilder ipAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        /**
         * false stores null rather than "0", so the flag is either "1" or absent; build() can
         * still raise it to "1" for a push passcode.
         */
        public TokenValidatorRequestBuilder isAgentOtgEnabled(boolean isAgentOtgEnabled) {
            this.isAgentOtgEnabledVal = isAgentOtgEnabled ? "1" : null;
            return this;
        }

        public TokenValidatorRequestBuilder attributes(String attributes) {
            this.attributesVal = attributes;
            return this;
        }

        public TokenValidatorRequestBuilder visitId(String visitId) {
            this.visitIdVal = visitId;
            return this;
        }

        public TokenValidatorRequestBuilder pushOtpAuthId(String pushOtpAuthId) {
            this.pushOtpAuthIdVal = pushOtpAuthId;
            return this;
        }

        public TokenValidatorRequestBuilder pushOtpSpsStatus(String pushOtpSpsStatus) {
            this.pushOtpSpsStatusVal = pushOtpSpsStatus;
            return this;
        }

        public TokenValidatorRequestBuilder organizationIdentifier(String organizationIdentifier) {
            this.organizationIdentifierVal = organizationIdentifier;
            return this;
        }

        /**
         * Only records the flag; the string fields it affects are set in build().
         */
        public TokenValidatorRequestBuilder isAgentUserTrusted(boolean isAgentUserTrusted) {
            this.agentUserTrusted = isAgentUserTrusted;
            return this;
        }

        public TokenValidatorRequestBuilder tvRequestType(TVRequestType tvRequestType) {
            this.tvRequestType = tvRequestType;
            return this;
        }

        public TokenValidatorRequestBuilder tvRequestCredentialType(TVRequestCredentialType tvRequestCredentialType) {
            this.tvCredentialType = tvRequestCredentialType;
            return this;
        }

        public TokenValidatorRequestBuilder isUserNameFromClientReq(boolean isUserNameFromClientReq) {
            this.userNameFromClientReq = isUserNameFromClientReq;
            return this;
        }

        public TokenValidatorRequestBuilder isUserRememberOptionChecked(boolean isUserRememberOptionChecked) {
            this.userRememberOptionChecked = isUserRememberOptionChecked;
            return this;
        }

        /**
         * Splits on commas with no trimming, and the HashSet drops duplicates: "a, b,a" gives
         * {"a", " b"}. Null or empty input gives an empty set, never null.
         */
        public TokenValidatorRequestBuilder reqAttr(String requestedAttributes) {
            Collection<String> userAttributes = new HashSet<>();
            if (StringUtils.isNotEmpty(requestedAttributes)) {
                userAttributes = new HashSet<>(Arrays.asList(requestedAttributes.split(",")));
            }
            this.reqAttrVal = userAttributes;
            return this;
        }

        /**
         * Stores the given collection as it is, null included, and replaces any set built by the
         * String overload.
         */
        public TokenValidatorRequestBuilder reqAttr(Collection<String> reqAttr) {
            this.reqAttrVal = reqAttr;
            return this;
        }

        public TokenValidatorRequestBuilder resourceName(String resourceName) {
            this.resourceName = resourceName;
            return this;
        }
        
        /**
         * Takes the value as a string and passes it through unchanged, unlike the boolean-driven
         * flags.
         */
        public TokenValidatorRequestBuilder isSasIdpConsoleRequest(String sasIdpConsoleRequest) {
        	this.isSasIdpConsoleRequest = sasIdpConsoleRequest;
        	return this;
        }

        public TokenValidatorRequestBuilder globalAccessId(String globalAccessId) {
            this.globalAccessId = globalAccessId;
            return this;
        }
    }

    /**
     * Reflective hash over every instance field, so it stays consistent with the reflective equals
     * below without listing fields by hand.
     */
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * Compares field by field through reflection. reqAttr is compared with its own equals, so a
     * List and a HashSet of the same items are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(obj, this);
    }

    @Override
    public String toString() {
        // Every field is printed as it is except passcode, which goes through mask.
        StringBuilder builder = new StringBuilder();
        builder.append("TokenValidatorRequestDTO [username=")
                .append(this.username)
                .append(", passcode=")
                .append(mask(this.passcode))
                .append(", state=")
                .append(this.state)
                .append(", attributes=")
                .append(this.attributes)
                .append(", challenge=")
                .append(this.challenge)
                .append(", challengedata=")
                .append(this.challengedata)
                .append(", pushOtpAuthId=")
                .append(this.pushOtpAuthId)
                .append(", pushOtpSpsStatus=")
                .append(this.pushOtpSpsStatus)
                .append(", relyingParty=")
                .append(this.relyingParty)
                .append(", userIpAddress=")
                .append(this.userIpAddress)
                .append(", isAgentOtgEnabled=")
                .append(this.isAgentOtgEnabled)
                .append(", isAgentTrustedUser=")
                .append(this.isAgentTrustedUser)
                .append(", visitId=")
                .append(this.visitId)
                .append(", userTrustsDevice=")
                .append(this.userTrustsDevice)
                .append(", reqAttr=")
                .append(this.reqAttr)
                .append(", organizationIdentifier=")
                .append(this.organizationIdentifier)
                .append(", requestType=")
                .append(this.requestType)
                .append(", credentialType=")
                .append(this.credentialType)
                .append(", ipaddress=")
                .append(this.ipAddress)
                .append(", resourceName=")
                .append(resourceName)
                .append(", isSasIdpConsoleRequest=")
                .append(isSasIdpConsoleRequest)
                .append(", globalAccessId=")
                .append(globalAccessId)
                .append("]");
        return builder.toString();
    }

    /**
     * Replaces each character with '*' through the regex ".", keeping the length: "1234" becomes
     * "****". The regex "." does not match line terminators, so those stay; null stays null.
     */
    private String mask(String str) {
        return (str != null ? str.replaceAll(".","*") : null);
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPasscode() {
        return this.passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAttributes() {
        return this.attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    public String getChallenge() {
        return this.challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getChallengedata() {
        return this.challengedata;
    }

    public void setChallengedata(String challengedata) {
        this.challengedata = challengedata;
    }

    public String getPushOtpAuthId() {
        return this.pushOtpAuthId;
    }

    public void setPushOtpAuthId(String pushOtpAuthId) {
        this.pushOtpAuthId = pushOtpAuthId;
    }

    public String getPushOtpSpsStatus() {
        return this.pushOtpSpsStatus;
    }

    public void setPushOtpSpsStatus(String pushOtpSpsStatus) {
        this.pushOtpSpsStatus = pushOtpSpsStatus;
    }

    public String getRelyingParty() {
        return this.relyingParty;
    }

    public void setRelyingParty(String relyingParty) {
        this.relyingParty = relyingParty;
    }

    public String getUserIpAddress() {
        return this.userIpAddress;
    }

    public void setUserIpAddress(String userIpAddress) {
        this.userIpAddress = userIpAddress;
    }

    public String getIsAgentOtgEnabled() {
        return this.isAgentOtgEnabled;
    }

    public void setIsAgentOtgEnabled(String isAgentOtgEnabled) {
        this.isAgentOtgEnabled = isAgentOtgEnabled;
    }

    public String getIsAgentTrustedUser() {
        return this.isAgentTrustedUser;
    }

    public void setIsAgentTrustedUser(String isAgentTrustedUser) {
        this.isAgentTrustedUser = isAgentTrustedUser;
    }

    public String getVisitId() {
        return this.visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public String getUserTrustsDevice() {
        return this.userTrustsDevice;
    }

    public void setUserTrustsDevice(String userTrustsDevice) {
        this.userTrustsDevice = userTrustsDevice;
    }

    public Collection<String> getReqAttr() {
        return this.reqAttr;
    }

    /**
     * Stores the reference without copying, so later changes to the caller's collection show
     * through this DTO.
     */
    public void setReqAttr(Collection<String> reqAttr) {
        this.reqAttr = reqAttr;
    }

    public String getOrganizationIdentifier() {
        return organizationIdentifier;
    }

    public void setOrganizationIdentifier(String organizationIdentifier) {
        this.organizationIdentifier = organizationIdentifier;
    }

    public TVRequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(TVRequestType requestType) {
        this.requestType = requestType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * resourceName has a getter but no setter; it can be set only through the builder.
     */
    public String getResourceName() {
        return resourceName;
    }

    public void setIsSasIdpConsoleRequest(String isSasIdpConsoleRequest) {
    	this.isSasIdpConsoleRequest = isSasIdpConsoleRequest;
    }
    
    public String getIsSasIdpConsoleRequest() {
    	return isSasIdpConsoleRequest;
    }
    
    public String getGlobalAccessId() {
        return globalAccessId;
    }

    public void setGlobalAccessId(String globalAccessId) {
        this.globalAccessId = globalAccessId;
    }

	public TVRequestCredentialType getCredentialType() {
		return credentialType;
	}

	public void setCredentialType(TVRequestCredentialType credentialType) {
		this.credentialType = credentialType;
	}
}
