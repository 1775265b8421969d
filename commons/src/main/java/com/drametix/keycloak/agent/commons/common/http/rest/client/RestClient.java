/*
 * Adds convenience methods over BasicHttpClient that fix a 15-second connect and socket timeout
 * and JSON content types, plus a JSON GET that parses the body straight into a Gson JsonObject.
 * The HttpResult methods pass connection errors on as checked exceptions, while doGetJson logs I/O
 * errors and returns null. A null from doGetJson therefore means a failure, a non-2xx status, or
 * an empty URL. Each doGetJson call takes a sequential id from a shared atomic counter.
 */
package com.drametix.keycloak.agent.commons.common.http.rest.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drametix.keycloak.agent.commons.common.http.HttpResult;
import com.drametix.keycloak.agent.commons.common.http.client.BasicHttpClient;
import com.drametix.keycloak.agent.commons.common.http.client.SasIdpExternalHttpConnectionError;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jboss.logging.Logger;

public class RestClient extends BasicHttpClient{
	/**
	 * In milliseconds, and used both as the connect timeout and as the socket timeout between
	 * received data packets.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final Logger LOGGER = Logger.getLogger(RestClient.class.getName());
	/**
	 * Shared by all instances and threads; incrementAndGet hands out distinct ids starting at 1.
	 */
	private static final AtomicLong NEXT_REQUEST_ID = new AtomicLong();

	public JsonObject doGetJson(final String url) {
		RequestConfig defaultConfig = RequestConfig.custom().setSocketTimeout(CONNECT_TIMEOUT).setConnectTimeout(CONNECT_TIMEOUT).build();
		return doGetJson(url, defaultConfig);
	}

    public HttpResult doJwtSecuredGet(String url, String jwt) throws SasIdpExternalHttpConnectionError {
        RequestConfig defaultConfig = RequestConfig.custom().setSocketTimeout(CONNECT_TIMEOUT)
                .setConnectTimeout(CONNECT_TIMEOUT).build();
        return doJwtSecureGet(url,jwt,defaultConfig, ContentType.APPLICATION_JSON);
    }

	public HttpResult doGet(String url) throws SasIdpExternalHttpConnectionError {
		RequestConfig defaultConfig = RequestConfig.custom().setSocketTimeout(CONNECT_TIMEOUT).setConnectTimeout(CONNECT_TIMEOUT).build();
		return doUnSecureGet(url,defaultConfig, ContentType.APPLICATION_JSON);
	}

    public HttpResult doJwtSecuredPost(String url, String jwt, JsonElement body) throws SasIdpExternalHttpConnectionError {
        RequestConfig defaultConfig = RequestConfig.custom().setSocketTimeout(CONNECT_TIMEOUT).setConnectTimeout(CONNECT_TIMEOUT).build();
        // Serializes the JsonElement with toString and sends it as UTF-8 application/json, asking
        // for a JSON response.
        return doJwtSecuredPost(url, jwt, body.toString(), defaultConfig, ContentType.APPLICATION_JSON.getMimeType(), ContentType.APPLICATION_JSON.getMimeType(), StandardCharsets.UTF_8);
    }

	public HttpResult doJwtSecuredPost(String url, String jwt, String body) throws SasIdpExternalHttpConnectionError {
		RequestConfig defaultConfig = RequestConfig.custom().setSocketTimeout(CONNECT_TIMEOUT).setConnectTimeout(CONNECT_TIMEOUT).build();
		// This String overload labels the body text/plain while still asking for JSON back, so a
		// server that checks Content-Type sees a different type than with the JsonElement
		// overload.
		return doJwtSecuredPost(url, jwt, body, defaultConfig, ContentType.TEXT_PLAIN.getMimeType(), ContentType.APPLICATION_JSON.getMimeType(), StandardCharsets.UTF_8);
	}

	public HttpResult doPost(String url, String body) throws SasIdpExternalHttpConnectionError {
		RequestConfig defaultConfig = RequestConfig.custom().setSocketTimeout(CONNECT_TIMEOUT).setConnectTimeout(CONNECT_TIMEOUT).build();
		return doUnSecuredPost(url, body, defaultConfig, ContentType.APPLICATION_JSON.getMimeType(), ContentType.APPLICATION_JSON.getMimeType(), StandardCharsets.UTF_8);
	}

	public JsonObject doGetJson(final String url, RequestConfig requestConfig) {
		final String requestId = Long.toString(NEXT_REQUEST_ID.incrementAndGet());

		JsonObject responseJson = null;
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		try {
			// An empty url skips the request, and the result stays null.
			if (!StringUtils.isEmpty(url)){
					httpclient = createHttpClient();
					httpGet = createDefaultGetRequest(url, requestConfig, ContentType.APPLICATION_JSON);
					ResponseHandler<JsonObject> rh = restJsonResponseHandler(requestId);
					// Executing with a handler lets HttpClient consume and release the entity
					// after the handler returns, so the reader opened inside the handler is not
					// closed here.
					responseJson = httpclient.execute(httpGet, rh);
			}
		} catch (ClientProtocolException cpe) {
			LOGGER.errorv("error while invoking rest service {0} ,{1}",url, cpe);
		} catch (IOException ioe) {
			LOGGER.errorv("error while invoking rest service {0} ,{1}",url, ioe);
		} finally {
			IOUtils.closeQuietly(httpclient);
		}
		LOGGER.debugv("Rest service end point {0} response {1} ", url, responseJson);
		return responseJson;
	}

	/**
	 * Returns a handler that parses the body only when the entity is non-null and the status is
	 * below 300; for example, a 204 with no entity or a 404 both yield null.
	 */
	protected ResponseHandler<JsonObject> restJsonResponseHandler(final String requestId) {
		return new ResponseHandler<JsonObject>() {

			@Override
			public JsonObject handleResponse(HttpResponse response) throws IOException {
				JsonObject jsonResponse = null;
				StatusLine statusLine = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				if (entity != null && statusLine.getStatusCode() < 300) {
					Gson gson = new GsonBuilder().create();

					ContentType contentType = ContentType.getOrDefault(entity);

					Charset charset = contentType.getCharset();
					// Falls back to UTF-8 when the Content-Type header carries no charset, for
					// example a plain "application/json".
					charset = charset==null?StandardCharsets.UTF_8:charset;

					Reader reader = new InputStreamReader(entity.getContent(), charset);
					// Malformed JSON makes Gson throw JsonSyntaxException, which is unchecked and
					// not among the exceptions doGetJson catches, so it reaches the caller; a body
					// of just the literal null gives null.
					jsonResponse = gson.fromJson(reader, JsonObject.class);
				}
				return jsonResponse;
			}
		};
	}


}
