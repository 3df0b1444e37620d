package com.salesforce.sds.keystore;

import com.salesforce.sds.keystore.impl.DynamicKeyStoreImpl;
import com.salesforce.sds.pki.KeyUnwrapper;
import com.salesforce.sds.pki.utils.BouncyIntegration;

import java.security.Security;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds {@link DynamicKeyStore} instances and keeps a registry of named keystores.
 */
public class DynamicKeyStoreBuilder {

    /**
     * Registers the dks provider and creates the keystore registries.
     */
    static {
        // Installs the PKI-KS provider at most once; a provider already registered under that name
        // is kept.
        BouncyIntegration.init();
        if (Security.getProvider(DynamicKeyStoreProvider.PKIKS_PROVIDER_NAME) == null) {
            Security.addProvider(new DynamicKeyStoreProvider());
        }
        // Static registries shared by all builders and threads. ConcurrentHashMap rejects null
        // keys and values, so a null name or keystore throws NullPointerException.
        futureRegistrationList = new ConcurrentHashMap<>();
        keystores = new ConcurrentHashMap<>();
    }

    private static final Map<String, KeystoreUpdateRunner> futureRegistrationList;
    private static final Map<String, DynamicKeyStore> keystores;

    /**
     * Keeps one pending runner per name; scheduling again for the same name drops the earlier
     * runner, which is then never registered.
     */
    public static void scheduleForRegistration(String name, KeystoreUpdateRunner updateRunner) {
        futureRegistrationList.put(name, updateRunner);
    }

    /**
     * Consumes the pending runner for this name and registers it on the new keystore. Returns the
     * instance previously stored under the name, or null; that instance is not shut down here.
     */
    public static DynamicKeyStore setKeyStore(String name, DynamicKeyStore keystore) {
        KeystoreUpdateRunner updateRunner = futureRegistrationList.remove(name);
        if (keystore != null && updateRunner != null) {
            keystore.registerListener(updateRunner);
        }

        return keystores.put(name, keystore);
    }

    public static DynamicKeyStore getKeyStore(String name) {
        return keystores.get(name);
    }

    /**
     * A live view of the registry: later additions and removals show through it.
     */
    public static Set<String> getKeyStoreNames() {
        return keystores.keySet();
    }

    /**
     * Only drops the registry entry; shutdownWatcher is not called on the removed instance.
     */
    public static DynamicKeyStore removeKeyStore(String name) {
        return keystores.remove(name);
    }

    private String _name = null;
    private String _storeFilename = null;
    /**
     * Passwords default to empty strings, but DynamicKeyStoreProperties always overwrites them,
     * null included.
     */
    private String _storepass = "";
    private String _keyPassword = "";
    private String _keyCaDirectory = null;
    private String _keyCaFile = null;
    private boolean _flushToDisk = false;
    private String _monitoredDirectory;

    private String _truststoreFilename = null;
    private String _truststorePass = "";

    private boolean _useSystemDefaultTruststore = false;

    /**
     * Default CA directory, also used as the key CA directory when none is set.
     */
    private String _cADirectory = "/etc/pki_service/ca";
    private String _cAFile = null;
    private boolean _startThread = false;
    private KeyUnwrapper _keyUnwrapper = null;
    private boolean _fastPollChangeListener = false;

    private boolean _chmodKeyStore = true;

    public DynamicKeyStoreBuilder() {
    }

    /**
     * Sets the name of the DKS
     *
     * @param name The String name to use
     * @return this DynamicKeyStoreBuilder object
     */
    public DynamicKeyStoreBuilder withName(String name) {
        this._name = name;
        return this;
    }
    
    /**
     * Sets the location of the keystore file.
     *
     * @param storeFilename
     *            The full path to the keystore file.
     * @return this {@link DynamicKeyStoreBuilder} object.
     */
    public DynamicKeyStoreBuilder withStoreFilename(String storeFilename) {
        this._storeFilename = storeFilename;
        return this;
    }

    /**
     * Sets the {@link KeyStore} password for file stores.
     *
     * @param storepass
     *            The file store password.
     * @return this {@link DynamicKeyStoreBuilder} object.
     */
    public DynamicKeyStoreBuilder withStorepass(String storepass) {
        this._storepass = storepass;
        return this;
    }

    /**
     * Sets the {@link KeyStore} alias password for file stores.
     *
     * @param keyPassword
     *            The password associated with the keystore alias.
     * @return this {@link DynamicKeyStoreBuilder} object.
     */
    public DynamicKeyStoreBuilder withKeyPassword(String keyPassword) {
        this._keyPassword = keyPassword;
        return this;
    }

    /**
     * Sets the directory of private host keys for file stores.
     *
     * @param keyCaDirectory
     *            The directory path of private host keys.
     * @return this {@link DynamicKeyStoreBuilder} object.
     */
    public DynamicKeyStoreBuilder withKeyCaDirectory(String keyCaDirectory) {
        this._keyCaDirectory = keyCaDirectory;
        return this;
    }

    /**
     * Sets the location of a single private host key file for file stores.
     *
     * @param keyCaFile
     *            The location for the private host key file.
     * @return this {@link DynamicKeyStoreBuilder} object.
     */
    public DynamicKeyStoreBuilder withKeyCaFile(String keyCaFile) {
        this._keyCaFile = keyCaFile;
        return this;
    }

    /**
     * Sets whether the keystore contents are flushed to disk.
     *
     * @param setting
     *            true to flush the keystores to disk; false otherwise.
     * @return this {@link DynamicKeyStoreBuilder} object.
     */
    public DynamicKeyStoreBuilder withFlushToDisk(boolean setting) {
        this._flushToDisk = setting;
        return this;
    }

    /**
     * Sets the directory that DynamicKeyStore will monitor for update events.
     *
     * @param monitoredDirectory
     *            The location of the directory to be monitored.
     * @return this {@link DynamicKeyStoreBuilder} object.
     */
    public DynamicKeyStoreBuilder withMonitoredDirectory(String monitoredDirectory) {
        this._monitoredDirectory = monitoredDirectory;
        return this;
    }

    /**
     * Sets the location of the truststore for file stores.
     *
     * @param truststoreFilename
     *            The location of the truststore.
     * @return this {@link DynamicKeyStoreBuilder} object.
     */
    public DynamicKeyStoreBuilder withTruststoreFilename(String truststoreFilename) {
        this._truststoreFilename = truststoreFilename;
        return this;
    }

    /**
     * Sets the password for the truststore for file stores.
     *
     * @param truststorePass
     *            The truststore password.
     * @return this {@link DynamicKeyStoreBuilder} object.
     */
    public DynamicKeyStoreBuilder withTruststorePass(String truststorePass) {
        this._truststorePass = truststorePass;
        return this;
    }

    /**
     * Sets the default truststore use true/false value.
     *
     * @param useSystemDefaultTruststore
     *            Indicates system default truststore should be used.
     * @return this {@link DynamicKeyStoreBuilder} object.
     */
    public DynamicKeyStoreBuilder withUseSystemDefaultTruststore(boolean useSystemDefaultTruststore) {
        this._useSystemDefaultTruststore = useSystemDefaultTruststore;
        return this;
    }

    /**
     * Sets the directory for CA certificates.
     *
     * @param cADirectory
     *            The location for the CA certificate directory.
     * @return this {@link DynamicKeyStoreBuilder} object.
     */

    public DynamicKeyStoreBuilder withCADirectory(String cADirectory) {
        this._cADirectory = cADirectory;
        return this;
    }

    /**
     * Sets the location of a single CA certificate.
     *
     * @param cAFile
     *            The location for the CA certificate.
     * @return this {@link DynamicKeyStoreBuilder} object.
     */

    public DynamicKeyStoreBuilder withCAFile(String cAFile) {
        this._cAFile = cAFile;
        return this;
    }

    /**
     * Tracks whether the returned {@link DynamicKeyStore} instance will
     * begin listening immediately after it is instantiated.
     *
     * @param setting
     *            true if the file system listener thread should be started
     *            immediately upon instantiation.
     * @return this {@link DynamicKeyStoreBuilder} object.
     */
    public DynamicKeyStoreBuilder withStartThread(boolean setting) {
        this._startThread = setting;
        return this;
    }

    /**
     * Sets the key unwrapper instance for the returned {@link DynamicKeyStore}.
     *
     * @param keyUnwrapper
     *            The {@link KeyUnwrapper} instance to use for the DKS instance.
     * @return this {@link DynamicKeyStoreBuilder} object.
     */
    public DynamicKeyStoreBuilder withKeyUnwrapper(KeyUnwrapper keyUnwrapper) {
        this._keyUnwrapper = keyUnwrapper;
        return this;
    }

    /**
     * Disables the chmod calls for the keystore files.
     *
     * @return this {@link DynamicKeyStoreBuilder} object.
     */
    public DynamicKeyStoreBuilder withoutChmod() {
        this._chmodKeyStore = false;
        return this;
    }

    /**
     * Choose whether to use fast polling instead of the native file system listener.
     *
     * @param setting
     *            true if fast-polling should be used instead of the native FileSystemListener.
     * @return this {@link DynamicKeyStoreBuilder} object.
     */
    public DynamicKeyStoreBuilder withFastPollChangeListener(boolean setting) {
        this._fastPollChangeListener = setting;
        return this;
    }

    /**
     * Builds a {@link DynamicKeyStore} object using the properties specified in this builder.
     * @return {@link DynamicKeyStore} object with properties specified.
     * @throws Exception Unable to instantiate internal {@link DynamicKeyStoreImpl} object.
     */
    public DynamicKeyStore build() throws Exception {
        // A non-empty name makes build return an instance already registered under it, ignoring
        // every other setting of this builder. A null or empty name always creates a new,
        // unregistered instance.
        DynamicKeyStore dks = null;

        if (_name != null && _name.length() > 0) {
            dks = getKeyStore(_name);
            //Already exists, so the registered instance is returned
            if (dks != null) {
                return dks;
            }
        }

        //Key CA settings default to the CA settings when not set explicitly
        if (this._keyCaDirectory == null) {
            // The fallback is written back into the builder, so a later withCADirectory call does
            // not move the key CA directory on a second build.
            this._keyCaDirectory = this._cADirectory;
        }
        if (this._keyCaFile == null) {
            this._keyCaFile = this._cAFile;
        }

        dks = new DynamicKeyStoreImpl(_storeFilename, _storepass, _keyPassword,
                _keyCaDirectory, _keyCaFile, _flushToDisk,
                _monitoredDirectory, _truststoreFilename,
                _truststorePass, _useSystemDefaultTruststore, _cADirectory, _cAFile,
                _startThread, _keyUnwrapper, _fastPollChangeListener, _chmodKeyStore);

        // Lookup and registration are separate steps: two threads building the same name can both
        // construct an instance, and the later setKeyStore replaces the earlier one in the
        // registry.
        if (_name != null && _name.length() > 0) {
            setKeyStore(_name, dks);
        }
        return dks;
    }
}
