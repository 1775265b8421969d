package com.drametix.keycloak.agent.tokenvalidatoradapter.tvadapter;

import com.drametix.keycloak.agent.commons.common.Constants;
import com.drametix.keycloak.agent.commons.common.SasidpUtils;
import com.drametix.keycloak.agent.commons.common.http.HttpResult;
import com.drametix.keycloak.agent.commons.common.http.client.SasIdpExternalHttpConnectionError;
import com.drametix.keycloak.agent.commons.common.http.soap.client.SoapClient;
import com.drametix.keycloak.agent.commons.utils.DataValidationUtils;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.CryptoCardElement;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.SasTokenAuthReq;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TokenValidatorRequestDTO;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TokenValidatorResponseDTO;
import com.drametix.keycloak.agent.tokenvalidatoradapter.tvadapter.crypto.AgentKeyFile;
import com.drametix.keycloak.agent.tokenvalidatoradapter.tvadapter.exception.TokenValidatorWrapperException;

import jakarta.xml.bind.DatatypeConverter;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.jboss.logging.Logger;

/**
 * This class is a wrapper implementation for the Token Validator SOAP client
 * It is responsible for creating the SOAP requests and responses ,and for performing the encryption and decryption
 */
public class TokenValidatorWrapperImpl implements TokenValidatorWrapper {

    private static final Logger LOGGER = Logger.getLogger(TokenValidatorWrapperImpl.class.getName());

    private String primaryTvBaseUrl;
    private String agentKeyFilePath;
    private String secondaryTvBaseUrl;
    private AgentKeyFile keyFile;
    private boolean primaryUrlUp = true;
    private int secondaryCallsCount = 0;
    private boolean retryingAlternativeUrl = false;

    public TokenValidatorWrapperImpl() {
    }

    public TokenValidatorWrapperImpl(String tvUrl, String secondarytvUrl, String agentKeyFilePath) {
        this.primaryTvBaseUrl = tvUrl;
        this.secondaryTvBaseUrl = secondarytvUrl;
        this.agentKeyFilePath = agentKeyFilePath;
        LOGGER.debugf("TokenValidatorWrapperImpl init agentKeyFilePath: %s,TVURL:%s", agentKeyFilePath, tvUrl);
    }

    /**
     * Authenticate the user against the token validator
     *
     * @param tvAuthDto
     * @return
     * @throws TokenValidatorWrapperException
     */
    @Override
    public TokenValidatorResponseDTO authenticate(TokenValidatorRequestDTO tvAuthDto) {
        LOGGER.debugf("Invoking SaS URL:%s,requestDTO:%s, sec URL:%s", primaryTvBaseUrl, tvAuthDto, secondaryTvBaseUrl);
        getAgentKeyfile();
        TokenValidatorResponseDTO tvRespDto = null;
        try {
            TVUrl serviceBaseUrl = createFullUrl(getSASServerURL(), tvAuthDto);
            // build authentication xml from main requestDTO
            String authReqXml = buildingRequestXmlFromDto(tvAuthDto);
            logRequest(authReqXml);
            // process the authentication
            tvRespDto = processAuthentication(authReqXml, serviceBaseUrl);
        } catch (TokenValidatorWrapperException e) {
            LOGGER.error("response from TV was wrong",e);
        }
        LOGGER.debugf("token validator response DTO: %s", tvRespDto);
        return tvRespDto;
    }

    /**
     * It stores the inputs in cryptocard JAXB elements and return the marshaled xmlString
     *
     * @param tvAuthDto
     * @return
     */
    protected String buildingRequestXmlFromDto(TokenValidatorRequestDTO tvAuthDto) {
        CryptoCardElement cryptoCardElement = new CryptoCardElement();
        cryptoCardElement.setAgentid(Constants.TokenValidator.SHIBBOLETH_AGENT_ID);
        cryptoCardElement.setUsername(tvAuthDto.getUsername());
        
        if (tvAuthDto.getRelyingParty() != null){
            cryptoCardElement.setRelyingParty(tvAuthDto.getRelyingParty());
        }

        if (tvAuthDto.getPasscode() != null){
            cryptoCardElement.setPasscode(tvAuthDto.getPasscode());
        }

        if (tvAuthDto.getUserIpAddress() != null){
            cryptoCardElement.setUserIpAddress(tvAuthDto.getUserIpAddress());
        }

        if (tvAuthDto.getIpAddress() != null){
            cryptoCardElement.setIpaddress(tvAuthDto.getIpAddress());
        }

        if (tvAuthDto.getChallenge() != null){
            cryptoCardElement.setChallenge(tvAuthDto.getChallenge());
        }

        if (tvAuthDto.getState() != null){
            cryptoCardElement.setState(tvAuthDto.getState());
        }

        if (tvAuthDto.getAttributes() != null){
            cryptoCardElement.setAttributes(tvAuthDto.getAttributes());
        }

        if (tvAuthDto.getIsAgentOtgEnabled() != null){
            cryptoCardElement.setIsAgentOtgEnabled(tvAuthDto.getIsAgentOtgEnabled());
        }

        if (tvAuthDto.getPushOtpAuthId() != null){
            cryptoCardElement.setPushOtpAuthId(tvAuthDto.getPushOtpAuthId());
        }

        if (tvAuthDto.getPushOtpSpsStatus() != null){
            cryptoCardElement.setPushOtSpsStatus(tvAuthDto.getPushOtpSpsStatus());
        }

        if (tvAuthDto.getIsAgentTrustedUser() != null){
            cryptoCardElement.setIsAgentTrustedUser(tvAuthDto.getIsAgentTrustedUser());
        }

        if (tvAuthDto.getVisitId() != null){
            cryptoCardElement.setVisitid(tvAuthDto.getVisitId());
        }
        
        if (tvAuthDto.getUserTrustsDevice() != null){
            cryptoCardElement.setIsUserTrustsDevice(tvAuthDto.getUserTrustsDevice());
        }

        if (tvAuthDto.getReqAttr() != null){
            for (String reqAttr : tvAuthDto.getReqAttr()) {
                cryptoCardElement.getRequestAttributes().add(reqAttr);
            }
        }

        cryptoCardElement.setRequestType(tvAuthDto.getRequestType());
        cryptoCardElement.setRequestCredType(tvAuthDto.getCredentialType());
        
        if (tvAuthDto.getResourceName()!= null)
        {
            cryptoCardElement.setResourceName(tvAuthDto.getResourceName());
        }
        if (tvAuthDto.getIsSasIdpConsoleRequest() != null)
        {
            cryptoCardElement.setIsSasIdpConsoleRequest(tvAuthDto.getIsSasIdpConsoleRequest());
        }
        
        if (tvAuthDto.getGlobalAccessId() != null)
        {
            cryptoCardElement.setGlobalAccessId(tvAuthDto.getGlobalAccessId());
        }

        SasTokenAuthReq req = new SasTokenAuthReq();

        try {
            req.setCryptoCardElement(cryptoCardElement);
            return getMarshalledString(req);
        } catch (JAXBException e) {
            LOGGER.error("Failed to create marshalled xmlString:%s", e);
        }
        return null;
    }
    
    protected TVUrl createFullUrl(String servicebaseUrl, TokenValidatorRequestDTO requestDTO){
        return new TVUrl(servicebaseUrl, requestDTO.getPushOtpSpsStatus(), requestDTO.getPushOtpAuthId());
    }

    /**
     * Authentication
     *
     * @param soapReq : xmlString to be sent in the soap xml
     * @param authUrl : service url to be invoked
     * @return : the decrypted authDTO
     * @throws TokenValidatorWrapperException
     */
    protected TokenValidatorResponseDTO processAuthentication(String soapReq, TVUrl authUrl) {
        LOGGER.debug("ProcessAuthentication Starts");
        TokenValidatorResponseDTO decAuthDTOResult = null;
        try {
            String encryptedSoapReq = encryptContent(soapReq, 0);
            SoapClient soapClient = createSoapClient();
            String soapXml = StringUtils.replace(Constants.TokenValidator.AUTH_SOAP,
                    "CRYPTOCARD_DATA", encryptedSoapReq);
            HttpResult httpResult = soapClient.invoke(authUrl.getFullUrl(), soapXml,
                    Constants.TokenValidator.SOAP_AUTH_METHOD);
            String encryptedAuthResponseXml;
            if (httpResult != null) {
                encryptedAuthResponseXml = validateRespAndExtractEncryptedContent(httpResult.getBody(),
                        Constants.TokenValidator.AUTH_RESP_KEYSTART, Constants.TokenValidator.AUTH_RESP_KEYEND);
                LOGGER.debugv("Token validator response -> {0}",encryptedAuthResponseXml);
                decAuthDTOResult = doDecryptionAfterAutheticate(encryptedAuthResponseXml);
                checkTokenValidatorIsForwardingReq(decAuthDTOResult, httpResult);
                if (authUrl.getBaseUrl().equals(primaryTvBaseUrl)) {
                    primaryUrlUp = true;
                } else {
                    primaryUrlUp = false;
                }
            }
        } catch (SasIdpExternalHttpConnectionError ex) {
            LOGGER.errorf("Unable to connect to Token Validator Client: %s, will try to switch to secondary URL. Exception Details: %s ", authUrl,ex.toString(),ex);
            return retryAuthenticationWithAlternativeUrl(soapReq, authUrl);
        }catch (Exception e) {
            LOGGER.error("Failed to call Token Validator Client" + e.toString(), e);
            throw new TokenValidatorWrapperException("Failed to call Token Validator Client", TVErrorCode.TV_INTERNAL_ERROR);
        }
        return decAuthDTOResult;
    }

    private TokenValidatorResponseDTO checkTokenValidatorIsForwardingReq(TokenValidatorResponseDTO decAuthDTOResult, HttpResult httpResult) {
        LOGGER.debugv("Status code from TV Response -> {0}", httpResult.getStatusCode());
        // a temporary redirect carries the push status url in the Location header
        if (httpResult.getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT) {
            String pushUrl = httpResult.getHeader(Constants.TokenValidator.LOCATION);
            LOGGER.debugv("Push Status Url from TV Response -> {0}", pushUrl);
            if (StringUtils.startsWithAny(pushUrl, "https://", "http://")) {
                decAuthDTOResult.setPushOtpAuthId(pushUrl);
                decAuthDTOResult.setReturnValue(Constants.TokenValidator.PUSH_OTP_DISPATCH);
                SasidpUtils.setSpsUrl(pushUrl);
            }
        }
        return decAuthDTOResult;
    }

    private String validateRespAndExtractEncryptedContent(String encryptedReply, String keyStart, String keyEnd) {
        String econtent = StringUtils.substringBetween(encryptedReply, keyStart, keyEnd);
        if (StringUtils.isEmpty(econtent)) {
            throw new TokenValidatorWrapperException("Authentication Service returned NO DATA");
        }
        return econtent;
    }

    /**
     * Encrypts the xml string with the agent key file.
     *
     * @param tvAuthXmlStr
     * @param version : Version of the XML security used for encryption
     * @return
     * @throws TokenValidatorWrapperException
     */
    protected String encryptContent(String tvAuthXmlStr, int version) {
        LOGGER.debug("doEncryptionBeforeAuthenticate Starts ");
        String outDataStr = null;
        switch (version) {
            // Only version 0 is supported
        case 1:
            LOGGER.error("Unsupported Encyrption Version");
            throw new TokenValidatorWrapperException("Unsupported Encyrption Version", TVErrorCode.TV_INTERNAL_ERROR);
        case 0:
        default:

            if (this.getAgentKeyfile() == null) {
                LOGGER.error("Public Key for encrypting payload is missing");
                throw new TokenValidatorWrapperException("Public Key for encrypting payload is missing",
                        TVErrorCode.TV_MISSING_REQUIRED_VALUE);
            }
            outDataStr = this.getAgentKeyfile().encrypt(tvAuthXmlStr);
            break;
        }
        return outDataStr;
    }

    /**
     * Does the decryption and elements are stored to authdto object
     *
     * @param encAuthResult
     * @return
     * @throws TokenValidatorWrapperException
     */
    protected TokenValidatorResponseDTO doDecryptionAfterAutheticate(String encAuthResult) {
        LOGGER.debug("doDecryptionAfterAutheticate Starts");
        String decryptedReturn = getAgentKeyfile().decrypt(encAuthResult);
        // hide all personal attributes from logs.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("decryptedReturn: " + decryptedReturn.replaceAll("(<ReturnAttribute.+?value=\")(.+?)(\"\\s*/>)", "$1*****$3"));
        }
        if (decryptedReturn.length() > 0) {
            SasTokenAuthReq unmarshalledReq = getUnmarshalledReq(decryptedReturn);
            TokenValidatorResponseDTO decDTOResult = new TokenValidatorResponseDTO();
            decDTOResult.setIpaddress(unmarshalledReq.getCryptoCardElement().getIpaddress());
            decDTOResult.setChallenge(unmarshalledReq.getCryptoCardElement().getChallenge());
            decDTOResult.setChallengeMessageCode(unmarshalledReq.getCryptoCardElement().getChallengeMessageCode());
            decDTOResult.setChallengedata(unmarshalledReq.getCryptoCardElement().getChallengedata());
            decDTOResult.setReturnValue(unmarshalledReq.getCryptoCardElement().getReturnValue());
            decDTOResult.setState(unmarshalledReq.getCryptoCardElement().getState());
            decDTOResult.setSamlAttributeIds(getTVSamlAttributeIds(unmarshalledReq.getCryptoCardElement().getAttributes()));
            decDTOResult.setProcessTime(unmarshalledReq.getCryptoCardElement().getProcessingtime());
            decDTOResult.setMessage(unmarshalledReq.getCryptoCardElement().getMessage());
            decDTOResult.setPushOtpAuthId(unmarshalledReq.getCryptoCardElement().getPushOtpAuthId());
            decDTOResult.setReqAttr(unmarshalledReq.getCryptoCardElement().getRequestAttributes());
            decDTOResult.setResAttr(unmarshalledReq.getCryptoCardElement().getReturnAttributes());

            return decDTOResult;
        }
        LOGGER.debug("decryptedReturn failed");
        return null;
    }

    /**
     * Getter for the agentkeyfile; the path holds either a key file location or the base64 key itself
     *
     * @return
     * @throws TokenValidatorWrapperException
     */
    protected AgentKeyFile getAgentKeyfile() {
        byte[] keyFileBinary = null;
        try {
            if (DataValidationUtils.isValidPath(agentKeyFilePath)) {
                keyFileBinary = Files.readAllBytes(Paths.get(agentKeyFilePath));
            } else {
                keyFileBinary = agentKeyFilePath.getBytes();
            }

            keyFileBinary = DatatypeConverter.parseBase64Binary(new String(keyFileBinary, "UTF-8"));
            keyFile = new AgentKeyFile(keyFileBinary, null);
        } catch (IOException e) {
            LOGGER.errorf("Error while reading the keyfile %s",e);
            throw new TokenValidatorWrapperException(e);
        }
        return keyFile;
    }

    /**
     * It marshals the sasTokenAuthReq object into the string using JAXB elements
     *
     * @param req
     * @return
     * @throws JAXBException
     */
    protected String getMarshalledString(SasTokenAuthReq req) throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(SasTokenAuthReq.class);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
        StringWriter sw = new StringWriter();
        jaxbMarshaller.marshal(req, sw);
        return sw.toString();
    }

    /**
     * It creates a unmarshalled request
     *
     * @param decryptedReturn
     * @return
     * @throws TokenValidatorWrapperException
     */
    protected SasTokenAuthReq getUnmarshalledReq(String decryptedReturn) {
        SasTokenAuthReq unmarshalledReq;
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(SasTokenAuthReq.class);
            XMLInputFactory xif = XMLInputFactory.newFactory();
            // Disable DTDs and external entities (XXE)
          xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
          xif.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
            XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(decryptedReturn));
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            unmarshalledReq = (SasTokenAuthReq) jaxbUnmarshaller.unmarshal(xsr);
        } catch (JAXBException | XMLStreamException e) {
            throw new TokenValidatorWrapperException(e);
        } 
        return unmarshalledReq;
    }

    protected SoapClient createSoapClient() {
        return new SoapClient();
    }

    /**
     * Utility method for getting the service base url
     *
     * @return
     * @throws TokenValidatorWrapperException
     */
    protected String getSASServerURL() {

        SoapClient sc = createSoapClient();
        String thisCallURL = null;

        if (isPrimaryUrlUp()) {
            // If primary server URL is OK then return primary
            thisCallURL = primaryTvBaseUrl;
        } else {

            // if primary server was down and still in secondary counter is less
            // than 10 then continue to return secondary
            if (secondaryCallsCount >= Constants.TokenValidator.REVERT_TO_PRIMARY_AFTER_NO_OF_CALLS) {
                // every 10th call check primary
                secondaryCallsCount = 0;
                // check first primary server
                thisCallURL = primaryTvBaseUrl;

                try {
                    // check primary server status
                    HttpResult response = sc.invoke(primaryTvBaseUrl, Constants.TokenValidator.CHECK_STATUS_SOAP,
                            Constants.TokenValidator.STATUS_METHOD);

                    // Get the Status
                    String status = validateRespAndExtractEncryptedContent(response.getBody(), Constants.TokenValidator.CHK_STATUS_KEYSTART,
                            Constants.TokenValidator.CHK_STATUS_KEYEND);

                    if ("1".equals(status)) {
                        // if status is 1 then we have primary server is up
                        primaryUrlUp = true;
                        thisCallURL = primaryTvBaseUrl;
                    } else {
                        // in case the result is other than 1
                        // continue to return secondary
                        primaryUrlUp = false;
                        secondaryCallsCount++;
                        thisCallURL = secondaryTvBaseUrl;
                    }
                } catch (SasIdpExternalHttpConnectionError | TokenValidatorWrapperException e) {
                    // in case of a connection error or no status during check status
                    // continue to return secondary
                    LOGGER.warn(e);
                    primaryUrlUp = false;
                    secondaryCallsCount++;
                    thisCallURL = secondaryTvBaseUrl;
                }

            } else {
                secondaryCallsCount++;
                thisCallURL = secondaryTvBaseUrl;
            }
        }

        return thisCallURL;
    }

    /**
     * Retries the authentication with the other token validator url
     *
     * @param authReqXmlStr
     * @param serviceUrl
     * @return
     * @throws TokenValidatorWrapperException
     */
    protected TokenValidatorResponseDTO retryAuthenticationWithAlternativeUrl(String authReqXmlStr, TVUrl serviceUrl) {
        LOGGER.debug("retrying the authentication with alternative url");
        String newUrl = serviceUrl.getBaseUrl();
        if (serviceUrl.getBaseUrl().equals(getPrimaryTvBaseUrl())) {
            if (this.secondaryTvBaseUrl.length() > 0) {
                primaryUrlUp = false;
                LOGGER.debug("primary token validator url:" + primaryTvBaseUrl + " failed trying with the secondary url:" + secondaryTvBaseUrl);
                newUrl = this.secondaryTvBaseUrl;
            }
        } else if (serviceUrl.getBaseUrl().equals(getSecondaryTvBaseUrl())) {
            LOGGER.debug("secoendary token validator url:" + secondaryTvBaseUrl + " failed trying with the secondary url:" + primaryTvBaseUrl);
            primaryUrlUp = true;
            newUrl = this.primaryTvBaseUrl;
        }
        // one retry: no alternative url, or the alternative failing too, ends the authentication
        if (retryingAlternativeUrl || newUrl.equals(serviceUrl.getBaseUrl())) {
            throw new TokenValidatorWrapperException("Unable to connect to Token Validator Client", TVErrorCode.TV_INTERNAL_ERROR);
        }
        TVUrl tvUrl = new TVUrl(newUrl, serviceUrl.getStatus(), serviceUrl.getAuthenticationId());
        retryingAlternativeUrl = true;
        try {
            return processAuthentication(authReqXmlStr, tvUrl);
        } finally {
            retryingAlternativeUrl = false;
        }
    }

    /**
     * Getter for the samlattribute Id
     *
     * @param attributes
     * @return
     */
    protected Map<String, String> getTVSamlAttributeIds(String attributes) {
        Map<String, String> samlAttributeIds = new HashMap<>();
        if (!"".equals(attributes)) {
            byte[] decodedBase64AttributesByteArray = DatatypeConverter.parseBase64Binary(attributes);
            String decodedBase64AttributesStr = new String(decodedBase64AttributesByteArray, StandardCharsets.UTF_8);
            String sKeyBackspace = "\b";
            String sKeyVerticalTab = "\u000B";
            String[] attributeArr = decodedBase64AttributesStr.split(sKeyBackspace);
            if (null != attributeArr && attributeArr.length > 1) {
                for (int i = 1; i < attributeArr.length; i++) {
                    String appEntityId = attributeArr[i];
                    String[] appEntityIdArr = appEntityId.split(sKeyVerticalTab);
                    if (appEntityIdArr.length == 2) {
                        String entityId = appEntityIdArr[0];
                        String samlUserId = appEntityIdArr[1];
                        samlAttributeIds.put(entityId, samlUserId);
                    }
                }
            }
        }
        return samlAttributeIds;
    }

    /**
     * Getter for the primary url status
     *
     * @return
     */
    protected boolean isPrimaryUrlUp() {
        return primaryUrlUp;
    }

    protected String getPrimaryTvBaseUrl(){
        return primaryTvBaseUrl;
    }

    protected String getSecondaryTvBaseUrl(){
        return secondaryTvBaseUrl;
    }

    /* (non-Javadoc)
     * @see TokenValidatorWrapper#setAgentKeyFilePath(java.lang.String)
     */
    @Override
    public void setAgentKeyFilePath(String agentKeyFilePath){
        this.agentKeyFilePath = agentKeyFilePath;
    }

    /* (non-Javadoc)
     * @see TokenValidatorWrapper#setPrimaryTvBaseUrl(java.lang.String)
     */
    @Override
    public void setPrimaryTvBaseUrl(String primaryTvBaseUrl){
        this.primaryTvBaseUrl = primaryTvBaseUrl;
    }

    private void logRequest(String authReqXmlStr) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debugf("Authentication Xml: %s",authReqXmlStr.replaceAll("<passcode>.*?</passcode>", "<passcode>*****</passcode>"));
        }
    }

}
