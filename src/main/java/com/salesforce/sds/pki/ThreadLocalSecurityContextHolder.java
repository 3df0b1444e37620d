/*
 * Keeps the current request's Authentication in a static ThreadLocal, so all holder instances
 * share one slot per thread; set returns null because the type parameter is Void.
 */
package com.salesforce.sds.pki;

/**
 * Basic implementation to handle mTLS request using ThreadLocal
 */
public class ThreadLocalSecurityContextHolder implements SecurityContextHolder<Void> {

    private static final ThreadLocal<Authentication> contextHolder = new ThreadLocal<>();

    @Override
    public Authentication get() {
        return contextHolder.get();
    }

    @Override
    public Void set(Authentication authentication) {
        contextHolder.set(authentication);
        return null;
    }

    @Override
    public void remove() {
        contextHolder.remove();
    }
}
