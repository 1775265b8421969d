/*
 * Wraps a completed HTTP response as its status line, its body text and its headers, which are
 * kept in a case-insensitive map so that "Content-Type" and "content-type" find the same value.
 * Headers are added after construction through setHeaders, and until then getHeader returns null.
 * toString masks the body as JSON before including it.
 */
package com.drametix.keycloak.agent.commons.common.http;

import com.drametix.keycloak.agent.commons.utils.MaskUtils;

import java.util.Map;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.jboss.logging.Logger;

public class HttpResult {
	private static final Logger LOGGER = Logger.getLogger(HttpResult.class.getName());
    private final StatusLine statusLine;
    private Map<String, String> headerMap;
    private final String body;

    public HttpResult(StatusLine statusLine, String body) {
        this.statusLine = statusLine;
        this.body = body;
    }
    public StatusLine getStatusLine() {
        return statusLine;
    }
    public int getStatusCode() {
        return statusLine.getStatusCode();
    }
    public String getBody() {
        return body;
    }
    /**
     * Returns null both when no headers have been set and when the name is absent.
     */
    public String getHeader(final String headerName) {
    	if(headerMap!=null && headerMap.size()>0) {
    		return headerMap.get(headerName);
    	} else {
    		return null;
    	}
    }

	/**
	 * A null or empty array leaves the map untouched; the map is created on the first non-empty
	 * array, and later calls add to it rather than replacing it.
	 */
	public void setHeaders(Header[] headerArr) {
		if(headerArr!=null && headerArr.length>0) {
			if(headerMap==null) {
				headerMap = new CaseInsensitiveMap<>();
			}
			for(Header header:headerArr) {
				LOGGER.debugv("TV response header key/value -- {0} --> {1}", header.getName(),header.getValue());
				// A repeated header name overwrites the earlier value, so of two Set-Cookie
				// headers only the last survives.
				headerMap.put(header.getName(), header.getValue());
			}
		}
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HttpResult [statusLine=").append(statusLine).append(", headers=").append(headerMap)
				.append(", body=").append(MaskUtils.maskJson(body)).append("]");
		return builder.toString();
	}
    
}
