/*
 * Builds and sends GET and POST requests with Apache HttpClient, optionally adding a Bearer token,
 * and turns each response into an HttpResult. Every request goes through sendRequest, which opens
 * a fresh minimal client, executes the request, reads the whole body into a string, and closes the
 * client and the response before returning. I/O failures surface as
 * SasIdpExternalHttpConnectionError carrying the target URI. The create* factory methods are
 * protected and overridable, which lets a subclass substitute the client or the request objects.
 */
package com.drametix.keycloak.agent.commons.common.http.client;

import com.drametix.keycloak.agent.commons.common.http.HttpResult;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jboss.logging.Logger;

public class BasicHttpClient {
	private static final Logger LOGGER = Logger.getLogger(BasicHttpClient.class.getName());

    protected HttpResult doJwtSecuredPost(String uri, String jwt, String body, RequestConfig config,
                String reqContentType, String respContentType, Charset charSet) throws SasIdpExternalHttpConnectionError {
        HttpPost post = createDefaultHttpPost(uri, body, config, reqContentType, respContentType, charSet);
        
        // Adds the header only for a non-empty jwt, so a null or empty token sends the POST
        // without authorization and raises no error.
        if (StringUtils.isNotEmpty(jwt)) { // not null and not empty
            post.addHeader("Authorization", "Bearer " + jwt);
        }
        
        return sendRequest(post);

    }

    protected HttpResult doUnSecuredPost(String uri, String body, RequestConfig config,
            String reqContentType, String respContentType, Charset charSet) throws SasIdpExternalHttpConnectionError {
		HttpPost post = createDefaultHttpPost(uri, body, config, reqContentType, respContentType, charSet);
		
		return sendRequest(post);
    }

    protected HttpResult sendRequest(HttpUriRequest request) throws SasIdpExternalHttpConnectionError {
        // Logging runs before execution because logRequest reads the POST entity; a StringEntity
        // is repeatable, so the body is still there for the send.
        if (LOGGER.isDebugEnabled()) {
            logRequest(request);
           
        }

        HttpResult httpResult = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = null;
        try {

            httpClient = createHttpClient();
            response = httpClient.execute(request);

            httpResult = httpResponseToResultObj(response);
        } catch (IOException e) {
			// Only IOException is translated here; the cause is logged but not attached to the
			// thrown error, so callers see only the URI message.
			LOGGER.errorv("error while invoking rest service {0} ,{1}",request.getURI(), e);
			throw new SasIdpExternalHttpConnectionError("Could not connect to " + request.getURI());
        } finally {
            // Both closes tolerate null, which covers createHttpClient or execute throwing before
            // the variable was assigned.
            IOUtils.closeQuietly(httpClient);
            IOUtils.closeQuietly(response);
        }
        
        LOGGER.debugv("{0} Request to url {1} response is {2} ", request.getMethod(), request.getURI(), httpResult);
        
        return httpResult;
    }

	private void logRequest(HttpUriRequest request) {
		String body = StringUtils.EMPTY;
		// Only POST bodies are read; any other method logs an empty body string.
		if(HttpPost.METHOD_NAME.equalsIgnoreCase(request.getMethod())){
			try {
			    body = EntityUtils.toString(((HttpPost)request).getEntity());
			} catch (ParseException e) {
			    LOGGER.debugv("could not log the http request body", e);
            } catch (IOException ioe) {
            	LOGGER.debugv("could not log the http request body", ioe);
			}
		}
		LOGGER.debugv("Sending {0} to uri:{1},postbody:{2}", request.getMethod(),request.getURI(),body);
	}

    /**
     * uri must be parseable by URI.create, or an IllegalArgumentException escapes uncaught. The
     * body is labelled with the type plus charset, for example "application/json; charset=UTF-8".
     */
    protected HttpPost createDefaultHttpPost(String uri, String body, RequestConfig config, String requestContentType,
            String responseContentType, Charset charSet) {
        HttpPost post = createHttpPost();
        post.setURI(URI.create(uri));
        post.setConfig(config);

        ContentType ct = ContentType.create(requestContentType, charSet);
        StringEntity entity = new StringEntity(body, ct);
        post.setEntity(entity);

        // The accept header is added only for a non-blank response type; a blank one leaves the
        // server to choose.
        if (StringUtils.isNotBlank(responseContentType)) {
            post.addHeader("accept", responseContentType);
        }
        
        return post;
    }

    protected HttpResult doJwtSecureGet(String url, String jwt, RequestConfig requestConfig,
            ContentType contentType) throws SasIdpExternalHttpConnectionError {
        HttpResult restResult = null;
        // A null or empty url skips the request and returns null instead of throwing, so callers
        // must check the result for null.
        if (!StringUtils.isEmpty(url)){
                HttpGet httpGet = createDefaultGetRequest(url, requestConfig, contentType);
                
                if (StringUtils.isNotEmpty(jwt)) { // not null and not empty
                    httpGet.addHeader("Authorization", "Bearer " + jwt);
                }
                
                restResult = sendRequest(httpGet);
        }

        return restResult;
    }

	protected HttpResult doUnSecureGet(String url, RequestConfig requestConfig,
			ContentType contentType) throws SasIdpExternalHttpConnectionError {
		HttpResult restResult = null;
		if(!StringUtils.isEmpty(url)) {
			HttpGet httpGet = createDefaultGetRequest(url, requestConfig, contentType);
			restResult = sendRequest(httpGet);
		}
		return restResult;
	}

	protected HttpGet createDefaultGetRequest(String url, RequestConfig requestConfig, ContentType contentType) {
		HttpGet httpGet = createGetRequest();
		// contentType must be non-null; its MIME type, for example application/json, becomes the
		// accept header.
		httpGet.addHeader("accept",contentType.getMimeType());
		httpGet.setURI(URI.create(url));
		httpGet.setConfig(requestConfig);
		return httpGet;
	}

    protected CloseableHttpClient createHttpClient() {
        // A new minimal client per request means connections are not pooled across calls;
        // sendRequest closes it afterwards.
        return HttpClients.createMinimal();
    }

    protected HttpGet createGetRequest() {
        return new HttpGet();
    }

    protected HttpPost createHttpPost() {
        return new HttpPost();
    }

    /**
     * Reads the whole body into memory before the response is closed, using the charset from the
     * entity's Content-Type or the library default.
     */
    protected HttpResult httpResponseToResultObj(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        HttpResult restResult;
        try {
            restResult = new HttpResult(response.getStatusLine(),
                    entity != null ? EntityUtils.toString(entity) : null);
            restResult.setHeaders(response.getAllHeaders());
        } finally {
            // Closing the content stream in finally releases it even when building the result
            // throws.
            if (entity != null && entity.getContent() != null) {
                IOUtils.closeQuietly(entity.getContent());
            }
        }
        return restResult;
    }
}
