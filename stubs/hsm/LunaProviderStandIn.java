/*
 * Stand-in for the SafeNet Luna HSM's JCA provider (a hardware device that cannot be had here),
 * for tests only: a provider named "LunaProvider" whose SecureRandom "LunaRNG" takes its bytes
 * from the JDK's own strong generator. Install it before SfdcApprovedSecurityProviders loads.
 */
package hsm;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public class LunaProviderStandIn extends Provider {

    private static final long serialVersionUID = 1L;

    public LunaProviderStandIn() {
        super("LunaProvider", "1.0", "Stand-in for the Luna HSM provider");
        put("SecureRandom.LunaRNG", StrongRandom.class.getName());
    }

    public static final class StrongRandom extends SecureRandomSpi {

        private static final long serialVersionUID = 1L;

        private final SecureRandom strong;

        public StrongRandom() throws NoSuchAlgorithmException {
            strong = SecureRandom.getInstanceStrong();
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            strong.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            strong.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return strong.generateSeed(numBytes);
        }
    }
}
