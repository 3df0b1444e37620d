/*
 * Issues X.509 certificates from PEM-encoded PKCS#10 requests, signed with a CA key held in a
 * keystore. sign picks the CA label, maps the request's profile to key usage, extended key usage,
 * CA path length and validity, then loads the CA certificate and parses the request. It rejects
 * any certificate that would outlive the CA, builds the certificate with key identifier, usage and
 * constraint extensions plus any requested subject alternative names, and signs it with the
 * private key stored under "<label>-private". keyStoreProvider must be set, by injection or
 * setKeyStoreProvider, before sign is called, because it supplies the keystore, its password and
 * the signing provider.
 */
package com.salesforce.sds.pki.impl;

import com.salesforce.sds.pki.CertAlgConstants;
import com.salesforce.sds.pki.CertificateService;
import com.salesforce.sds.pki.KeyStoreProvider;
import com.salesforce.sds.pki.SigningCALabel;
import com.salesforce.sds.pki.internal.ca.SignRequestBean;
import com.salesforce.sds.pki.model.CertificateBean;
import com.salesforce.sds.pki.model.SignResponseBean;
import com.salesforce.sds.pki.utils.BouncyIntegration;
import com.salesforce.sds.pki.utils.CAUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Basic implementation of signing for the CA, without authorization and authentication checks.
 */
public class CertificateServiceImpl implements CertificateService {
    /**
     * Issued certificates are backdated by this many minutes to tolerate clock drift between nodes.
     */
    private final int BACKDATE_MINUTES = 30;

    /**
     * Left null unless injected or set through setKeyStoreProvider; sign uses it for the CA
     * certificate, the CA private key, the store credentials and the signer's provider.
     */
    @Inject
    KeyStoreProvider keyStoreProvider;

    /**
     * Used by remote endpoints.
     */
    CertificateServiceImpl setKeyStoreProvider(KeyStoreProvider keyStoreProvider) {
        // Returns this so a caller can create and configure an instance in one expression;
        // RemoteSignEndpointImpl relies on this instead of injection.
        this.keyStoreProvider = keyStoreProvider;
        return this;
    }

    @Override
    public SignResponseBean sign(SignRequestBean signRequest) throws GeneralSecurityException, IOException {

        // Only an exact match on SECURE_LABEL's text selects it; any other label, including null,
        // falls back to INFRA_LABEL.
        SigningCALabel label = SigningCALabel.SECURE_LABEL.getLabel().equals(signRequest.label) ? SigningCALabel.SECURE_LABEL : SigningCALabel.INFRA_LABEL;

        // The value decides the basic constraints added later: 0 or more marks a CA with that path
        // length, and -1 marks an end-entity certificate.
        int pathLen = -1; // -1: not a CA
        KeyPurposeId[] extendedKeyUsage;
        int keyUsage;
        int certificateValidityHours;

        // A null profile throws NullPointerException here. "ca" gives 24 * 7 * 3 = 504 hours,
        // which is 21 days.
        if(signRequest.profile.equals("ca")) {
            pathLen = 0; // no further sub-CAs below this one
            keyUsage = KeyUsage.digitalSignature | KeyUsage.keyCertSign | KeyUsage.cRLSign;
            certificateValidityHours = 24 * 7 * 3;
            // Null means no extended key usage extension is added, so the CA certificate's use is
            // not limited by purpose.
            extendedKeyUsage = null;
        }
        else if(signRequest.profile.equals("security_client") || signRequest.profile.equals("client")) {
            // "client" and "security_client" share one setting: client and IPsec user purposes,
            // valid for 168 hours (7 days).
            keyUsage = KeyUsage.digitalSignature | KeyUsage.keyAgreement;
            extendedKeyUsage = new KeyPurposeId[] {KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_ipsecUser};
            certificateValidityHours = 24 * 7;
        }
        else if(signRequest.profile.equals("peer")) {
            // Peers can act on both sides of a connection, so they get both the client purposes
            // and the server purposes.
            keyUsage = KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyAgreement;
            extendedKeyUsage = new KeyPurposeId[] {KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_ipsecUser, KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_ipsecEndSystem };
            certificateValidityHours = 24 * 7;
        }
        else if(signRequest.profile.equals("server_vip")){
            keyUsage = KeyUsage.keyEncipherment | KeyUsage.digitalSignature;
            extendedKeyUsage = new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_ipsecEndSystem };
            // At 24 * 365 = 8760 hours, this profile is the one most likely to fail the CA expiry
            // check.
            certificateValidityHours = 24 * 365;
        }
        else {
            // Any profile name not matched above, including unknown ones, gets the server settings
            // with a 7-day validity.
            keyUsage = KeyUsage.keyEncipherment | KeyUsage.digitalSignature;
            extendedKeyUsage = new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_ipsecEndSystem };
            certificateValidityHours = 24 * 7;
        }

        // get the CA certificate

        X509Certificate caCert = (X509Certificate) keyStoreProvider.keystore().getCertificate(label.getLabel());

        // parse the certificate request and build X.509 certificate

        try (PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(signRequest.certificate_request.getBytes(StandardCharsets.UTF_8))));) {
            // A PEM block that holds any other object type fails here with ClassCastException.
            PKCS10CertificationRequest certificateRequest = (PKCS10CertificationRequest) parser.readObject();

            // expiration: issued earlier to allow for clock skew, which period can be a maximum of half an hour

            Date issueDate = new Date(System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(BACKDATE_MINUTES, TimeUnit.MINUTES));
            // Example: a "client" request at 12:00 gets notBefore 11:30 and notAfter 12:00 seven
            // days later, so the certificate is valid for 7 days and 30 minutes in total.
            Date expiryDate = new Date(System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(certificateValidityHours, TimeUnit.HOURS));

            // If the CA expires before the newly requested cert would, throw an exception.

            validateCertExpiryIsBeforeCAExpiry(certificateRequest, signRequest.profile, expiryDate, caCert);


            // The JCA wrapper gives the subject and the public key in the forms the certificate
            // builder and the key identifier utilities accept.
            JcaPKCS10CertificationRequest jcaRequest = new JcaPKCS10CertificationRequest(certificateRequest);

            // random 32-bit serial
            BigInteger serial = new BigInteger(32, new SecureRandom());

            // Set up the X.509v3 certificate builder.
            X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
                    caCert,
                    serial,
                    issueDate,
                    expiryDate,
                    jcaRequest.getSubject(),
                    jcaRequest.getPublicKey());

            // The authority key identifier is taken from the CA certificate, so clients can match
            // the issuer when they build a chain; the subject key identifier comes from the
            // requested public key.
            JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();

            // The key usage extension is marked critical, so relying parties must enforce it.
            certBuilder.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(caCert))
            .addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(jcaRequest.getPublicKey()))
            .addExtension(Extension.keyUsage, true, new org.spongycastle.asn1.x509.KeyUsage(keyUsage));

            // A path length of 0 makes a CA that may sign only end-entity certificates;
            // BasicConstraints(false) marks a non-CA certificate. Both are critical.
            if(pathLen >= 0) {
                certBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(pathLen));
            }
            else {
                certBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            }

            if(extendedKeyUsage != null) {
                certBuilder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(extendedKeyUsage));
            }

            // Only extension-request attributes are read, and of those only the subject
            // alternative name is copied; other extensions asked for in the request are ignored.
            Attribute[] attributes = certificateRequest.getAttributes();

            for(Attribute attribute : attributes) {
                if(attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
                    // Only the first value of the attribute is parsed as the requested Extensions.
                    Extensions extensions = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));
                    GeneralNames gnSan = GeneralNames.fromExtensions(extensions, Extension.subjectAlternativeName);

                    if(gnSan != null) {
                        GeneralName[] names = gnSan.getNames();

                        // An absent or empty SAN list adds nothing. Otherwise each name is copied
                        // into a new sequence and added as a critical extension.
                        if(names != null && names.length > 0) {
                            ASN1EncodableVector vAttr = new ASN1EncodableVector();

                            for(GeneralName name : names)
                                vAttr.add(name);

                            certBuilder.addExtension(Extension.subjectAlternativeName, true, new DERSequence(vAttr));
                        }
                    }
                }
            }

            // a single private key per label
            PrivateKey caPrivateKey = (PrivateKey) keyStoreProvider.keystore().getKey(getPrivateKeyName(label), keyStoreProvider.getStoreCredentials());

            // EC and ECDSA keys select the ECDSA signature algorithm; every other key algorithm
            // gets the RSA one.
            String signatureAlg = ("EC".equals(caPrivateKey.getAlgorithm()) || "ECDSA".equals(caPrivateKey.getAlgorithm())) ? CertAlgConstants.ECDSA_CERTIFICATE_SIG_ALG : CertAlgConstants.RSA_CERTIFICATE_SIG_ALG;
            JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(signatureAlg);
            // The signer uses the keystore's provider, so the private key is used by the same
            // provider that returned it.
            signerBuilder.setProvider(keyStoreProvider.provider());

            ContentSigner signer;
            try {
                signer = signerBuilder.build(caPrivateKey);
            }
            catch (OperatorCreationException e) {
                // Wrapped as an unchecked exception, so this failure escapes outside the declared
                // GeneralSecurityException and IOException.
                throw new IllegalStateException(e);
            }

            // convert back to a Java certificate

            X509CertificateHolder holder = certBuilder.build(signer);
            // Conversion uses the provider from BouncyIntegration, not the keystore's provider
            // used for signing.
            X509Certificate certificate = new JcaX509CertificateConverter().setProvider(BouncyIntegration.getSfdcApprovedProviderForCrypto().getProvider()).getCertificate(holder);

            SignResponseBean response = new SignResponseBean();

            response.result = new CertificateBean();
            // The response carries only the new certificate, not the CA certificate or the rest of
            // the chain.
            response.result.certificate = CAUtils.toString(new X509Certificate[]{ certificate });
            // Success is set only on this path; every failure throws instead of returning a
            // response with success false.
            response.success = true;

            return response;
        }
    }

    /*
     * Throws a GeneralSecurityException if the provided expiry date (i.e., when we would like the
     * new certificate to expire) is not before the issuing certificate's expiry date.
     */
    static void validateCertExpiryIsBeforeCAExpiry(final PKCS10CertificationRequest certificateRequest,
                                                   final String certificateRequestProfile,
                                                   final Date expiryDate,
                                                   final X509Certificate certificateAuthority)
            throws GeneralSecurityException  {

        // An expiry exactly equal to the CA's notAfter is also rejected. Example: with a CA
        // expiring in 10 days, a "server_vip" request (365 days) throws, while a "client" request
        // (7 days) passes.
        if (!expiryDate.before(certificateAuthority.getNotAfter())) {
            final String msgTemplate = "Certificate request '%s' (profile '%s') would be issued with an expiry date (%s) that is later than the expiry date (%s) of the issuer certificate '%s'";
            // The formatter is created for each call, and its zone is set to GMT so the message
            // reads the same whatever the server's time zone.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            final String msg = String.format(
                    msgTemplate,
                    certificateRequest.getSubject().toString(),
                    certificateRequestProfile,
                    dateFormat.format(expiryDate),
                    dateFormat.format(certificateAuthority.getNotAfter()),
                    certificateAuthority.getSubjectX500Principal().getName()
            );
            throw new GeneralSecurityException(msg);
        }
    }

    /**
     * Returns the key entry name for the private key for the label.
     */
    private static String getPrivateKeyName(SigningCALabel label) {
        // For a label text "x" this returns "x-private": the CA certificate sits under the label
        // and its key under the label plus this suffix.
        return label.getLabel() + "-private";
    }
}
