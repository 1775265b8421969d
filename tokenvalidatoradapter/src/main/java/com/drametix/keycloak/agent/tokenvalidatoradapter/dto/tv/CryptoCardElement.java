/*
 * Holds the content of one CRYPTOCard XML element as a JAXB-bound bean. Field access is used, so
 * JAXB reads and writes the fields directly, and the getters and setters serve only Java callers;
 * a field with no getter is still written. Most values are plain Strings, two enum fields carry
 * the request type and credential type, and two lists carry request and return attributes inside
 * wrapper elements. SasTokenAuthReq nests one instance under its xml root, and toString gives a
 * log form with the three password-like fields masked.
 */
package com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

/**
 * When this class is marshalled on its own, the root element is CRYPTOCard. Inside
 * SasTokenAuthReq, the name comes from that field's XmlElement annotation, which is also
 * CRYPTOCard, so both names must change together to keep the output the same.
 */
@XmlRootElement(name = "CRYPTOCard")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class CryptoCardElement {
	/**
	 * version starts as null, so it is left out of the XML until set. The requesttype element is
	 * written from requestType, so this String is kept out of the XML. Every other String field
	 * defaults to "", so it is written as an empty element even if nothing sets it.
	 */
	private String version;
	@XmlTransient
	private String requesttype;
	/**
	 * Fields without an XmlElement annotation are written under their own field name, so username
	 * becomes <username>; renaming such a field renames its XML element too.
	 */
	private String username = "";
	private String organisation = "";
	/**
	 * ipaddress and userIpAddress are separate elements, ipaddress and user_ipaddress; setting one
	 * does not fill the other.
	 */
	private String ipaddress = "";

	@XmlElement(name = "user_ipaddress")
	private String userIpAddress = "";

	@XmlElement(name = "relying_party")
	private String relyingParty = "";
	/**
	 * toString prints this value as asterisks, but the XML carries it exactly as set.
	 */
	private String passcode = "";
	private String challenge = "";
	@XmlElement(name = "challenge_message_code")
	private String challengeMessageCode = "";
	private String challengedata = "";
	private String state = "";

	@XmlElement(name = "return_value")
	private String returnValue = "";

	@XmlElement(name = "error_details")
	private String errorDetails = "";
	/**
	 * A single String element, separate from the requestAttributes and returnAttributes lists
	 * below.
	 */
	private String attributes = "";
	private String clientname = "";
	private String processingtime = "";
	private String agentid = "";

	/**
	 * Unlike the String fields, this starts as null, so no request_credential_type element is
	 * written until it is set; once set, JAXB writes the constant name, for example AD or
	 * TokenValidation.
	 */
	@XmlElement(name = "request_credential_type")
	private TVRequestCredentialType requestCredType;

	/**
	 * When set, the element text is the constant name verifycredentials; while null, the element
	 * is left out.
	 */
	@XmlElement(name = "requesttype")
	private TVRequestType requestType;

	@XmlElement(name = "is_agent_otg_enabled")
	private String isAgentOtgEnabled = "";

	@XmlElement(name = "is_agent_trusted_user")
	private String isAgentTrustedUser = "";
	/**
	 * Having no annotation, this is written as pushOtpAuthId in camel case, unlike the snake_case
	 * names given explicitly elsewhere; the same holds for pushOtSpsStatus and the unannotated
	 * chap fields below.
	 */
	private String pushOtpAuthId = "";
	private String pushOtSpsStatus = "";
	private String serialnumber = "";
	private String hash = "";
	private String signature = "";
	private String action = "";
	private String workstationname = "";
	private String domainname = "";

	@XmlElement(name = "is_mschap")
	private String isMschap = "";

	/**
	 * Masked in toString, as are passcode and emergencyPassword.
	 */
	@XmlElement(name = "chap_password")
	private String chapPassword = "";

	@XmlElement(name = "chap_password_len")
	private String chapPasswordLen = "";
	private String authenticator = "";

	@XmlElement(name = "authenticator_len")
	private String authenticatorLen = "";

	@XmlElement(name = "future_otps")
	private String futureOtps = "";

	@XmlElement(name = "emergency_password")
	private String emergencyPassword = "";

	@XmlElement(name = "password_caching_flag")
	private String passwordCachingFlag = "";
	private String chapAlgorithm = "";
	private String chapChallenge = "";
	private String chapResponse = "";
	private String chapChangePassMsV2 = "";
	private String chapPassHashAlg = "";
	private String chapReplyMsg = "";
	private String chapRetCode = "";
	private String chapPasscodeHash = "";
	private String message = "";
	private String visitid = "";

	@XmlElement(name = "is_user_trusts_device")
	private String isUserTrustsDevice = "";

	/**
	 * Explicit PascalCase name, like ResourceName, IsSasIdpConsoleRequest and GlobalAccessId
	 * further down; XML names are case-sensitive, so the exact spelling must be kept.
	 */
	@XmlElement(name = "OrganizationIdentifier")
	private String organizationIdentifier = "";

	/**
	 * Starts as an empty list, so an empty <RequestAttributes/> wrapper is written even when
	 * nothing is added; each String becomes one RequestAttribute child, e.g. ["mail", "cn"] gives
	 * two children inside the wrapper.
	 */
	@XmlElementWrapper(name = "RequestAttributes")
	@XmlElement(name = "RequestAttribute")
	private List<String> requestAttributes = new ArrayList<>();

	/**
	 * Starts as null, so the ReturnAttributes wrapper is left out entirely until a list is set; an
	 * empty list would give an empty wrapper instead.
	 */
	@XmlElementWrapper(name = "ReturnAttributes")
	@XmlElement(name = "ReturnAttribute")
	private List<ReturnAttribute> returnAttributes;

	/**
	 * Only a setter exists, but with field access JAXB still writes this element, and toString
	 * shows it.
	 */
	@XmlElement(name = "ResourceName")
	private String resourceName = "";

	/**
	 * Like resourceName, this has a setter but no getter, and JAXB reaches it through the field.
	 */
	@XmlElement(name = "IsSasIdpConsoleRequest")
	private String isSasIdpConsoleRequest = "";

	@XmlElement(name = "GlobalAccessId")
	private String globalAccessId = "";

	/**
	 * The accessors below store and return the field as given. Passing null to a String setter
	 * replaces the "" default, and JAXB then leaves that element out instead of writing it empty.
	 */
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * These touch only the transient String, so they change the toString output but not the
	 * requesttype element in the XML, which follows setRequestType.
	 */
	public String getRequesttype() {
		return requesttype;
	}

	public void setRequesttype(String requesttype) {
		this.requesttype = requesttype;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getOrganisation() {
		return organisation;
	}

	public void setOrganisation(String organisation) {
		this.organisation = organisation;
	}

	public String getIpaddress() {
		return ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public String getUserIpAddress() {
		return userIpAddress;
	}

	public void setUserIpAddress(String userIpAddress) {
		this.userIpAddress = userIpAddress;
	}

	public String getRelyingParty() {
		return relyingParty;
	}

	public void setRelyingParty(String relyingParty) {
		this.relyingParty = relyingParty;
	}

	public String getPasscode() {
		return passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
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

	public String getErrorDetails() {
		return errorDetails;
	}

	public void setErrorDetails(String errorDetails) {
		this.errorDetails = errorDetails;
	}

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public String getClientname() {
		return clientname;
	}

	public void setClientname(String clientname) {
		this.clientname = clientname;
	}

	public String getProcessingtime() {
		return processingtime;
	}

	public void setProcessingtime(String processingtime) {
		this.processingtime = processingtime;
	}

	public String getAgentid() {
		return agentid;
	}

	public void setAgentid(String agentid) {
		this.agentid = agentid;
	}

	public String getIsAgentOtgEnabled() {
		return isAgentOtgEnabled;
	}

	public void setIsAgentOtgEnabled(String isAgentOtgEnabled) {
		this.isAgentOtgEnabled = isAgentOtgEnabled;
	}

	public String getIsAgentTrustedUser() {
		return isAgentTrustedUser;
	}

	public void setIsAgentTrustedUser(String isAgentTrustedUser) {
		this.isAgentTrustedUser = isAgentTrustedUser;
	}

	public String getPushOtpAuthId() {
		return pushOtpAuthId;
	}

	public void setPushOtpAuthId(String pushOtpAuthId) {
		this.pushOtpAuthId = pushOtpAuthId;
	}

	public String getPushOtSpsStatus() {
		return pushOtSpsStatus;
	}

	public void setPushOtSpsStatus(String pushOtSpsStatus) {
		this.pushOtSpsStatus = pushOtSpsStatus;
	}

	public String getSerialnumber() {
		return serialnumber;
	}

	public void setSerialnumber(String serialnumber) {
		this.serialnumber = serialnumber;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getWorkstationname() {
		return workstationname;
	}

	public void setWorkstationname(String workstationname) {
		this.workstationname = workstationname;
	}

	public String getDomainname() {
		return domainname;
	}

	public void setDomainname(String domainname) {
		this.domainname = domainname;
	}

	public String getIsMschap() {
		return isMschap;
	}

	public void setIsMschap(String isMschap) {
		this.isMschap = isMschap;
	}

	public String getChapPassword() {
		return chapPassword;
	}

	public void setChapPassword(String chapPassword) {
		this.chapPassword = chapPassword;
	}

	public String getChapPasswordLen() {
		return chapPasswordLen;
	}

	public void setChapPasswordLen(String chapPasswordLen) {
		this.chapPasswordLen = chapPasswordLen;
	}

	public String getAuthenticator() {
		return authenticator;
	}

	public void setAuthenticator(String authenticator) {
		this.authenticator = authenticator;
	}

	public String getAuthenticatorLen() {
		return authenticatorLen;
	}

	public void setAuthenticatorLen(String authenticatorLen) {
		this.authenticatorLen = authenticatorLen;
	}

	public String getFutureOtps() {
		return futureOtps;
	}

	public void setFutureOtps(String futureOtps) {
		this.futureOtps = futureOtps;
	}

	public String getEmergencyPassword() {
		return emergencyPassword;
	}

	public void setEmergencyPassword(String emergencyPassword) {
		this.emergencyPassword = emergencyPassword;
	}

	public String getPasswordCachingFlag() {
		return passwordCachingFlag;
	}

	public void setPasswordCachingFlag(String passwordCachingFlag) {
		this.passwordCachingFlag = passwordCachingFlag;
	}

	public String getChapAlgorithm() {
		return chapAlgorithm;
	}

	public void setChapAlgorithm(String chapAlgorithm) {
		this.chapAlgorithm = chapAlgorithm;
	}

	public String getChapChallenge() {
		return chapChallenge;
	}

	public void setChapChallenge(String chapChallenge) {
		this.chapChallenge = chapChallenge;
	}

	public String getChapResponse() {
		return chapResponse;
	}

	public void setChapResponse(String chapResponse) {
		this.chapResponse = chapResponse;
	}

	public String getChapChangePassMsV2() {
		return chapChangePassMsV2;
	}

	public void setChapChangePassMsV2(String chapChangePassMsV2) {
		this.chapChangePassMsV2 = chapChangePassMsV2;
	}

	public String getChapPassHashAlg() {
		return chapPassHashAlg;
	}

	public void setChapPassHashAlg(String chapPassHashAlg) {
		this.chapPassHashAlg = chapPassHashAlg;
	}

	public String getChapReplyMsg() {
		return chapReplyMsg;
	}

	public void setChapReplyMsg(String chapReplyMsg) {
		this.chapReplyMsg = chapReplyMsg;
	}

	public String getChapRetCode() {
		return chapRetCode;
	}

	public void setChapRetCode(String chapRetCode) {
		this.chapRetCode = chapRetCode;
	}

	public String getChapPasscodeHash() {
		return chapPasscodeHash;
	}

	public void setChapPasscodeHash(String chapPasscodeHash) {
		this.chapPasscodeHash = chapPasscodeHash;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getVisitid() {
		return visitid;
	}

	public void setVisitid(String visitid) {
		this.visitid = visitid;
	}

	public String getIsUserTrustsDevice() {
		return isUserTrustsDevice;
	}

	public void setIsUserTrustsDevice(String isUserTrustsDevice) {
		this.isUserTrustsDevice = isUserTrustsDevice;
	}

	/**
	 * Returns the live list with no copy, so adding to it changes what is marshalled.
	 */
	public List<String> getRequestAttributes() {
		return requestAttributes;
	}

	/**
	 * Stores the reference passed in; passing null removes the RequestAttributes wrapper from the
	 * output.
	 */
	public void setRequestAttributes(List<String> requestAttributes) {
		this.requestAttributes = requestAttributes;
	}

	public List<ReturnAttribute> getReturnAttributes() {
		return returnAttributes;
	}

	/**
	 * Replaces the list reference; any non-null list, even an empty one, makes the
	 * ReturnAttributes wrapper appear.
	 */
	public void setReturnAttributes(List<ReturnAttribute> returnAttributes) {
		this.returnAttributes = returnAttributes;
	}

	public String getOrganizationIdentifier() {
		return organizationIdentifier;
	}

	public void setOrganizationIdentifier(String organizationIdentifier) {
		this.organizationIdentifier = organizationIdentifier;
	}

	/**
	 * The parameter name differs from the field, but the value is stored unchanged in
	 * resourceName.
	 */
	public void setResourceName(String displayName) {
		resourceName = displayName;
	}

	public void setIsSasIdpConsoleRequest(String sasIdpConsoleRequest) {
		isSasIdpConsoleRequest = sasIdpConsoleRequest;
	}

	public String getGlobalAccessId() {
		return globalAccessId;
	}

	public void setGlobalAccessId(String globalAccessId) {
		this.globalAccessId = globalAccessId;
	}

	/**
	 * Builds a one-line bracketed dump of the String fields, the transient requesttype String and
	 * both attribute lists, passing passcode, chapPassword and emergencyPassword through mask; the
	 * requestType and requestCredType enums are not included.
	 */
	public String toString() {
		// 1024 is only a starting capacity; the builder grows if the fields are longer.
		StringBuilder builder = new StringBuilder(1024);
		// StringBuilder.append writes null as the text null, so an unset version shows as
		// version=null. Near the end the order differs from declaration order, with resourceName
		// appended last after globalAccessId.
		builder.append("CryptoCardElement [version=").append(this.version).append(", requesttype=")
				.append(this.requesttype).append(", username=").append(this.username).append(", organisation=")
				.append(this.organisation).append(", ipaddress=").append(this.ipaddress).append(", userIpAddress=")
				.append(this.userIpAddress).append(", relyingParty=").append(this.relyingParty).append(", passcode=")
				.append(mask(this.passcode)).append(", challenge=").append(this.challenge)
				.append(", challengeMessageCode=").append(this.challengeMessageCode).append(", challengedata=")
				.append(this.challengedata).append(", state=").append(this.state).append(", returnValue=")
				.append(this.returnValue).append(", errorDetails=").append(this.errorDetails).append(", attributes=")
				.append(this.attributes).append(", clientname=").append(this.clientname).append(", processingtime=")
				.append(this.processingtime).append(", agentid=").append(this.agentid).append(", isAgentOtgEnabled=")
				.append(this.isAgentOtgEnabled).append(", isAgentTrustedUser=").append(this.isAgentTrustedUser)
				.append(", pushOtpAuthId=").append(this.pushOtpAuthId).append(", pushOtSpsStatus=")
				.append(this.pushOtSpsStatus).append(", serialnumber=").append(this.serialnumber).append(", hash=")
				.append(this.hash).append(", signature=").append(this.signature).append(", action=").append(this.action)
				.append(", workstationname=").append(this.workstationname).append(", domainname=")
				.append(this.domainname).append(", isMschap=").append(this.isMschap).append(", chapPassword=")
				.append(mask(this.chapPassword)).append(", chapPasswordLen=").append(this.chapPasswordLen)
				.append(", authenticator=").append(this.authenticator).append(", authenticatorLen=")
				.append(this.authenticatorLen).append(", futureOtps=").append(this.futureOtps)
				.append(", emergencyPassword=").append(mask(this.emergencyPassword)).append(", passwordCachingFlag=")
				.append(this.passwordCachingFlag).append(", chapAlgorithm=").append(this.chapAlgorithm)
				.append(", chapChallenge=").append(this.chapChallenge).append(", chapResponse=")
				.append(this.chapResponse).append(", chapChangePassMsV2=").append(this.chapChangePassMsV2)
				.append(", chapPassHashAlg=").append(this.chapPassHashAlg).append(", chapReplyMsg=")
				.append(this.chapReplyMsg).append(", chapRetCode=").append(this.chapRetCode)
				.append(", chapPasscodeHash=").append(this.chapPasscodeHash).append(", message=").append(this.message)
				.append(", visitid=").append(this.visitid).append(", isUserTrustsDevice=")
				.append(this.isUserTrustsDevice).append(", requestAttributes=").append(this.requestAttributes)
				.append(", returnAttributes=").append(this.returnAttributes).append(", organizationIdentifier=")
				.append(this.organizationIdentifier).append(", isSasIdpConsoleRequest=")
				.append(this.isSasIdpConsoleRequest).append(", globalAccessId=").append(this.globalAccessId)
				.append(", resourceName=").append(this.resourceName).append("]");
		return builder.toString();
	}

	/**
	 * Replaces each character with an asterisk so the log keeps the length but not the content,
	 * e.g. "4821" becomes "****"; "" stays "", and null passes through and prints as null.
	 */
	private String mask(String str) {
		// replaceAll treats "." as a regular expression matching any single character, not a
		// literal dot.
		return (str != null) ? str.replaceAll(".", "*") : null;
	}

	/**
	 * Returns null until set, unlike the String getters, which start at "".
	 */
	public TVRequestCredentialType getRequestCredType() {
		return requestCredType;
	}

	public void setRequestCredType(TVRequestCredentialType requestCredType) {
		this.requestCredType = requestCredType;
	}

	public TVRequestType getRequestType() {
		return requestType;
	}

	public void setRequestType(TVRequestType requestType) {
		this.requestType = requestType;
	}

}
