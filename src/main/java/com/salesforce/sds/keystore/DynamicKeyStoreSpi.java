/*
 * Backs a java.security.KeyStore whose engine forwards every operation to the KeyStore currently
 * held by a DynamicKeyStore. engineLoad binds the engine to a registered dynamic keystore by name
 * and must run first. Every later call reads that store's KeyStore again, so entries change as
 * soon as the dynamic keystore swaps it. Read calls go through current, which turns the inner
 * KeyStoreException into an unchecked exception, while writes pass it on.
 */
package com.salesforce.sds.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * The "PKI-KS" keystore type: loading it with a stream that holds the name of a keystore
 * registered in {@link DynamicKeyStoreBuilder} gives a view of that dynamic keystore, so
 * refreshed entries show through.
 */
public class DynamicKeyStoreSpi extends KeyStoreSpi {

    /**
     * Null until engineLoad succeeds; a failed load leaves any earlier binding in place.
     */
    private DynamicKeyStore dynamicKeyStore;

    /**
     * Lets read calls share one wrapper for the checked KeyStoreException that the inner KeyStore
     * methods declare.
     */
    private interface StoreCall<T> {
        T apply(KeyStore store) throws KeyStoreException;
    }

    /**
     * KeyStore calls the engine methods only after a successful load, so the current store is
     * initialised and does not throw KeyStoreException.
     */
    private <T> T current(StoreCall<T> call) {
        try {
            return call.apply(dynamicKeyStore.getKeystore());
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // The stream holds only the name, read to the end as UTF-8 and trimmed, so a trailing
        // newline is ignored; the password is not used. A null stream gives a null name.
        String name = stream == null ? null : new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim();
        DynamicKeyStore dks = name == null ? null : DynamicKeyStoreBuilder.getKeyStore(name);
        if (dks == null) {
            // A missing name and an unregistered one both fail here with IOException, which
            // KeyStore.load passes on.
            throw new IOException("No dynamic keystore registered under the name: " + name);
        }
        this.dynamicKeyStore = dks;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // Writes the inner KeyStore in its own format; a KeyStoreException, declared by the inner
        // store but not by this method, is wrapped as IOException.
        try {
            dynamicKeyStore.getKeystore().store(stream, password);
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // Kept outside current because getKey also throws NoSuchAlgorithmException and
        // UnrecoverableKeyException, which must reach the caller unchanged.
        try {
            return dynamicKeyStore.getKeystore().getKey(alias, password);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return current(store -> store.getCertificateChain(alias));
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return current(store -> store.getCertificate(alias));
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return current(store -> store.getCreationDate(alias));
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        // Writes go straight into the inner KeyStore held at this moment, and they last only as
        // long as the dynamic keystore keeps that KeyStore.
        dynamicKeyStore.getKeystore().setKeyEntry(alias, key, password, chain);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        dynamicKeyStore.getKeystore().setKeyEntry(alias, key, chain);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        dynamicKeyStore.getKeystore().setCertificateEntry(alias, cert);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        dynamicKeyStore.getKeystore().deleteEntry(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return current(KeyStore::aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return current(store -> store.containsAlias(alias));
    }

    @Override
    public int engineSize() {
        return current(KeyStore::size);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return current(store -> store.isKeyEntry(alias));
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return current(store -> store.isCertificateEntry(alias));
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return current(store -> store.getCertificateAlias(cert));
    }
}
