/*
 * Builds an Apache HttpClient that registers only the one scheme and port it is given. It uses the
 * default TLS socket factory for "https" and a plain one for anything else. Connecting may take up
 * to 10 seconds, while each read waits timeout ms. A BasicClientConnectionManager holds a single
 * connection, so one client serves one request at a time.
 */
package com.fenletro.cloud;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP clients for the agent's messages.
 */
@SuppressWarnings("deprecation")
public class MyHttpClient {
	private static final int CONNECT_TIMEOUT = 10000;

	/**
	 * A client for scheme on port that waits timeout ms for a reply.
	 */
	public static HttpClient getHttpClient(String scheme, int port, int timeout) {
		SchemeRegistry registry = new SchemeRegistry();
		// The comparison is case-sensitive: "HTTPS" gets the plain factory.
		SchemeSocketFactory factory = "https".equals(scheme) ? (SchemeSocketFactory) SSLSocketFactory.getSocketFactory()
				: PlainSocketFactory.getSocketFactory();
		registry.register(new Scheme(scheme, port, factory));
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		// By socket-timeout rules, a timeout of 0 waits without limit.
		HttpConnectionParams.setSoTimeout(params, timeout);
		return new DefaultHttpClient(new BasicClientConnectionManager(registry), params);
	}
}
