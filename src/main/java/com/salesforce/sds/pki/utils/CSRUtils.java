/*
 * Holds fixed subject-name values as constants; the private constructor keeps the class from being
 * instantiated.
 */
package com.salesforce.sds.pki.utils;

public class CSRUtils {
    public static final String LOCATION = "Exampleville";
    public static final String STATE = "Example State";
    public static final String COUNTRY = "US";
    public static final String ORGANIZATION = "Example Corp";
    
    private CSRUtils() {
    }

   
}
