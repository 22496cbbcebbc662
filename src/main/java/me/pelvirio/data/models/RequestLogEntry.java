/*
 * Immutable record of one handled request: when it came in, the caller's IP address, endpoint,
 * method, query string, response code, time taken and user agent. Values are set once in the
 * constructor and only read back through getters, with no checks or conversion.
 */
package me.pelvirio.data.models;

/**
 * Represents a request log entry
 */
public class RequestLogEntry {
    
    private final long timestamp;
    private final String ipAddress;
    private final String endpoint;
    private final String method;
    private final String queryParams;
    private final int responseCode;
    private final long responseTime;
    private final String userAgent;
    
    /**
     * Arguments are stored exactly as given, so null strings pass straight through to the getters.
     */
    public RequestLogEntry(long timestamp, String ipAddress, String endpoint, String method, 
                          String queryParams, int responseCode, long responseTime, String userAgent) {
        this.timestamp = timestamp;
        this.ipAddress = ipAddress;
        this.endpoint = endpoint;
        this.method = method;
        this.queryParams = queryParams;
        this.responseCode = responseCode;
        this.responseTime = responseTime;
        this.userAgent = userAgent;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public String getIpAddress() {
        return ipAddress;
    }
    
    public String getEndpoint() {
        return endpoint;
    }
    
    public String getMethod() {
        return method;
    }
    
    public String getQueryParams() {
        return queryParams;
    }
    
    public int getResponseCode() {
        return responseCode;
    }
    
    public long getResponseTime() {
        return responseTime;
    }
    
    public String getUserAgent() {
        return userAgent;
    }
}
