/*
 * AspectJ aspect that runs an access decision before any method in a type annotated with
 * MutualAuthentication, or any method carrying that annotation itself. The around advice reads the
 * current Authentication from the context holder and passes it, with the intercepted method's
 * signature, to the decision manager. The method runs only if decide returns normally. Both
 * collaborators come from the constructor and are shared by every advised call.
 */
package com.salesforce.sds.pki.impl;

import com.salesforce.sds.pki.AccessDecisionManager;
import com.salesforce.sds.pki.Authentication;
import com.salesforce.sds.pki.SecurityContextHolder;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Aspect definitions for annotation-based access checks.
 */
@Aspect
public class MethodAccessChecker {

    private final AccessDecisionManager decisionManager;
    private final SecurityContextHolder contextHolder;

    public MethodAccessChecker(final AccessDecisionManager decisionManager, SecurityContextHolder contextHolder) {
        this.decisionManager = decisionManager;
        this.contextHolder = contextHolder;
    }

    /**
     * Definition for pointcut. Anything within a type annotated with MutualAuthentication will intercept.
     */
    @Pointcut("within(@com.salesforce.sds.pki.MutualAuthentication *)")
    public void objectAnnotatedWithMutualAuthentication() {}

    /**
     * Definition for pointcut. Any method annotated with MutualAuthentication will intercept.
     */
    @Pointcut("execution(* *(..)) && @annotation(com.salesforce.sds.pki.MutualAuthentication)")
    public void methodAnnotatedWithMutualAuthentication() {}

    /**
     * Advice to implement checks.
     * @throws Throwable Rethrows whatever the decision manager or the advised method throws.
     */
    @Around("objectAnnotatedWithMutualAuthentication() || methodAnnotatedWithMutualAuthentication()")
    public Object aroundClass(ProceedingJoinPoint point) throws Throwable {
        // The authentication is read on each call, not cached, so every check sees the caller in
        // the context at that moment.
        Authentication auth = contextHolder.get();
        // Any return value of decide is ignored, so a denial has to be signalled by an exception,
        // which stops the call before proceed.
        decisionManager.decide(auth, point.getSignature());
        // The advised method's result, or its exception, passes through unchanged.
        return point.proceed();
    }
}
