/*
 * Lists the approved JCE and TLS providers and makes each one usable. Building a constant
 * registers its providers with java.security.Security, near the end of the preference list, unless
 * one with that name is already present. This happens when the enum class initialises, so the
 * first touch of any constant registers them all. Accessors then bind digests, SSLContexts and key
 * and trust manager factories to a constant's providers. secureRandom maps each constant to a
 * SfdcSecureRandom singleton, and fromProviderName finds a constant by its provider name.
 */
package sfdc.security;

import com.google.common.base.Preconditions;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.fips.FipsOperationError;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jsse.provider.BouncyCastleJsseProvider;

/**
 * This enum provides easy access to the approved security providers.
 */
public enum SfdcApprovedSecurityProviders {

    /**
     * The provider is only looked up, and it is null if not installed. The constructor never
     * inserts it. The TLS provider is the installed SunJSSE.
     */
    SAFENET("LunaProvider", Security.getProvider("LunaProvider")),
    /**
     * The provider is looked up by name and may be null. The TLS provider is SunJSSE for both this
     * constant and SUNRSA.
     */
    SUNJCE("SunJCE", Security.getProvider("SunJSSE")),
    SUNRSA("SunRsaSign", Security.getProvider("SunJSSE")),
    /*
     * spongy castle
     */
    SPONGY_CASTLE("SC", newSpongyCastleProvider(), newSpongyCastleJsseProvider()),

    /*
     * bouncy castle fips
     */
    BOUNCY_CASTLE_FIPS("BCFIPS", newBouncyCastleFipsProvider(), newBouncyCastleFipsJsseProvider());

    private final Provider provider;

    private final String providerName;

    private final Provider tlsProvider;

    SfdcApprovedSecurityProviders(String providerName, Provider tlsProvider) {
        // The constant gets whatever provider is installed under providerName, or null.
        this(providerName, setupProvider(providerName), tlsProvider);
    }

    SfdcApprovedSecurityProviders(String providerName, Provider provider, Provider tlsProvider) {
        this.providerName = providerName;
        this.provider = provider;
        if (provider != null) {
            // "LunaProvider" is never inserted by this code and must already be installed.
            if (!this.providerName.equals("LunaProvider")) {
                if (Security.getProvider(providerName) == null) {
                    // insertProviderAt returns -1 when a provider with that name is already
                    // installed. Here checkState turns that into IllegalStateException, which
                    // fails enum initialisation.
                    Preconditions.checkState(Security.insertProviderAt(provider, Security.getProviders().length) > 0);
                }
            }
        }
        if (tlsProvider != null) {
            if (Security.getProvider(tlsProvider.getName()) == null) {
                Preconditions.checkState(Security.insertProviderAt(tlsProvider, Security.getProviders().length) > 0);
            }
        }
        this.tlsProvider = tlsProvider;
    }

    /*
     * accessors for the general JCE provider.
     */

    public Provider getProvider() {
        // checkState throws IllegalStateException with the message below when the provider is
        // null.
        Preconditions.checkState(provider != null, "Provider not available. Please update java security policy");
        return provider;
    }

    /*
     * accessors for the TLS-capable JSSE Provider.
     */
    public Provider tlsProvider() {
        Preconditions.checkState(tlsProvider != null, "TLS Provider not available. Please update java security policy");
        return tlsProvider;
    }

    /*
     * accessors to various safe and secure objects.
     */
    public MessageDigest sha256() {
        try {
            // Uses the field without the null check of getProvider. A null provider makes
            // getInstance throw IllegalArgumentException.
            return MessageDigest.getInstance("SHA-256", provider);
        } catch (NoSuchAlgorithmException nsae) {
            throw new IllegalStateException("Unexpected exception", nsae);
        }
    }

    public MessageDigest sha512() {
        try {
            return MessageDigest.getInstance("SHA-512", provider);
        } catch (NoSuchAlgorithmException nsae) {
            throw new IllegalStateException("Unexpected exception", nsae);
        }
    }

    public SSLContext sslContext() {
        // The default context is TLSv1.2.
        return sslContextTLSV12();
    }

    public SSLContext sslContextTLSV12() {
        try {
            // A null tlsProvider makes getInstance throw IllegalArgumentException, not
            // IllegalStateException.
            return SSLContext.getInstance("TLSv1.2", tlsProvider);
        } catch (NoSuchAlgorithmException nsae) {
            throw new IllegalStateException(nsae);
        }
    }

    @Deprecated
    public SSLContext sslContextTLSV11() {
        try {
            return SSLContext.getInstance("TLSv1.1", tlsProvider);
        } catch (NoSuchAlgorithmException nsae) {
            throw new IllegalStateException(nsae);
        }
    }

    @Deprecated
    public SSLContext sslContextTLSV1() {
        try {
            return SSLContext.getInstance("TLSv1", tlsProvider);
        } catch (NoSuchAlgorithmException nsae) {
            throw new IllegalStateException(nsae);
        }
    }

    public KeyManagerFactory keyManagerFactory() {
        try {
            return KeyManagerFactory.getInstance("PKIX", tlsProvider);
        } catch (NoSuchAlgorithmException nsae) {
            throw new IllegalStateException(nsae);
        }
    }

    public TrustManagerFactory trustManagerFactory() {
        try {
            return TrustManagerFactory.getInstance("PKIX", tlsProvider);
        } catch (NoSuchAlgorithmException nsae) {
            throw new IllegalStateException(nsae);
        }
    }

    /*
     * TODO make sure what you are doing is really necessary.
     */
    public SfdcSecureRandom secureRandom() {
        // Every current constant has a case, so the default branch is reached only by a constant
        // not listed here.
        switch (this) {
            case SPONGY_CASTLE:
                return SCSecureRandom.get();
            case BOUNCY_CASTLE_FIPS:
                return BCFipsSecureRandom.get();
            case SAFENET:
                return SafenetBasedSfdcSecureRandom.get();
            case SUNJCE:
            case SUNRSA:
                return SunJCEPRNGBasedSfdcSecureRandom.get();
            default:
                throw new IllegalStateException(this.name() + " doesn't have a secure random");
        }
    }

    public static SfdcApprovedSecurityProviders fromProviderName(String name) {
        for (SfdcApprovedSecurityProviders provider : SfdcApprovedSecurityProviders.values()) {
            // Exact, case-sensitive match. An unknown or null name reaches the exception below.
            if (provider.providerName.equals(name)) {
                return provider;
            }
        }
        throw new IllegalStateException("Unsupported provider " + name);
    }

    /*
     * Get an installed provider with a well-known name or a null.
     */
    private static Provider setupProvider(String providerName) {
        return Security.getProvider(providerName);
    }

    private static Provider newSpongyCastleProvider() {
        Provider p = new BouncyCastleProvider();
        // add spongycastle provider into the JCE provider mechanism and make it available from
        // within this VM
        Security.insertProviderAt(p, Security.getProviders().length);
        return p;
    }

    private static Provider newSpongyCastleJsseProvider() {
        Provider p = new BouncyCastleJsseProvider();
        Security.insertProviderAt(p, Security.getProviders().length);
        return p;
    }

    private static Provider newBouncyCastleFipsProvider() {
        try {
            // Set before the provider is built. It applies to the whole Bouncy Castle FIPS
            // registrar, not only to this provider.
            CryptoServicesRegistrar.setApprovedOnlyMode(fipsEnabled());
            // add BC provider into the JCE provider mechanism and make it available from within
            // this VM
            Provider p = new BouncyCastleFipsProvider("C:HYBRID;ENABLE{All}");
            Security.insertProviderAt(p, Security.getProviders().length);
            return p;
        } catch (FipsOperationError fe) {
            // On FipsOperationError the constant ends up with a null provider instead of failing
            // class initialisation.
            return null;
        }
    }

    private static Provider newBouncyCastleFipsJsseProvider() {
        try {
            // The configuration string is passed through unchanged. If the constructor rejects it
            // with IllegalArgumentException, the TLS provider is null.
            Provider p = new org.bouncycastle.jsse.provider.BouncyCastleJsseProvider("fips:BCFIPS");
            Security.insertProviderAt(p, Security.getProviders().length);
            return p;
        } catch (IllegalArgumentException ia) {
            return null;
        }
    }

    private static boolean fipsEnabled() {
        // Either property enables approved-only mode. Boolean.valueOf accepts "true" in any letter
        // case, and anything else counts as false.
        return Boolean.valueOf(System.getProperty("org.bouncycastle.fips.approved_only", "false"))
                || Boolean.valueOf(System.getProperty("sfdc.enableFips", "false"));
    }
}
