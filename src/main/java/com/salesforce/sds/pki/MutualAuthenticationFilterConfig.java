package com.salesforce.sds.pki;

/**
 * Configuration parameters passed to {@link AuthenticationFilter}
 */
public class MutualAuthenticationFilterConfig {
    /**
     * Constructor for the config parameters
     *
     * @param securityEnabled        true if security feature should be enabled
     * @param allowCertInfoInHeader  true if picks certificate from incoming request headers
     * @param config                 Defines {@link MutualAuthentication}
     * @param accessManager          Defines {@link AccessDecisionManager}
     */
    public MutualAuthenticationFilterConfig(boolean securityEnabled, boolean allowCertInfoInHeader,
                                            MutualAuthenticationConfig config, AccessDecisionManager accessManager) {
        // Async mode defaults to off, so the filter clears the security context as soon as the
        // chain returns.
        this(securityEnabled, allowCertInfoInHeader, config, accessManager, false);
    }

    /**
     * Constructor for the config parameters
     *
     * @param securityEnabled        true if security feature should be enabled
     * @param allowCertInfoInHeader  true if picks certificate from incoming request headers
     * @param config                 Defines {@link MutualAuthentication}
     * @param accessManager          Defines {@link AccessDecisionManager}
     * @param useAsyncMode           Defines if async mode is enabled
     */
    public MutualAuthenticationFilterConfig(boolean securityEnabled, boolean allowCertInfoInHeader,
                                            MutualAuthenticationConfig config, AccessDecisionManager accessManager,
                                            boolean useAsyncMode) {
        this.securityEnabled = securityEnabled;
        this.allowCertInfoInHeader = allowCertInfoInHeader;
        // The filter calls isEnable on this config for every request while security is enabled, so
        // it must not be null in that case.
        this.allConfig = config;
        this.accessManager = accessManager;
        this.useAsyncMode = useAsyncMode;
    }


    public boolean isSecurityEnabled() {
        return securityEnabled;
    }

    public boolean isAllowCertInfoInHeader() {
        return allowCertInfoInHeader;
    }

    public MutualAuthenticationConfig getAllConfig() {
        return allConfig;
    }

    public AccessDecisionManager getAccessManager() {
        return accessManager;
    }

    /**
     * When true, the context is cleared in afterCompleteRequest instead of at the end of doFilter.
     */
    public boolean useAsyncMode() {
        return useAsyncMode;
    }

    private final boolean securityEnabled;
    private final boolean allowCertInfoInHeader;
    private final MutualAuthenticationConfig allConfig;
    private final AccessDecisionManager accessManager;
    private final boolean useAsyncMode;
}
