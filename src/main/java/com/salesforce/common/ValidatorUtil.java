/*
 * Lenient parsers that turn a string into a Long, Integer or Boolean and return null, instead of
 * throwing, when the text cannot be converted.
 */
package com.salesforce.common;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

public class ValidatorUtil {

    private static final Logger logger = LoggerFactory.getLogger(ValidatorUtil.class);

    private ValidatorUtil() {
        // Any instantiation fails, including through reflection, so the class is used only through
        // its static methods.
        throw new IllegalStateException("Utility class");
    }

    public static Long getAsLong(String valueStr) {
        try {
            return Long.parseLong(valueStr);
        } catch (NumberFormatException e) {
            logger.error("NumberFormatException occurred while converting input value={} to Long, message={}", valueStr, e.getMessage());
            return null;
        }
    }

    public static Integer getAsInteger(String valueStr) {
        try {
            return Integer.parseInt(valueStr);
        } catch (NumberFormatException e) {
            logger.error("NumberFormatException occurred while converting input value={} to Integer, message={}", valueStr, e.getMessage());
            return null;
        }
    }

    public static Boolean getAsBoolean(String valueStr) {
        Boolean result = null;
        if (valueStr == null) {
            return result;
        }

        // Matching ignores case but not spaces: "TRUE" and "1" give true, "False" and "0" give
        // false, and "yes" or " true" leave the result null.
        if (valueStr.equalsIgnoreCase("true")
                || valueStr.equalsIgnoreCase("1")) {
            result = true;
        } else if (valueStr.equalsIgnoreCase("false")
                || valueStr.equalsIgnoreCase("0")) {
            result = false;
        }

        return result;
    }
}
