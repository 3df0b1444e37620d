/*
 * Chooses, per thread, the security providers used for TLS objects and for key crypto. Loading the
 * class sets the FIPS flag property to true unless it is already set, and registers the SC and
 * SCJSSE providers if they are absent. Each getter checks a thread-local override first and
 * otherwise falls back to the FIPS flag. SUNJCE builds its objects by algorithm name, while the
 * other choices delegate to the enum.
 */
package com.salesforce.sds.pki.utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jsse.provider.BouncyCastleJsseProvider;

import sfdc.security.SfdcApprovedSecurityProviders;

/*
 * Provides access to bouncy castle based cryptographic operations.
 */
public class BouncyIntegration {
    
    static {
        // An absent flag means FIPS mode: initWithFips stores "true", so isFips returns true
        // unless a caller set the property before this class loaded.
        if (System.getProperty("com.salesforce.secrets.bcfips.tlscallout") == null) {
            initWithFips();
        }
        // Sets approved-only to "false" only when no value was given, so an explicit setting is
        // left in place.
        if (System.getProperty("org.bouncycastle.fips.approved_only") == null) {
            System.setProperty("org.bouncycastle.fips.approved_only", "false");
        }
        // Each provider is added only if none of that name is registered yet, so an earlier
        // registration is kept.
        if (Security.getProvider("SC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

        if (Security.getProvider("SCJSSE") == null) {
            Security.addProvider(new BouncyCastleJsseProvider());
        }
    }

    /**
     * Per-thread overrides, one for TLS objects and one for key crypto; null on a thread means
     * fall back to the FIPS flag.
     */
    private static final ThreadLocal<SfdcApprovedSecurityProviders> tlsProviders = new ThreadLocal<>();
    private static final ThreadLocal<SfdcApprovedSecurityProviders> cryptoProviders = new ThreadLocal<>();

    /**
     * Initialization hook; calling it makes sure the static block has run.
     */
    public static void init() {
    }

    public static void initWithFips() {
        System.setProperty("com.salesforce.secrets.bcfips.tlscallout", "true");
    }

    public static void initWithoutFips() {
        System.setProperty("com.salesforce.secrets.bcfips.tlscallout", "false");
    }

    /**
     * Resolution order is the thread's TLS override if set, else BOUNCY_CASTLE_FIPS when isFips is
     * true, else SUNJCE.
     */
    static SfdcApprovedSecurityProviders getSfdcApprovedProvider() {
        final SfdcApprovedSecurityProviders provider = tlsProviders.get();

        if (provider != null) {
            // If a specific provider has been set, use that.
            return provider;
        }

        if (isFips()) {
            return SfdcApprovedSecurityProviders.BOUNCY_CASTLE_FIPS;
        } else {
            return SfdcApprovedSecurityProviders.SUNJCE;
        }
    }

    /**
     * Same order as the TLS lookup, but it reads its own thread-local, and the non-FIPS fallback
     * is SPONGY_CASTLE instead of SUNJCE.
     */
    public static SfdcApprovedSecurityProviders getSfdcApprovedProviderForCrypto() {
        final SfdcApprovedSecurityProviders provider = cryptoProviders.get();

        if (provider != null) {
            // If a specific provider has been set, use that.
            return provider;
        }

        if (isFips()) {
            return SfdcApprovedSecurityProviders.BOUNCY_CASTLE_FIPS;
        } else {
            return SfdcApprovedSecurityProviders.SPONGY_CASTLE;
        }
    }

    public static TrustManagerFactory getTrustManagerFactory() {
        final SfdcApprovedSecurityProviders provider = getSfdcApprovedProvider();
        try {
            // SUNJCE builds the factory by the SunX509 name from its TLS provider, and every other
            // choice uses the enum's own factory. A missing algorithm surfaces as an unchecked
            // IllegalStateException.
            return switch (provider) {
                case SUNJCE -> TrustManagerFactory.getInstance("SunX509", provider.tlsProvider());
                default -> provider.trustManagerFactory();
            };
        } catch (final NoSuchAlgorithmException nsa) {
            throw new IllegalStateException(nsa);
        }
    }

    public static KeyManagerFactory getKeyManagerFactory() {
        final SfdcApprovedSecurityProviders provider = getSfdcApprovedProvider();
        try {
            return switch (provider) {
                case SUNJCE -> KeyManagerFactory.getInstance("SunX509", provider.tlsProvider());
                default -> provider.keyManagerFactory();
            };
        } catch (final NoSuchAlgorithmException nsa) {
            throw new IllegalStateException(nsa);
        }
    }

    public static SSLContext getSSLContextInstance() {
        final SfdcApprovedSecurityProviders provider = getSfdcApprovedProvider();
        try {
            return switch (provider) {
                // TLSv1.2 is requested by name only on the SUNJCE path.
                case SUNJCE -> SSLContext.getInstance("TLSv1.2", provider.tlsProvider());
                default -> provider.sslContext();
            };
        } catch (final NoSuchAlgorithmException nsa) {
            throw new IllegalStateException(nsa);
        }
    }

    /**
     * Generate a SecureRandom from the appropriate provider
     */
    public static SecureRandom getSecureRandom() {
        final SfdcApprovedSecurityProviders provider = getSfdcApprovedProvider();
        // The choice follows the TLS provider, not the crypto one; SUNJCE gets the JDK's default
        // SecureRandom.
        return switch (provider) {
            case SUNJCE -> new SecureRandom();
            default -> provider.secureRandom().getSecureRandom();
        };
    }

    /**
     * parseBoolean yields true only for "true" in any letter case; null or any other value reads
     * as false.
     */
    public static boolean isFips() {
        return Boolean.parseBoolean(System.getProperty("com.salesforce.secrets.bcfips.tlscallout"));
    }

    /**
     * Returns the thread's previous override, possibly null, so a caller can restore it
     * afterwards.
     */
    public static SfdcApprovedSecurityProviders setSfdcApprovedProvider(final SfdcApprovedSecurityProviders provider) {
        final SfdcApprovedSecurityProviders retProvider = tlsProviders.get();
        tlsProviders.set(provider);
        return retProvider;
    }

    public static SfdcApprovedSecurityProviders setSfdcApprovedProviderForCrypto(final SfdcApprovedSecurityProviders provider) {
        final SfdcApprovedSecurityProviders retProvider = cryptoProviders.get();
        cryptoProviders.set(provider);
        return retProvider;
    }

    /**
     * Clears both overrides for the current thread; otherwise a pooled thread keeps them for later
     * tasks.
     */
    public static void remove() {
        tlsProviders.remove();
        cryptoProviders.remove();
    }

}
