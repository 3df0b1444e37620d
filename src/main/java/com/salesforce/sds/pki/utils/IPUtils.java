package com.salesforce.sds.pki.utils;

/**
 * Utilities for IP Address.
 */
public class IPUtils {
    private final static String LOCAL_HOST = "127.0.0.1";
    /**
     * Comparison is by exact string, so only this full form counts as IPv6 loopback; "::1" does
     * not match.
     */
    private final static String LOCAL_HOSTv6 = "0:0:0:0:0:0:0:1";
    
    /**
     * Compares two IP addresses for equality, treating the IPv4 and IPv6 loopback addresses as equal.
     * @param first first IP to compare
     * @param second second IP
     * @return isEquals
     */
    public static boolean isEquals(String first, String second) {
        // A null or empty first argument never matches, not even an equal second. A null second
        // with a non-empty first gives false.
        if (first == null || first.length() == 0) {
            return false;
        }
        
        if (first.equals(second)) {
            return true;
        }
        
        if (LOCAL_HOST.equals(first) && LOCAL_HOSTv6.equals(second)) {
            return true;
        }
        
        if (LOCAL_HOST.equals(second) && LOCAL_HOSTv6.equals(first)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Checks if this is a loopback IP to localhost.
     * 
     * @param ip to be checked.
     * @return true if this is a loopback address, false otherwise.
     */
    public static boolean isLocalhost(String ip) {
        return LOCAL_HOST.equals(ip) || LOCAL_HOSTv6.equals(ip);
    }
}
