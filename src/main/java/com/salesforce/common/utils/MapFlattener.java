/*
 * Flattens nested string-keyed maps into one map whose keys join the parent key and the child key
 * with a dot. A null input gives null.
 */
package com.salesforce.common.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MapFlattener {
	
	private MapFlattener() {
		throw new IllegalStateException("Utility class"); 
	}
   public static Map<String, Object> flatten(final Map<String, Object> sourceMap) {
      if (sourceMap == null) {
         return null;
      }

      final Map<String, Object> resultMap = new HashMap<>();
      flattenMap(sourceMap, resultMap, null);

      return resultMap;
   }


   private static void flattenMap(final Map<String, Object> sourceMap, final Map<String, Object> resultMap, final String parentKey) {
      for(final Map.Entry<String, Object> entry : sourceMap.entrySet()) {
         final Object value = entry.getValue();
         // A nested map is prefixed only with its own key, not the full path, so {a={b={c=1}}}
         // yields b.c=1.
         if(value instanceof Map) {
            flattenMap((Map<String, Object>) value, resultMap, entry.getKey());
         }
         else {
            // Top-level entries, and entries under an empty-string key, keep their own key
            // unchanged.
            if(StringUtils.isEmpty(parentKey)) {
               resultMap.put(entry.getKey(), entry.getValue());
            }
            else {
               resultMap.put(parentKey + "." + entry.getKey(), entry.getValue());
            }
         }
      }
   }
}
