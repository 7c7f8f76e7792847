/*
 * Holds a URL to fetch and, after sendSSLGetRequest, the response body or error text.
 */
package Common;

public class RequestObject {
	public String url;
	public String response;
}
