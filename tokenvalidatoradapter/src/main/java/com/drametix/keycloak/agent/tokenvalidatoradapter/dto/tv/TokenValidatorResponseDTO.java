/*
 * Holds a token validator's reply: challenge and state data, the return value, push OTP fields,
 * requested and returned attributes, and SAML attribute ids. Values arrive through setters, and
 * getAttribute looks up one returned attribute by name. equals and hashCode cover every field
 * except tvResponse. toString prints returned attribute values through a masking copy, so the
 * stored list is left unchanged.
 */
package com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv;

import com.drametix.keycloak.agent.commons.utils.CryptoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jboss.logging.Logger;

public class TokenValidatorResponseDTO {


    private static final Logger LOGGER = Logger.getLogger(TokenValidatorResponseDTO.class.getName());


    private String ipaddress;
    private String challenge;
    private String challengeMessageCode;
    private String challengedata;
    private String state;
    private String returnValue;
    private String processTime;
    private String pushOtpAuthId;
    private String pushOtpSpsStatus;
    private String message;
    private List<String> reqAttr;
    private List<ReturnAttribute> resAttr;
    private Map<String, String> samlAttributeIds;
    /**
     * tvResponse is left out of equals, hashCode and toString.
     */
    private TVResponse tvResponse;

	public TVResponse getTvResponse() {
		return tvResponse;
	}

	public void setTvResponse(TVResponse tvResponse) {
		this.tvResponse = tvResponse;
	}

	/**
	 * challengeMessageCode and tvResponse are not hashed, while equals still compares
	 * challengeMessageCode. Equal objects still get equal hashes, because hashing fewer fields
	 * only allows more collisions.
	 */
	@Override
    public int hashCode() {
        return new HashCodeBuilder(17, 47)
                .append(ipaddress)
                .append(challenge)
                .append(challengedata)
                .append(state)
                .append(returnValue)
                .append(processTime)
                .append(pushOtpAuthId)
                .append(pushOtpSpsStatus)
                .append(reqAttr)
                .append(resAttr)
                .append(samlAttributeIds)
                .append(message)
                .toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Requires an exact class match, so a subclass instance never equals a base instance, and
        // vice versa.
        if (obj.getClass() != getClass()) {
            return false;
        }
        TokenValidatorResponseDTO rhs = (TokenValidatorResponseDTO) obj;
        return new EqualsBuilder().append(ipaddress, rhs.ipaddress)
                .append(challenge, rhs.challenge)
                .append(challengeMessageCode, rhs.challengeMessageCode)
                .append(challengedata, rhs.challengedata)
                .append(state, rhs.state)
                .append(returnValue, rhs.returnValue)
                .append(processTime, rhs.processTime)
                .append(pushOtpAuthId, rhs.pushOtpAuthId)
                .append(pushOtpSpsStatus, rhs.pushOtpSpsStatus)
                .append(reqAttr, rhs.reqAttr)
                .append(message, rhs.message)
                .append(resAttr, rhs.resAttr)
                .append(samlAttributeIds, rhs.samlAttributeIds)
                .isEquals();
    }

    @Override
    public String toString() {
        // An initial capacity of 200 characters spares the builder early regrowth while the fields
        // are appended.
        StringBuilder builder = new StringBuilder(200);
        builder.append("TokenValidatorResponseDTO [ipaddress=")
                .append(ipaddress)
                .append(", challenge=")
                .append(challenge)
                .append(", challengeMessageCode=")
                .append(challengeMessageCode)
                .append(", challengedata=")
                .append(challengedata)
                .append(", state=")
                .append(state)
                .append(", attributes=")
                .append(", returnValue=")
                .append(returnValue)
                .append(", processTime=")
                .append(processTime)
                .append(", pushOtpAuthId=")
                .append(pushOtpAuthId)
                .append(", pushOtpSpsStatus=")
                .append(pushOtpSpsStatus)
                .append(", message=")
                .append(message)
                .append(", reqAttr=")
                .append(this.reqAttr)
                .append(", resAttr=")
                .append(this.mask(resAttr))
                .append(", samlAttributeIds=")
                .append(samlAttributeIds)
                .append("]");
        return builder.toString();
    }

    /**
     * Returns a new list in which each attribute with a non-empty value is replaced by a copy
     * holding CryptoUtils.mask of that value. Attributes with null or empty values are added as
     * they are, and neither the input list nor its items are modified. A null list is returned as
     * null.
     */
    private List<ReturnAttribute> mask(List<ReturnAttribute> resAttr) {
        if (resAttr != null) {
            List<ReturnAttribute> list = new ArrayList<ReturnAttribute>();
            for (ReturnAttribute attr : resAttr) {
                if (StringUtils.isNotEmpty(attr.getValue())) {
                    attr = new ReturnAttribute(attr.getName(), CryptoUtils.mask(attr.getValue()));
                }
                list.add(attr);
            }
            return list;
        }
        return resAttr;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getChallengeMessageCode() {
        return challengeMessageCode;
    }

    public void setChallengeMessageCode(String challengeMessageCode) {
        this.challengeMessageCode = challengeMessageCode;
    }

    public String getChallengedata() {
        return challengedata;
    }

    public void setChallengedata(String challengedata) {
        this.challengedata = challengedata;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(String returnValue) {
        this.returnValue = returnValue;
    }

    public String getProcessTime() {
        return processTime;
    }

    public void setProcessTime(String processTime) {
        this.processTime = processTime;
    }

    public String getPushOtpAuthId() {
        return pushOtpAuthId;
    }

    public void setPushOtpAuthId(String pushOtpAuthId) {
        this.pushOtpAuthId = pushOtpAuthId;
    }

    public String getPushOtpSpsStatus() {
        return pushOtpSpsStatus;
    }

    public void setPushOtpSpsStatus(String pushOtpSpsStatus) {
        this.pushOtpSpsStatus = pushOtpSpsStatus;
    }

    public List<String> getReqAttr() {
        return reqAttr;
    }

    public void setReqAttr(List<String> reqAttr) {
        this.reqAttr = reqAttr;
    }

    public List<ReturnAttribute> getResAttr() {
        return resAttr;
    }

    public void setResAttr(List<ReturnAttribute> resAttr) {
        this.resAttr = resAttr;
    }

    public Map<String, String> getSamlAttributeIds() {
        return samlAttributeIds;
    }

    public void setSamlAttributeIds(Map<String, String> samlAttributeIds) {
        this.samlAttributeIds = samlAttributeIds;
    }

    /**
     * Finds the first returned attribute whose name equals attr and returns its value.
     * commons-collections find returns null for a null list, so no attributes or no match gives
     * "". An exception during the search, such as one from an attribute with a null name, is
     * logged and also gives "". A match whose value is null returns null.
     */
    public String getAttribute(final String attr) {
        ReturnAttribute found = null;
        try {
            found = CollectionUtils.find(resAttr, new Predicate<ReturnAttribute>() {
                @Override
                public boolean evaluate(ReturnAttribute returnAttr) {
                    return returnAttr.getName().equals(attr);
                }
            });
        } catch (Exception e) {
            LOGGER.error("ERROR getAttribute " + e);
        }
        String value = found == null ? "" : found.getValue();
        // Logs the attribute value in full at debug level, unlike toString, which passes values
        // through CryptoUtils.mask.
        LOGGER.debug(String.format("attribute found name:%s,value:%s", attr, value));
        return value;
    }
}
