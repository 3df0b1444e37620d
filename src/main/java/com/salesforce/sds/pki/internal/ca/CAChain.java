/*
 * Builds a three-level certificate authority in memory (a root, an intermediate signed by it, and
 * a second intermediate signed by the first) and issues end-entity certificates from the second
 * intermediate. The constructor creates both intermediate key pairs and certificates, keeps them
 * in final fields, and records all three CA certificates in a freshly initialised keystore. Each
 * issuing method makes a fresh 2048-bit RSA key pair, or takes a CSR, and has CAImpl sign with the
 * int2 private key. It then returns the result or stores it under the caller's alias. Overloads
 * without a keystore argument write into the instance's own keystore.
 */
package com.salesforce.sds.pki.internal.ca;

import com.salesforce.sds.pki.utils.BouncyIntegration;
import com.salesforce.sds.pki.utils.CAUtils;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import org.apache.commons.lang3.tuple.Pair;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;

public class CAChain 
{
	private final KeyStore keystore;
	private final String rootName;
	private final KeyPair int1Keys;
	private final KeyPair int2Keys;
	private final X509Certificate rootCert;
	private final X509Certificate int1Cert;
	private final X509Certificate int2Cert;
	
	public CAChain(String rootName) throws Exception 
	{
		// Passing a null root makes the main constructor self-sign a new one. The root key is
		// 3072-bit RSA when BouncyIntegration reports FIPS mode and 4096-bit otherwise.
		this(rootName, null, CAUtils.generateRSAKeyPair(BouncyIntegration.isFips() ? 3072 : 4096));
	}
	
	public CAChain(String rootName, X509Certificate root, KeyPair rootKeys) throws Exception 
	{
		this.keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		
		this.rootName = rootName;

		// A KeyStore must be loaded before any entry can be set; loading from a null stream
		// creates an empty store instead of reading one.
		keystore.load(null, null);

		int1Keys = CAUtils.generateRSAKeyPair(2048);
		int2Keys = CAUtils.generateRSAKeyPair(2048);

		// Every CAImpl in this class is built on the provider returned by BouncyIntegration, so
		// signing and certificate conversion run through that provider.
		CAImpl impl = new CAImpl(BouncyIntegration.getSfdcApprovedProviderForCrypto().getProvider());
		// A supplied root certificate is used as is. int1 is still signed with rootKeys' private
		// key and named after root's subject, so rootKeys must be the pair that belongs to root
		// for the chain to verify.
		if (root != null) {
			rootCert = root;
		} else {
			// pathLength 2 lets the root sit above two CA levels, int1 and int2. The root is
			// valid for ten years.
			rootCert = impl.generateV3SelfSignedRoot(rootKeys, "Random SFDC Security CA", 2);
		}
		// int1 gets path length 1, so it may sign one further CA level (int2). It gets only
		// certificate- and CRL-signing usages, and CAImpl adds no extended key usage because the
		// path length is not negative.
		int1Cert = impl.generateV3Certificate(int1Keys, rootKeys.getPrivate(), rootCert, "SFDC Intermediate CA 1", null, null, KeyUsage.cRLSign | KeyUsage.keyCertSign, null, 1);
		// Path length 0 lets int2 sign only end-entity certificates, which is what every issuing
		// method below uses it for.
		int2Cert = impl.generateV3Certificate(int2Keys, int1Keys.getPrivate(), int1Cert, "SFDC Intermediate CA 2", null,  null, KeyUsage.cRLSign | KeyUsage.keyCertSign, null, 0);
		
		// The instance's own keystore is filled through the same method callers use for external
		// stores, so both get identical aliases.
		updateExternalKeystore(keystore);
	}
    
	/**
	 * Returns the live keystore that the update methods without a keystore argument write into, so
	 * later calls change what the caller holds.
	 */
	public KeyStore getKeyStore() 
	{
        return keystore;
    }
	
	/**
	 * The root is stored under the name given to the constructor, and the intermediates under the
	 * fixed aliases int1 and int2. KeyStore.setCertificateEntry replaces an existing certificate
	 * entry with the same alias and throws KeyStoreException if that alias holds a key entry.
	 */
	public KeyStore updateExternalKeystore(KeyStore otherKeystore) throws KeyStoreException 
	{
		otherKeystore.setCertificateEntry(rootName, rootCert);
		otherKeystore.setCertificateEntry("int1", int1Cert);
		otherKeystore.setCertificateEntry("int2", int2Cert);
		return otherKeystore;
	}
	
	/**
	 * Passing null for OU, IP, SANs and TTL gives a certificate with only a CN, the default
	 * three-year lifetime, and no subject alternative name extension.
	 */
	public void updateServer(String serverAlias, String keyPassword, String hostName) throws Exception 
	{
		updateServerInKeystore(keystore, serverAlias, keyPassword, hostName, null, null, null, null);
	}
	
	public void updateServer(String serverAlias, String keyPassword, String hostName, String ouString, String ipAddress, Long ttlMillis) throws Exception 
	{
		updateServerInKeystore(keystore, serverAlias, keyPassword, hostName, ouString, ipAddress, null, ttlMillis);
	}

	public void updateServer(String serverAlias, String keyPassword, String hostName, String ouString, String ipAddress, String[] sans, Long ttlMillis) throws Exception 
	{
		updateServerInKeystore(keystore, serverAlias, keyPassword, hostName, ouString, ipAddress, sans, ttlMillis);
	}

	public void updateServer(String serverAlias, String keyPassword, String hostName, String ouString, String ipAddress, String[] sans, String[] uris, Long ttlMillis) throws Exception 
	{
		updateServerInKeystore(keystore, serverAlias, keyPassword, hostName, ouString, ipAddress, sans, uris, ttlMillis);
	}
	
	public void updateServerInKeystore(KeyStore keystore, String serverAlias, String keyPassword, String hostName) throws Exception 
	{
		updateServerInKeystore(keystore, serverAlias, keyPassword, hostName, null, null, null, null);
	}
	
	public void updateServerInKeystore(KeyStore keystore, String serverAlias, String keyPassword, String hostName, String ouString, String ipAddress, String[] sans, Long ttlMillis) throws Exception 
	{
		updateServerInKeystore(keystore, serverAlias, keyPassword, hostName, ouString, ipAddress, sans, null, ttlMillis);
	}

	/**
	 * Server certificates carry keyEncipherment and digitalSignature with serverAuth and
	 * ipsecEndSystem purposes. Path length -1 makes CAImpl mark them as non-CA.
	 */
	public void updateServerInKeystore(KeyStore keystore, String serverAlias, String keyPassword, String hostName, String ouString, String ipAddress, String[] sans, String[] uris, Long ttlMillis) throws Exception 
	{
		KeyPair serverKeys = CAUtils.generateRSAKeyPair(2048);

		CAImpl impl = new CAImpl(BouncyIntegration.getSfdcApprovedProviderForCrypto().getProvider());
		X509Certificate serverCert = impl.generateV3Certificate(serverKeys, int2Keys.getPrivate(), int2Cert, hostName, ouString, ipAddress, sans, uris, KeyUsage.keyEncipherment
				| KeyUsage.digitalSignature, new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_ipsecEndSystem } , -1, ttlMillis);

		// The stored chain is leaf, int2, int1 and leaves out the root, so a verifier needs the
		// root as its own trust anchor. keyPassword must not be null because it is converted with
		// toCharArray.
		keystore.setKeyEntry(serverAlias, serverKeys.getPrivate(), keyPassword.toCharArray(), new X509Certificate[] { serverCert, int2Cert, int1Cert });
	}
	
	public void updateClient(String clientAlias, String keyPassword, String hostName, String ouString, String ipAddress) throws Exception 
	{
		updateClientInKeystore(keystore, clientAlias, keyPassword, hostName, ouString, ipAddress, null);
	}

	public void updateClient(String clientAlias, String keyPassword, String hostName, String ouString, String ipAddress, Long ttlMillis) throws Exception 
	{
		updateClientInKeystore(keystore, clientAlias, keyPassword, hostName, ouString, ipAddress, ttlMillis);
	}

	public void updateClient(String clientAlias, String keyPassword, String hostName, String ouString, String ipAddress, String[] sans, Long ttlMillis) throws Exception 
	{
		updateClientInKeystore(keystore, clientAlias, keyPassword, hostName, ouString, ipAddress, sans, ttlMillis);
	}

	public void updateClient(String clientAlias, String keyPassword, String hostName, String ouString, String ipAddress, String[] sans, String[] uris, Long ttlMillis) throws Exception 
	{
		updateClientInKeystore(keystore, clientAlias, keyPassword, hostName, ouString, ipAddress, sans, uris, ttlMillis);
	}
	
	public void updateClientInKeystore(KeyStore keystore, String clientAlias, String keyPassword, String hostName, String ouString, String ipAddress) throws Exception 
	{
		updateClientInKeystore(keystore, clientAlias, keyPassword, hostName, ouString, ipAddress, null);
	}

	public void updateClientInKeystore(KeyStore keystore, String clientAlias, String keyPassword, String hostName, String ouString, String ipAddress, Long ttlMillis) throws Exception 
	{
		updateClientInKeystore(keystore, clientAlias, keyPassword, hostName, ouString, ipAddress, null, ttlMillis);
	}

	public void updateClientInKeystore(KeyStore keystore, String clientAlias, String keyPassword, String hostName, String ouString, String ipAddress, String[] sans, Long ttlMillis) throws Exception 
	{
		updateClientInKeystore(keystore, clientAlias, keyPassword, hostName, ouString, ipAddress, sans, null, ttlMillis);
	}

	/**
	 * Delegates key and certificate creation to generateClientCertificate and keeps only the leaf
	 * from the returned chain, since the entry's chain is rebuilt from the fields in the same
	 * order.
	 */
	public void updateClientInKeystore(KeyStore keystore, String clientAlias, String keyPassword, String hostName, String ouString, String ipAddress, String[] sans, String[] uris, Long ttlMillis) throws Exception
	{
		
		Pair<KeyPair, X509Certificate[]> result = generateClientCertificate(hostName, ouString, ipAddress, sans, uris, ttlMillis);
		
		KeyPair clientKeys = result.getLeft();
		X509Certificate clientCert = result.getRight()[0];
		keystore.setKeyEntry(clientAlias, clientKeys.getPrivate(), keyPassword.toCharArray(), new X509Certificate[] { clientCert, int2Cert, int1Cert });
	}
	
	public void updateClientInKeystore(String csrStr, KeyStore keystore, String clientAlias, String keyPassword, String hostName) throws Exception 
	{		
		KeyPair clientKeys = CAUtils.generateRSAKeyPair(2048);
		
		// Signs the CSR through the remote-signing path with the client profile and stores the
		// returned three-certificate array as the entry's chain.
		X509Certificate[] clientCert = generateClientCertificate(csrStr);
		keystore.setKeyEntry(clientAlias, clientKeys.getPrivate(), keyPassword.toCharArray(), clientCert); 
	}
		
	public Pair<KeyPair, X509Certificate[]> generateClientCertificate(String subject, String ouString, String ipAddress, String[] sans, Long ttlMillis) throws Exception 
	{
		return generateClientCertificate(subject, ouString, ipAddress, sans, null, ttlMillis);
	}

	/**
	 * Client certificates use keyAgreement and digitalSignature with clientAuth and ipsecUser
	 * purposes. The pair holds the new key pair and the chain leaf, int2, int1 so the caller can
	 * build its own key entry.
	 */
	public Pair<KeyPair, X509Certificate[]> generateClientCertificate(String subject, String ouString, String ipAddress, String[] sans, String[] uris, Long ttlMillis) throws Exception
	{
		KeyPair clientKeys = CAUtils.generateRSAKeyPair(2048);

		CAImpl impl = new CAImpl(BouncyIntegration.getSfdcApprovedProviderForCrypto().getProvider());
		X509Certificate clientCert = impl.generateV3Certificate(clientKeys, int2Keys.getPrivate(), int2Cert, subject, ouString, ipAddress, sans, uris, KeyUsage.keyAgreement
				| KeyUsage.digitalSignature, new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_ipsecUser }, -1, ttlMillis);
		return Pair.of(clientKeys, new X509Certificate[] { clientCert, int2Cert, int1Cert });
	}

	public X509Certificate[] generateClientCertificate(String csrStr) throws Exception
	{
		CAImpl impl = new CAImpl(BouncyIntegration.getSfdcApprovedProviderForCrypto().getProvider());
		// Unlike the other issuers, this one does not pick the subject, usages or lifetime here.
		// Those come from the CSR and the signing profile, which is fixed to client.
		X509Certificate clientCert = impl.generateV3Certificate(csrStr, int2Keys.getPrivate(), int2Cert, "client");
		return new X509Certificate[] { clientCert, int2Cert, int1Cert };
	}
	
	public void updatePeer(String peerAlias, String keyPassword, String hostName, String ouString, String ipAddress, String[] sans, String[] uris, Long ttlMillis) throws Exception 
	{
		updatePeerInKeystore(keystore, peerAlias, keyPassword, hostName, ouString, ipAddress, sans, uris, ttlMillis);
	}
	
	/**
	 * Peer certificates combine the client and server usages: keyAgreement, keyEncipherment and
	 * digitalSignature, with all four purposes. The same certificate can therefore act on either
	 * side of a connection.
	 */
	public void updatePeerInKeystore(KeyStore keystore, String peerAlias, String keyPassword, String hostName, String ouString, String ipAddress, String[] sans, String[] uris, Long ttlMillis) throws Exception 
	{
		KeyPair keys = CAUtils.generateRSAKeyPair(2048);

		CAImpl impl = new CAImpl(BouncyIntegration.getSfdcApprovedProviderForCrypto().getProvider());
		X509Certificate peerCert = impl.generateV3Certificate(keys, int2Keys.getPrivate(), int2Cert, hostName, ouString, ipAddress, sans, uris, KeyUsage.keyAgreement | KeyUsage.keyEncipherment
				| KeyUsage.digitalSignature, new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_ipsecUser, KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_ipsecEndSystem }, -1, ttlMillis);

		keystore.setKeyEntry(peerAlias, keys.getPrivate(), keyPassword.toCharArray(), new X509Certificate[] { peerCert, int2Cert, int1Cert });
	}
}
