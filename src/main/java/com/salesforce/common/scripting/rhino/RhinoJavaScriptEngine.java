/*
 * Runs JavaScript through Rhino against two levels of scope: one static shared scope for global
 * objects, and a per-thread scope whose prototype is that shared scope. Each operation runs inside
 * customContextFactory.call, which enters a Context for the calling thread. Scripts added with
 * addScript or run with execute leave their top-level declarations in the thread scope, where
 * execute(functionName, ...) later finds them. Timeouts come from CustomContext and
 * CustomContextFactory. Conversion and execution failures are rethrown as CustomScriptException
 * with an ErrorCode value, and clear() resets only the calling thread.
 */
package com.salesforce.common.scripting.rhino;

import com.salesforce.common.CustomScriptException;
import com.salesforce.common.ErrorCode;
import com.salesforce.common.scripting.IScriptEngine;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class RhinoJavaScriptEngine implements IScriptEngine {

    private static final Logger logger = LoggerFactory.getLogger(RhinoJavaScriptEngine.class);
    /**
     * Holds the standard objects plus anything added by addGlobalObject(s), and every thread
     * reaches it through the prototype link of its own scope.
     */
    private static Scriptable sharedScope;
    private static CustomContextFactory customContextFactory;
    /**
     * Gives each thread its own scope on first use; request-scope objects and script declarations
     * stay there until they are deleted or clear() removes the entry.
     */
    private static ThreadLocal<Scriptable> threadScopeInstance;

    static {
        Context context = Context.enter();
        try {
            // Standard objects without Java package access, sealed by the second argument so that
            // scripts cannot alter them.
            sharedScope = context.initSafeStandardObjects(null, true);
            // Loading CustomContextFactory runs its static block, which installs it as Rhino's
            // global factory; after that, Context.enter() calls, as in the per-thread initializer,
            // yield CustomContext instances.
            customContextFactory = new CustomContextFactory();
        } finally {
            Context.exit();
        }

        // each thread gets its own scope whose prototype is the shared scope
        threadScopeInstance = ThreadLocal.withInitial(() -> {
            Scriptable newScope = null;
            Context cx = Context.enter();
            try {
                newScope = cx.newObject(sharedScope);
                // Without this prototype link, names put into the shared scope would not resolve
                // from the thread scope.
                newScope.setPrototype(sharedScope);
            } finally {
                Context.exit();
            }

            return newScope;
        });
    }

    @Override
    public boolean addObjects(Map<String, Object> scriptObjects) {
        return addObjects(scriptObjects, threadScopeInstance.get());
    }

    @Override
    public boolean addGlobalObjects(Map<String, Object> scriptGlobalObjects) {
        return addObjects(scriptGlobalObjects, sharedScope);
    }

    private boolean addObjects(Map<String, Object> scriptObjects, Scriptable scope) {
        if (null == scriptObjects || scriptObjects.isEmpty()) {
            logger.error("Empty objects map, return");
            return false;
        }

        // Entries are added in the map's iteration order, and the loop stops at the first failure,
        // so earlier entries stay added.
        Object result = customContextFactory.call(new ContextAction() {
            @Override
            public Object run(Context cx) {
                boolean success;

                for (Map.Entry<String, Object> entry : scriptObjects.entrySet()) {
                    success = addObject(entry.getKey(), entry.getValue(), scope);
                    if (!success) {
                        return false;
                    }
                }

                return true;
            }
        });

        return (boolean) result;
    }

    @Override
    public boolean addObject(String name, Object value) {
        logger.debug("Add object, name={}", name);
        Object result = customContextFactory.call(new ContextAction() {
            @Override
            public Object run(Context cx) {
                return addObject(name, value, threadScopeInstance.get());
            }
        });
        return (boolean) result;
    }

    @Override
    public boolean addGlobalObject(String name, Object value) {
        logger.debug("Add global object, name={}", name);
        Object result = customContextFactory.call(new ContextAction() {
            @Override
            public Object run(Context cx) {
                return addObject(name, value, sharedScope);
            }
        });
        return (boolean) result;
    }

    /**
     * Returns false for an empty name or a null value, but throws CustomScriptException with code
     * 70004 if conversion or assignment fails, so callers must handle both outcomes.
     */
    private boolean addObject(String name, Object value, Scriptable scriptableScope) {
        if (StringUtils.isEmpty(name)) {
            logger.error("Invalid object name");
            return false;
        }

        if (null == value) {
            logger.error("Null object value");
            return false;
        }

        try {
            // javaToJS wraps the Java value for script use before it is stored under name.
            Object jsObject = Context.javaToJS(value, scriptableScope);
            ScriptableObject.putProperty(scriptableScope, name, jsObject);
        } catch (Exception e) {
            throw new CustomScriptException(ErrorCode.CUSTOM_SCRIPT_JAVA_TO_JS_CONVERSION_FAILURE.getCode(),
                    e.getClass().toString(), e.getMessage());
        }

        return true;
    }

    @Override
    public boolean addScript(String scriptText) {
        try {
            customContextFactory.call(new ContextAction() {
                @Override
                public Object run(Context cx) {
                    // Top-level function and var declarations become properties of the thread
                    // scope, which is how execute(functionName, ...) later finds them. Parse
                    // errors arrive as EvaluatorException (70005), and anything else becomes
                    // 70002.
                    return cx.evaluateString(threadScopeInstance.get(), scriptText, "script", 1, null);
                }
            });

            return true;
        } catch (EvaluatorException e) {
            throw new CustomScriptException(ErrorCode.CUSTOM_SCRIPT_INVALID_SYNTAX.getCode(),
                    e.getClass().toString(), e.getMessage());
        } catch (Exception e) {
            throw new CustomScriptException(ErrorCode.CUSTOM_SCRIPT_UNKNOWN_EXCEPTION.getCode(),
                    e.getClass().toString(), e.getMessage());
        }
    }

    @Override
    public Object execute(String scriptText, String functionName, Object[] param, int timeoutInMillis) {
        Object result = null;

        try {
            // addScript already wraps its failures, so the CustomScriptException handler rethrows
            // them unchanged and keeps their codes; any Error, such as the timeout thrown by
            // CustomContextFactory, becomes 70001.
            boolean addScriptResult = addScript(scriptText);

            if (!addScriptResult) {
                return null;
            }

            result = execute(functionName, param, timeoutInMillis);
        } catch (CustomScriptException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Exception occurred, message={}", e.getMessage(), e);
            throw new CustomScriptException(ErrorCode.CUSTOM_SCRIPT_UNKNOWN_EXCEPTION.getCode(),
                    e.getClass().toString(), e.getMessage());
        } catch (Error e) {
            throw new CustomScriptException(ErrorCode.CUSTOM_SCRIPT_TIMEOUT.getCode(),
                    e.getClass().toString(), e.getMessage());
        }

        return result;
    }

    @Override
    public Object execute(String functionName, Object[] param, int timeoutInMillis) {
        Object result = null;

        try {
            result = customContextFactory.call(new ContextAction() {
                @Override
                public Object run(Context cx) {
                    ((CustomContext) cx).setTimeoutMillis(timeoutInMillis);
                    // setTimeoutMillis above must run first because it records the start time and
                    // sets the observer threshold to the timeout. For example, with 200 ms the
                    // elapsed time is checked about every 200 instructions, and once it passes 200
                    // ms the factory throws an Error.
                    Object funcObject = threadScopeInstance.get().get(functionName, null);
                    // A missing name or a value that is not a function returns null instead of
                    // failing.
                    if (!(funcObject instanceof Function)) {
                        logger.debug("Execute javascript={}, function={} not found", functionName);
                        return null;
                    }

                    logger.debug("Execute javascript={}, function={}", functionName);
                    Function function = (Function) funcObject;
                    // Called with the thread scope as scope, a null this object, and param as the
                    // argument list.
                    return function.call(cx, threadScopeInstance.get(), null, param);
                }
            });
        } catch (EcmaError e) {
            // Script runtime errors such as TypeError or ReferenceError arrive as EcmaError and
            // map to 70007; the observer's Error maps to 70001.
            logger.error("An exception occurred while executing function={}, message={}", functionName, e.getMessage(), e);
            throw new CustomScriptException(ErrorCode.CUSTOM_SCRIPT_EXCEPTION_IN_FUNCTION.getCode(),
                    e.getClass().toString(), e.getMessage());
        } catch (Exception e) {
            logger.error("An unknown exception occurred while executing function={}, message={}", functionName, e.getMessage(), e);
            throw new CustomScriptException(ErrorCode.CUSTOM_SCRIPT_UNKNOWN_EXCEPTION.getCode(),
                    e.getClass().toString(), e.getMessage());
        } catch (Error e) {
            throw new CustomScriptException(ErrorCode.CUSTOM_SCRIPT_TIMEOUT.getCode(),
                    e.getClass().toString(), e.getMessage());
        }

        return result;
    }

    @Override
    public Object execute(String scriptText, int timeoutInMillis) {
        Object result = null;

        try {
            logger.debug("Execute javascript={}", scriptText);
            result = customContextFactory.call(new ContextAction() {
                @Override
                public Object run(Context cx) {
                    ((CustomContext) cx).setTimeoutMillis(timeoutInMillis);

                    // The source name is empty and line numbering starts at 1; declarations made
                    // by the script stay in the thread scope after exec.
                    Script script = cx.compileString(scriptText, "", 1, null);
                    if (null != script) {
                        return script.exec(cx, threadScopeInstance.get());
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            // Syntax errors also land here and are reported as 70002, not the 70005 that addScript
            // uses.
            logger.error("An unknown exception occurred while executing script={}, message={}", scriptText, e.getMessage(), e);
            throw new CustomScriptException(ErrorCode.CUSTOM_SCRIPT_UNKNOWN_EXCEPTION.getCode(),
                    e.getClass().toString(), e.getMessage());
        } catch (Error e) {
            throw new CustomScriptException(ErrorCode.CUSTOM_SCRIPT_TIMEOUT.getCode(),
                    e.getClass().toString(), e.getMessage());
        }

        return result;
    }

    @Override
    public void deleteObjects() {
        // getIds lists only the thread scope's own enumerable ids, so objects in the shared scope
        // are never removed here.
        Object[] propertyIds = threadScopeInstance.get().getIds();

        if (null == propertyIds || propertyIds.length == 0) {
            logger.debug("No properties found");
            return;
        }

        // Rhino deletes only inside a Context
        customContextFactory.call(cx -> {
            for (int index = 0; index < propertyIds.length; index++) {
                Object propertyId = propertyIds[index];
                // Ids are either String names or Integer indexes, which need different delete
                // overloads; other id kinds are skipped.
                if (propertyId instanceof String) {
                    threadScopeInstance.get().delete((String) propertyId);
                } else if (propertyId instanceof Integer) {
                    threadScopeInstance.get().delete((Integer) propertyId);
                }
            }
            return null;
        });
    }

    @Override
    public void deleteObjects(List<String> propertyNames) {
        customContextFactory.call(cx -> {
            for (int index = 0; index < propertyNames.size(); index++) {
                // Names not present in the thread scope are ignored by delete, and the shared
                // scope is never touched.
                threadScopeInstance.get().delete(propertyNames.get(index));
            }
            return null;
        });
    }

    @Override
    public void clear() {
        deleteObjects();
        // Removing the ThreadLocal entry makes the next call on this thread build a fresh scope,
        // which also drops the function declarations that could not be deleted.
        threadScopeInstance.remove();
    }
}
