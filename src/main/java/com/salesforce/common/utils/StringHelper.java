package com.salesforce.common.utils;

public class StringHelper {
	private StringHelper() {
		throw new IllegalStateException("Utility class"); 
	}
	
    /**
     * Gives two lowercase hex digits per byte. For example, {10, -1} becomes "0aff", and null
     * gives "".
     */
    public static String byteArrayToHexString(byte[] byteArray) {
        if(byteArray==null) return "";
        String tempStr;
        StringBuilder hexStr=new StringBuilder();
        for (int index = 0; index < byteArray.length; index++) {
            tempStr=Integer.toHexString(byteArray[index] & 0XFF); //mask with FF to get the unsigned byte value
            if(tempStr.length()==1) tempStr = '0' + tempStr; //if the length is 1 we shall pad 0
            hexStr.append(tempStr);
        }
        return hexStr.toString();
    }
}
