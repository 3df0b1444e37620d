package com.salesforce.common.scripting;

import java.util.List;
import java.util.Map;

/**
 * Global objects are shared by every caller. Request-scope objects and scripts belong to the
 * calling thread and hide globals of the same name.
 */
public interface IScriptEngine {

    /**
     * Add an object that will be available in global scope
     *
     * @param name
     * @param value
     * @return
     */
    boolean addGlobalObject(String name, Object value);

    /**
     * Add an object that will be available in request scope
     *
     * @param name
     * @param value
     * @return
     */
    boolean addObject(String name, Object value);

    /**
     * Add a map of objects that will be available in global scope
     *
     * @param scriptGlobalObjects
     * @return
     */
    boolean addGlobalObjects(Map<String, Object> scriptGlobalObjects);

    /**
     * Add a map of objects that will be available in request scope
     *
     * @param scriptObjects
     * @return
     */
    boolean addObjects(Map<String, Object> scriptObjects);

    /**
     * Add a script context
     *
     * @param scriptText
     * @return
     */
    boolean addScript(String scriptText);

    /**
     * Execute a script with specified timeout in ms
     *
     * @param scriptText
     * @param timeoutInMillis
     * @return
     */
    Object execute(String scriptText, int timeoutInMillis);

    /**
     * Execute a script with specified timeout in ms
     *
     * @param scriptText
     * @param functionName
     * @param param
     * @param timeoutInMillis
     * @return
     */
    Object execute(String scriptText, String functionName, Object[] param, int timeoutInMillis);

    /**
     * Execute a function existing in the script context previously with specified timeout in ms
     *
     * @param functionName
     * @param param
     * @param timeoutInMillis
     * @return
     */
    Object execute(String functionName, Object[] param, int timeoutInMillis);

    /**
     * Removes only the named request-scope properties; global objects are untouched.
     */
    void deleteObjects(List<String> propertyNames);

    /**
     * Removes every request-scope property of the calling thread. Functions declared by earlier
     * scripts cannot be deleted in JavaScript and stay until clear().
     */
    void deleteObjects();

    /**
     * Also drops the request scope itself, so the next call on this thread starts with an empty
     * one.
     */
    void clear();
}
