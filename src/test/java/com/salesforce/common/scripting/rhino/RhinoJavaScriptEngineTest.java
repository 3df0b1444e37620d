/*
 * Exercises the Rhino engine through IScriptEngine. It covers globals visible on every thread
 * versus objects added for the current thread only, stored script functions, calling a function
 * versus evaluating an expression, deleting objects and clearing, and the exception codes for
 * timeouts, compile errors and runtime errors. The AfterEach hook clears the engine after each
 * test.
 */
package com.salesforce.common.scripting.rhino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.salesforce.common.CustomScriptException;
import com.salesforce.common.scripting.IScriptEngine;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RhinoJavaScriptEngineTest {

    private final IScriptEngine engine = new RhinoJavaScriptEngine();

    @AfterEach
    void clear() {
        engine.clear();
    }

    static int code(Runnable call) {
        // Fails unless the call throws CustomScriptException, and returns that exception's code.
        return assertThrows(CustomScriptException.class, call::run).getExceptionCode();
    }

    @Test
    void scriptsUseGlobalAndThreadObjects() throws Exception {
        assertTrue(engine.addGlobalObject("rate", 3));
        assertTrue(engine.addObjects(Map.of("count", 4, "label", "n")));
        assertTrue(engine.addScript("function total(extra) { return label + '=' + (rate * count + extra); }"));
        // Traced: rate 3 × count 4 + extra 2 = 14, prefixed with label "n", gives "n=14".
        assertEquals("n=14", engine.execute("total", new Object[] { 2 }, 1000));
        // Script numbers come back as a Number, so they are compared as doubles: 3 × 4 = 12.0.
        assertEquals(12.0, ((Number) engine.execute("rate * count", 1000)).doubleValue());
        // This form compiles the given source and then calls inc(6), giving 7.
        assertEquals(7.0, ((Number) engine.execute("function inc(x) { return x + 1; }", "inc", new Object[] { 6 }, 1000)).doubleValue());
        // Calling a function name that does not exist returns null instead of throwing.
        assertNull(engine.execute("missing", new Object[0], 1000));

        // another thread sees the globals but not this thread's objects
        assertEquals("undefined,3", CompletableFuture.supplyAsync(
                () -> engine.execute("typeof count + ',' + rate", 1000)).get());

        engine.deleteObjects(List.of("count"));
        assertEquals("undefined", engine.execute("typeof count", 1000));
        // With no arguments, deleteObjects drops every thread object (label), but added scripts
        // and globals stay.
        engine.deleteObjects();
        assertEquals("undefined,function,number", engine.execute("typeof label + ',' + typeof total + ',' + typeof rate", 1000));
        // clear removes the added script function (total), while the global rate is still defined
        // afterwards.
        engine.clear();
        assertEquals("undefined,number", engine.execute("typeof total + ',' + typeof rate", 1000));
    }

    @Test
    void failuresCarryTheirErrorCodes() {
        // 70001 is reported for a timeout, both for a bare expression and for a stored function.
        assertEquals(70001, code(() -> engine.execute("while (true) {}", 200)));
        engine.addScript("function spin() { while (true) {} }");
        assertEquals(70001, code(() -> engine.execute("spin", new Object[0], 200)));
        // 70005 comes from a script that fails to compile in addScript, 70007 from a runtime error
        // inside a called function, and 70002 from an expression that fails to compile.
        assertEquals(70005, code(() -> engine.addScript("function broken( {")));
        engine.addScript("function fails() { return undefinedName.field; }");
        assertEquals(70007, code(() -> engine.execute("fails", new Object[0], 1000)));
        assertEquals(70002, code(() -> engine.execute("syntax error here", 1000)));
    }
}
