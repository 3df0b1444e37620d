package com.salesforce.sds.keystore;

import com.salesforce.sds.pki.utils.BouncyIntegration;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSLContextSpi wrapping an SSLContext that is rebuilt whenever the
 * DynamicKeyStore handed over through thread local storage is refreshed.
 */
public class DynamicKeystoreSSLContextSpi extends SSLContextSpi {

    // Keystore picked up (and cleared) by the next engineInit on this thread
    public final static ThreadLocal<DynamicKeyStore> dynamicKeystoreTLS =
            new ThreadLocal<DynamicKeyStore>() {
                // Null means nothing was handed over; engineInit then runs without auto-refresh.
                @Override
                protected DynamicKeyStore initialValue() {
                    return null;
                }
            };
    
    private static final Logger logger = LoggerFactory.getLogger(DynamicKeystoreSSLContextSpi.class);
    /**
     * Volatile because the refresh listener can replace it while other threads read it. It stays
     * null until engineInit builds a context, so the engine methods require init first.
     */
    private volatile SSLContext impl;
    private DynamicKeyStore keystore;
    private TrustManager[] trustManager;
    private SecureRandom secureRandom;

    @Override
    protected SSLEngine engineCreateSSLEngine() {
        return impl.createSSLEngine();
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String peerHost, int peerPort) {
        return impl.createSSLEngine(peerHost, peerPort);
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
        return impl.getClientSessionContext();
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() {
        return impl.getServerSessionContext();
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return impl.getServerSocketFactory();
    }

    @Override
    protected SSLParameters engineGetDefaultSSLParameters() {
        return impl.getDefaultSSLParameters();
    }

    @Override
    protected SSLParameters engineGetSupportedSSLParameters() {
        return impl.getSupportedSSLParameters();
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() {
        // Builds a new factory around the keystore on each call instead of using impl.
        return new DynamicSSLSocketFactory(keystore);
    }

    @Override
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
        // The keystore must be placed in dynamicKeystoreTLS on the calling thread just before
        // SSLContext.init.
        keystore = dynamicKeystoreTLS.get();

        trustManager = tm;
        secureRandom = random;
        
        try {
            if (keystore == null) {
                logger.warn("DynamicKeystore not found in thread local storage. KeyStore auto-refresh will be disabled.");
            } else {
                // Cleared so a later init on this thread does not pick up the same keystore.
                dynamicKeystoreTLS.remove();
                
                // Trust managers are fixed here, either the caller's or ones built once from the
                // truststore; every refresh reuses them.
                if (trustManager == null) {
                    TrustManagerFactory tmf = BouncyIntegration.getTrustManagerFactory();
                    tmf.init(keystore.getTruststore());
                    trustManager = tmf.getTrustManagers();
                }
                // Refresh passes null, so key managers are rebuilt from the keystore and any
                // caller-supplied km apply only until the first refresh.
                keystore.registerListener(new KeystoreUpdateListener() {
                    @Override
                    public void certificateRefreshed(X509Certificate[] clientChain) {
                        update(null);
                    }
                });
            }
            
            // With no keystore, km must be non-null; otherwise update fails and init throws.
            update(km);
        } catch (Exception e) {
            throw new KeyManagementException(e);
        }
    }

    /**
    * Update the local wrapped SSLContext
    *
    * @param km
    *            - the KeyManager[] (null to build the key managers from
    *            the keystore)
    */
    private void update(KeyManager[] km) {
        // Any failure is logged and the previous impl stays in use; with no previous impl, the
        // failure reaches engineInit.
        try {
            if (km == null) {
                KeyManagerFactory kmf = BouncyIntegration.getKeyManagerFactory();
                kmf.init(keystore.getKeystore(), keystore.getKeyPassword());
                km = kmf.getKeyManagers();
            }
            SSLContext sslContext = BouncyIntegration.getSSLContextInstance();
            sslContext.init(km, trustManager, secureRandom);
            
            // Can only set this at the end or else consumers may see an empty
            // ssl context while update executes
            impl = sslContext;
        } catch (Exception e) {
            logger.error("Unexpected exception on DKS callback:", e);
            if (impl == null) {
                throw new IllegalStateException(e);
            }
        }
    }
}
