/*
 * Creates X.509 v3 certificates with the Spongy Castle builders and signs them with a given CA
 * private key through the Provider passed to the constructor. The chain of generateV3Certificate
 * overloads narrows down to the version that takes the CA public key and name. That method fills
 * in a CN/OU subject, a random serial, validity dates, key identifiers, key usages, subject
 * alternative names and basic constraints, then picks an ECDSA or RSA signature algorithm from the
 * CA key type. generateV3SelfSignedRoot feeds a key pair back in as both subject and issuer. The
 * CSR overload instead loads the CA into a temporary keystore and hands signing to
 * RemoteSignEndpointImpl.
 */
package com.salesforce.sds.pki.internal.ca;

import com.salesforce.sds.pki.CertAlgConstants;
import com.salesforce.sds.pki.SigningCALabel;
import com.salesforce.sds.pki.impl.RemoteSignEndpointImpl;
import com.salesforce.sds.pki.model.SignResponseBean;
import com.salesforce.sds.pki.utils.CertificateFileReader;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public class CAImpl {
	/**
	 * Default lifetime when no TTL is given: 1000 × 60 × 60 × 24 × 360 × 3 = 93,312,000,000 ms,
	 * which is 1080 days.
	 */
	public static final long EXPIRE_3YEAR_OFFSET_MILLIS = 1000L * 60 * 60 * 24 * 360 * 3;
	
	private final Provider provider;

	public CAImpl(Provider provider)
	{
		this.provider = provider;
	}
    
	public X509Certificate generateV3Certificate(String csrStr, PrivateKey caPrivateKey, X509Certificate caCert, String profile) throws Exception
	{
        char[] creds = "test1234".toCharArray();
		// A new in-memory JKS store holds only this CA, giving the remote-sign endpoint a keystore
		// in the form it accepts.
		KeyStore keystore = KeyStore.getInstance("JKS");
		keystore.load(null);
		keystore.setCertificateEntry(SigningCALabel.INFRA_LABEL.getLabel(), caCert);
		// The key entry uses the CA label plus -private as its alias, next to the certificate
		// entry under the plain label. The same char array protects it and is passed to the
		// endpoint.
		keystore.setKeyEntry(SigningCALabel.INFRA_LABEL.getLabel() + "-private", caPrivateKey, creds, new Certificate[] { caCert });

		SignRequestBean signRequest = new SignRequestBean();
		// bundle is set to true and the label names the CA entry just stored, so the endpoint
		// signs with that CA key.
		signRequest.bundle = true;
		signRequest.certificate_request = csrStr;
		signRequest.label = SigningCALabel.INFRA_LABEL.getLabel();
		signRequest.profile = profile;
		RemoteSignEndpointImpl impl = new RemoteSignEndpointImpl(provider, keystore, creds);
		SignResponseBean resp = impl.sign(signRequest);
		// The response certificate text may hold more than one certificate; only the first one
		// parsed is returned.
		return CertificateFileReader.readFromString(resp.result.certificate)[0];
	}
	
	public X509Certificate generateV3Certificate(KeyPair keyPair, PrivateKey caPrivateKey, X509Certificate caCert, String subject, String ouString, String ipAddress, int keyUsageMask, KeyPurposeId[] extKeyUsage, int pathLength) throws Exception
	{
		return generateV3Certificate(keyPair, caPrivateKey, caCert, subject, ouString, ipAddress, null, keyUsageMask, extKeyUsage, pathLength, null);
	}

	public X509Certificate generateV3Certificate(KeyPair keyPair, PrivateKey caPrivateKey, X509Certificate caCert, String subject, String ouString, String ipAddress, String[] sans, int keyUsageMask, KeyPurposeId[] extKeyUsage, int pathLength, Long ttlMillis) throws Exception
	{
		// The issuer name is built from the encoded subject of caCert, so it matches the CA's
		// subject byte for byte, and caCert's public key feeds the authority key identifier.
		return generateV3Certificate(keyPair, caPrivateKey, caCert.getPublicKey(), X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), subject, ouString, ipAddress, sans, keyUsageMask, extKeyUsage, pathLength, ttlMillis);
	}

	public X509Certificate generateV3Certificate(KeyPair keyPair, PrivateKey caPrivateKey, X509Certificate caCert, String subject, String ouString, String ipAddress, String[] sans, String[] uris, int keyUsageMask, KeyPurposeId[] extKeyUsage, int pathLength, Long ttlMillis) throws Exception
	{
		return generateV3Certificate(keyPair, caPrivateKey, caCert.getPublicKey(), X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), subject, ouString, ipAddress, sans, uris, keyUsageMask, extKeyUsage, pathLength, ttlMillis);
	}

	public X509Certificate generateV3Certificate(KeyPair keyPair, PrivateKey caPrivateKey, PublicKey caPublicKey, X500Name caName, String subject, String ouString, String ipAddress, String[] sans, int keyUsageMask, KeyPurposeId[] extKeyUsage, int pathLength, Long ttlMillis) throws Exception
	{
		return generateV3Certificate(keyPair, caPrivateKey, caPublicKey, caName, subject, ouString, ipAddress, sans, null, keyUsageMask, extKeyUsage, pathLength, ttlMillis);
	}
	
	public X509Certificate generateV3Certificate(KeyPair keyPair, PrivateKey caPrivateKey, PublicKey caPublicKey, X500Name caName, String subject, String ouString, String ipAddress, String[] sans, String[] uris, int keyUsageMask, KeyPurposeId[] extKeyUsage, int pathLength, Long ttlMillis) throws Exception
	{	
		X500NameBuilder x500NameBld = new X500NameBuilder(BCStyle.INSTANCE);
		x500NameBld.addRDN(BCStyle.CN, subject);
		if (ouString != null) {
			x500NameBld.addRDN(BCStyle.OU, ouString);
		}
        // Subject is CN only, or CN then OU when ouString is set. Example: subject host1 with OU
        // web gives CN=host1,OU=web.
        X500Name subjectDN = x500NameBld.build();
        
        // The serial is a random non-negative integer below 2^32.
        BigInteger serialNumber = new BigInteger(32, new SecureRandom());
        
        ttlMillis = ttlMillis == null ? CAImpl.EXPIRE_3YEAR_OFFSET_MILLIS : ttlMillis;
        
        // notBefore is backdated 30 minutes, so a verifier whose clock is up to half an hour
        // behind still accepts the certificate. notAfter is counted from the current time.
        Date issuedDate = new Date(System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(30L, TimeUnit.MINUTES));
        Date expiryDate = new Date(System.currentTimeMillis() + ttlMillis);
                
		X509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(caName, serialNumber, issuedDate, expiryDate, subjectDN, keyPair.getPublic());

		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
		certGen.addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(caPublicKey));
		certGen.addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(keyPair.getPublic()));
		// A mask of 0 means the caller did not choose, and it is replaced with digitalSignature
		// plus keyEncipherment. The keyUsage extension is always added and marked critical.
		if (keyUsageMask == 0) {
			keyUsageMask = KeyUsage.digitalSignature | KeyUsage.keyEncipherment;
		}
		
		certGen.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsageMask));

		// Only end-entity certificates, where pathLength is below 0, get the default
		// emailProtection and serverAuth purposes when none are given. CA certificates with a null
		// array get no extended key usage extension.
		if ((extKeyUsage == null) && (pathLength < 0)) {
			extKeyUsage = new KeyPurposeId[]{KeyPurposeId.id_kp_emailProtection, KeyPurposeId.id_kp_serverAuth};
		}
		
		if (extKeyUsage != null) {
			certGen.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(extKeyUsage));
		}
		
		List<ASN1Encodable> subjectAlternativeNames = new ArrayList<ASN1Encodable>();

		// Alternative names are added in a fixed order: the IP address first, then each DNS name,
		// then each URI. Null or empty arrays add nothing.
		if (ipAddress != null) {
			subjectAlternativeNames.add(new GeneralName(GeneralName.iPAddress, ipAddress));
		}
				
		if ((sans != null) && (sans.length > 0)) {
			for (String san : sans) {
				subjectAlternativeNames.add(new GeneralName(GeneralName.dNSName, san));
			}
		}
		
		if ((uris != null) && (uris.length > 0)) {
			for (String uri : uris) {
				subjectAlternativeNames.add(new GeneralName(GeneralName.uniformResourceIdentifier, uri));
			}
		}
		
		// The SAN extension is written only when at least one name was collected, and it is marked
		// critical.
		if ((subjectAlternativeNames.size() > 0))
		{
			DERSequence subjectAlternativeNamesExtension = new DERSequence(subjectAlternativeNames.toArray(new ASN1Encodable[subjectAlternativeNames.size()]));
			certGen.addExtension(Extension.subjectAlternativeName, true, subjectAlternativeNamesExtension);
		}

		// A pathLength of 0 or more makes a CA certificate with that depth limit, while any
		// negative value marks the certificate as non-CA.
		if (pathLength >= 0) {
			certGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(pathLength));
		}
		else {
			certGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		}

		String keyAlgorithm = caPrivateKey.getAlgorithm();
		// The signature algorithm follows the signing CA key, not the subject key: an EC or ECDSA
		// key uses the ECDSA constant, and any other key uses the RSA constant.
		String algorithm = ("EC".equals(keyAlgorithm) || "ECDSA".equals(keyAlgorithm)) ? CertAlgConstants.ECDSA_CERTIFICATE_SIG_ALG : CertAlgConstants.RSA_CERTIFICATE_SIG_ALG;
		
		JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(algorithm);
		signerBuilder.setProvider(provider);
		ContentSigner signer;
		try {
			signer = signerBuilder.build(caPrivateKey);
		} catch (OperatorCreationException oe) {
			// A failure to build the signer is rethrown unchecked, with the original exception
			// kept as its cause.
			throw new IllegalStateException(oe);
		}

		return new JcaX509CertificateConverter().setProvider(provider).getCertificate(certGen.build(signer));
	}

	public X509Certificate generateV3SelfSignedRoot(KeyPair caKeyPair, String subject, int pathLength) throws Exception
	{	
		// The issuer is CN=subject, matching the subject DN built inside, so issuer and subject
		// agree. The root is valid for ten 365-day years, outliving what it signs.
		X500Name subjectDN = new X500Name("CN=" + subject);
		// 10 years
		long validity = 1000L * 60 * 60 * 24 * 365 * 10;
		// Path length 0 or more means no extended key usage is added, and with no IP, SANs or URIs
		// the root carries no alternative names.
		return generateV3Certificate(caKeyPair, caKeyPair.getPrivate(), caKeyPair.getPublic(), subjectDN, subject, null, null, null, KeyUsage.keyCertSign | KeyUsage.cRLSign, null, pathLength, validity);

	}

}
