/*
 * Decides access from the client certificate's roles, the caller's IP and role sets kept per
 * endpoint key or globally. vote grants at once when security is off, or when the global config is
 * enabled and a non-null object is passed. The filter's own call passes a null object, so the
 * global rule is still evaluated there. Otherwise voteInternal resolves a config, checks the IP if
 * asked, gathers roles from the subject and matches them against the AccessRoleProvider. Each
 * denial records its reason on the CertificateAuthentication through failRequest.
 */
package com.salesforce.sds.pki.impl;

import com.salesforce.sds.pki.AccessDecisionVoter;
import com.salesforce.sds.pki.AccessRoleProvider;
import com.salesforce.sds.pki.Authentication;
import com.salesforce.sds.pki.CertificateInfo;
import com.salesforce.sds.pki.MutualAuthentication;
import com.salesforce.sds.pki.MutualAuthenticationConfig;
import com.salesforce.sds.pki.utils.CertUtils;
import com.salesforce.sds.pki.utils.San;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * Access Decision Voter Strategy for controlling access to end points based on roles.
 *
 */
public class CertificateAccessDecisionVoter implements AccessDecisionVoter<Object> {
    private static final Logger logger = LoggerFactory.getLogger(CertificateAccessDecisionVoter.class);

    /**
     * Maps endpoint keys (the config's value entries) to allowed role sets; a null set means the
     * key is not configured.
     */
    private final AccessRoleProvider accessRoleProvider;
    /**
     * When enabled, this config is the fallback whenever no annotation or config object is found
     * for the call.
     */
    private final MutualAuthenticationConfig allConfig;
    private final boolean securityEnabled;

    public CertificateAccessDecisionVoter(boolean securityEnabled, MutualAuthenticationConfig allConfig,
                                          AccessRoleProvider accessRoleProvider) {
        this.securityEnabled = securityEnabled;
        this.allConfig = allConfig;
        this.accessRoleProvider = accessRoleProvider;
    }

    @Override
    public int vote(Authentication authentication, Object object) {
        if( !securityEnabled ) {
            logger.debug( "Security disabled globally, ACCESS_GRANTED" );
            return ACCESS_GRANTED;
        }
        if ((allConfig != null) && allConfig.isEnable() && (object != null)) {
            // global allConfig is set so security is checked at global level.
            logger.debug("Security checked at global level, class/method level checks ignored, ACCESS_GRANTED");
            return ACCESS_GRANTED;
        }

        return voteInternal(authentication, object);
    }

    /**
     * Without a certificate, the result is a grant only when the resolved config marks the
     * certificate optional; every other path without one ends in the denial at the bottom.
     */
    int voteInternal(Authentication authentication, Object object) {
        CertificateInfo certInfo = authentication.getCertificateInfo();
        try {
            MutualAuthenticationConfig mAuth = getMutualAuthenticationConfig(object);
            // With no config, endpointKeys is null, so the roles are matched against the
            // provider's global roles.
            if (certInfo != null) {
                if (mAuth == null) {
                    return checkRoles(authentication, certInfo, false,null);
                }

                if (!mAuth.isEnable()) {
                    logger.debug("Security disabled for endpoint, ACCESS_GRANTED");
                    return ACCESS_GRANTED;
                }

                // checkIp returns ABSTAIN on a match, not GRANT, so a matching IP only lets the
                // role check go ahead.
                if (mAuth.isCheckIP()) {
                    if (checkIp(authentication, certInfo) == ACCESS_DENIED) {
                        return ACCESS_DENIED;
                    }
                }

                return checkRoles(authentication, certInfo,
                        mAuth.isCheckRoleFromCN(), mAuth.value());
            } else {
                // A config that has enable false but a required certificate still falls through to
                // denial, because the enable check above runs only when a certificate is present.
                if ((mAuth != null) && mAuth.clientCertOptional()) {
                    logger.debug("No client certificate specified but client cert marked as optional, ACCESS_GRANTED");
                    return ACCESS_GRANTED;
                }
            }
        } catch (Exception e) {
            failRequest(authentication, String.format("Unexpected exception: %s, ACCESS_DENIED",e.getMessage()));
            return ACCESS_DENIED;
        }

        failRequest(authentication, "No Certificate received, ACCESS_DENIED");
        return ACCESS_DENIED;
    }

    /**
     * Denies when the SAN lists no IP addresses, or none of them equals the caller's IP under
     * equals; a match returns ABSTAIN.
     */
    int checkIp(Authentication authentication, CertificateInfo cert) throws IOException {
        San san = cert.getSAN();
        if ((san.getIPAddresses() == null) || (san.getIPAddresses().length == 0)) {
            failRequest(authentication, String.format("Certificate SAN does not include IP address"));
            return ACCESS_DENIED;
        }

        if (!ArrayUtils.contains(san.getIPAddresses(),authentication.getIPAddress())) {
            failRequest(authentication, String.format("Certificate IP %s does not match requesting host IP %s",
                    StringUtils.join(san.getIPAddresses(),", "),
                    authentication.getIPAddress()));
            return ACCESS_DENIED;
        }

        return ACCESS_ABSTAIN;
    }

    /**
     * Roles come from the subject's OU entries. With checkRoleFromCN, the CN-derived role is
     * appended, and ArrayUtils.add makes a one-element array when the OU roles are null.
     */
    int checkRoles(Authentication authentication, CertificateInfo cert, boolean checkRoleFromCN,
                   String[] endpointKeys) throws IOException {
        String[] roles = CertUtils.getRolesFromOUMap(CertUtils.getOUMapFromSubject(cert.getSubject()));
        if (checkRoleFromCN) {
            roles = ArrayUtils.add(roles, CertUtils.getRoleFromSubject(cert.getSubject()));
        }
        if ((roles == null) || (roles.length <= 0)) {
            failRequest(authentication, String.format("No Roles found in certificate"));
            return ACCESS_DENIED;
        }
        return voteInternal(authentication, endpointKeys, roles);
    }

    /**
     * The lookup order is the declaring class's annotation, then the method's annotation, then a
     * config passed as the object, then the enabled global config. A class-level annotation
     * therefore overrides an annotation on the method.
     */
    private MutualAuthenticationConfig getMutualAuthenticationConfig(Object object) {
        Method method = null;
        MutualAuthentication mAuth = null;
        if (object instanceof Signature) {
            method = ((MethodSignature) object).getMethod();
        }

        if (method != null) {
            MutualAuthenticationConfig mConfig = getMutualAuthenticationConfigFromClass(method);
            if (mConfig != null) {
                return mConfig;
            }
            mAuth = method.getAnnotation(MutualAuthentication.class);
            if (mAuth != null) {
                return new MutualAuthenticationConfig(mAuth.value(),
                        mAuth.enable(),
                        mAuth.checkIP(),
                        mAuth.checkRoleFromCN(),
                        mAuth.clientCertOptional() );
            }
        }

        if( object instanceof MutualAuthenticationConfig) {
            return (MutualAuthenticationConfig)object;
        }

        // A disabled or absent global config yields null, so role checks fall back to the
        // provider's global roles.
        return ((allConfig != null) && allConfig.isEnable()) ? allConfig : null;
    }

    private MutualAuthenticationConfig getMutualAuthenticationConfigFromClass(Method method) {
        MutualAuthentication mAuth = method.getDeclaringClass().getAnnotation(MutualAuthentication.class);

        if (mAuth != null) {
            return new MutualAuthenticationConfig(mAuth.value(),
                    mAuth.enable(), mAuth.checkIP(),
                    mAuth.checkRoleFromCN(),
                    mAuth.clientCertOptional() );
        }
        return null;
    }

    /**
     * Grants if any one endpoint key accepts a role. With keys {"a","b"} and roles {"admin"},
     * where "a" is unmapped and "b" maps to {"admin"}, "a" logs an error and denies but "b"
     * grants. An empty key array skips the loop and denies.
     */
    private int voteInternal(Authentication authentication, String[] endpointKeys, String... roles) {
        if (endpointKeys != null) {
            for (String endpointKey : endpointKeys) {
                if( checkAccessRoles(accessRoleProvider.getAccessRoles(endpointKey),
                            endpointKey, roles) == ACCESS_GRANTED) {
                    return ACCESS_GRANTED;
                }
            }
        } else {
            if (checkAccessRoles(accessRoleProvider.getGlobalAccessRoles(),
                    "GLOBAL_ROLES", roles) == ACCESS_GRANTED) {
                return ACCESS_GRANTED;
            }
        }
        failRequest(authentication,
                String.format("Certificate Roles %s do not match expected roles for endpoint",
                        StringUtils.join(roles,", ")));
        return ACCESS_DENIED;
    }

    /**
     * A null set denies and logs a configuration error. An empty set grants any certificate that
     * has at least one role. Otherwise any one shared role grants.
     */
    private int checkAccessRoles(Set<String> accessRoles, String endpointKey, String... roles) {
        if( accessRoles == null) {
            // bad configuration, endpoint key missing configuration, log and Deny
            logger.error(String.format("Bad configuration, missing endpoint mapping for: %s", endpointKey));
            return ACCESS_DENIED;
        }
        if (accessRoles.size() == 0) {
            return ACCESS_GRANTED;
        }
        for (String role : roles) {
            if (accessRoles.contains(role)) {
                return ACCESS_GRANTED;
            }
        }
        return ACCESS_DENIED;
    }

    /**
     * The recorded message later replaces the exception text in the 403 body built by
     * AccessDeniedExceptionMapper.
     */
    private void failRequest(Authentication authentication, final String message) {
        if ((authentication != null) && (authentication instanceof CertificateAuthentication)) {
            ((CertificateAuthentication) authentication).setMessage(message);
        }
        logger.info(message);
    }
}
