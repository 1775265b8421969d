/*
 * Sends a SOAP request as an HTTP POST using helpers inherited from BasicHttpClient. invoke builds
 * a request config, asks createDefaultHttpPost for a post carrying the XML body with SOAP content
 * types and UTF-8, adds the SOAPAction and AgentInfo headers, and returns whatever HttpResult
 * sendRequest produces for that post.
 */
package com.drametix.keycloak.agent.commons.common.http.soap.client;

import com.drametix.keycloak.agent.commons.common.Constants;
import com.drametix.keycloak.agent.commons.common.http.HttpResult;
import com.drametix.keycloak.agent.commons.common.http.client.BasicHttpClient;
import com.drametix.keycloak.agent.commons.common.http.client.SasIdpExternalHttpConnectionError;

import java.nio.charset.StandardCharsets;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.jboss.logging.Logger;

/**
 * A basic implementation for invoking SOAP web services.
 */
public class SoapClient extends BasicHttpClient {
	/**
	 * Milliseconds. Despite the name, it is applied as both the socket timeout and the connect
	 * timeout, so a call may wait up to 15 s to connect and up to 15 s between incoming packets.
	 */
	private static final int CONNECT_TIMEOUT = 15000;	
	private static final Logger LOGGER = Logger.getLogger(SoapClient.class.getName());

	/**
	 * Invoke SOAP and return response
	 * @param serviceUrl
	 * @param soapxml
	 * @param soapMethod
	 * @return
	 * @throws SasIdpExternalHttpConnectionError
	 */
	public HttpResult invoke(final String serviceUrl, final String soapxml, final String soapMethod) throws SasIdpExternalHttpConnectionError  {
		LOGGER.debugv("invoking soap service url:{0},method:{1}", serviceUrl, soapMethod);

		RequestConfig defaultConfig = RequestConfig.custom()
				.setSocketTimeout(CONNECT_TIMEOUT)
				.setConnectTimeout(CONNECT_TIMEOUT)
				.build();

		HttpPost post = createDefaultHttpPost(serviceUrl, soapxml, defaultConfig, "application/soap+xml", "text/xml", StandardCharsets.UTF_8); 
		post.setHeader("SOAPAction", soapMethod);
		// Identifies the caller as "<application version>:<default agent id>", both read from
		// Constants.
		post.setHeader("AgentInfo", Constants.PackageVersion.APPLICATION_VERSION + ":" + Constants.TokenValidator.DEFAULT_AGENT_ID);
		return sendRequest(post);
	}
}
