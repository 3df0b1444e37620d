package com.salesforce.sds.keystore;

import java.security.cert.X509Certificate;

/**
 * Bridge class for a Runnable callback. Runnable.run() is invoked when the
 * named DynamicKeyStore refreshes its certificates; registration is deferred
 * until that keystore is set if it does not exist yet.
 */

public class KeystoreUpdateRunner implements KeystoreUpdateListener {

    private final Runnable reloadRunner;

    /**
     * Registers at once if the named keystore exists, otherwise waits until setKeyStore is called
     * with that name. A null name throws NullPointerException.
     */
    public KeystoreUpdateRunner(String name, Runnable reloadRunner) {
        this.reloadRunner = reloadRunner;
        DynamicKeyStore dks = DynamicKeyStoreBuilder.getKeyStore(name);
        if (dks != null) {
            dks.registerListener(this);
        } else {
            DynamicKeyStoreBuilder.scheduleForRegistration(name, this);
        }
    }

    @Override
    public void certificateRefreshed(X509Certificate[] clientChain) {
        // A null runnable turns refreshes into a no-op.
        if (reloadRunner != null) {
            reloadRunner.run();
        }
    }

}
