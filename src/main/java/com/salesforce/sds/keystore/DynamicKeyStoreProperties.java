/*
 * Holds the settings for one DynamicKeyStore as mutable bean properties and turns them into a
 * keystore through buildKeyStore. That method maps each value onto a DynamicKeyStoreBuilder, fills
 * in a default CA directory under the monitored directory and always asks for the watcher thread
 * to start. The copy constructor clones every field, so a caller can vary a template without
 * touching it. Because the builder keeps a registry by name, building twice with the same
 * non-empty name returns the first instance and ignores any changed properties.
 */
package com.salesforce.sds.keystore;

import java.io.File;

/**
 * A POJO representing all the optional parameters that DynamicKeyStore can take
 */

public class DynamicKeyStoreProperties {
    
    public static final String DKS_CERT_DIRNAME = "certificates";
    public static final String DKS_KEYS_DIRNAME = "keys";
    /**
     * Subdirectory name appended to the monitored directory when cadir is unset; on Unix,
     * "/var/dks" gives "/var/dks/cadir".
     */
    public static final String DKS_CA_DIRNAME = "cadir";
    public static final String DKS_CA_FILENAME = "ca.pem";
    private static final String SERVER_KEY_ALIAS = "server";

    private String name = null;
    private boolean enabled = true;
    private String keystore = null;
    private String keystorePassword = null;
    private String keyAlias = SERVER_KEY_ALIAS;
    private String keyPassword = null;
    private String keyCaFile = null;
    private String truststore = null;
    private String truststorePassword = null;
    private String cadir = null;
    private String cafile = null;
    /**
     * Boxed, yet only ever assigned a primitive or another instance's value, so it is never null
     * and buildKeyStore can unbox getFlushToDisk.
     */
    private Boolean flushToDisk = false;
    private String monitoredDirectory;
    private boolean fastPollingChangeListener = false;
    private boolean devmodeEnabled = false;
    private boolean useSystemDefaultTruststore = false;
    private boolean disableChmod = false;

    public DynamicKeyStoreProperties() {
    }

    /**
     * Field-by-field copy; the fields are strings, booleans and a Boolean, so the copy shares no
     * mutable state with the source.
     */
    public DynamicKeyStoreProperties(DynamicKeyStoreProperties copy) {
        this.name = copy.name;
        this.enabled = copy.enabled;
        this.keystore = copy.keystore;
        this.keystorePassword = copy.keystorePassword;
        this.keyAlias = copy.keyAlias;
        this.keyPassword = copy.keyPassword;
        this.keyCaFile = copy.keyCaFile;
        this.truststore = copy.truststore;
        this.truststorePassword = copy.truststorePassword;
        this.cadir = copy.cadir;
        this.cafile = copy.cafile;
        this.flushToDisk = copy.flushToDisk;
        this.monitoredDirectory = copy.monitoredDirectory;
        this.fastPollingChangeListener = copy.fastPollingChangeListener;
        this.devmodeEnabled = copy.devmodeEnabled;
        this.useSystemDefaultTruststore = copy.useSystemDefaultTruststore;
        this.disableChmod = copy.disableChmod;
    }

    public DynamicKeyStore buildKeyStore() throws Exception {
        String rootPath = getMonitoredDirectory();
        DynamicKeyStoreBuilder builder = new DynamicKeyStoreBuilder();
        builder.withName(this.name);
        // An empty keystore path is treated like a missing one, leaving the builder's own default
        // in place.
        if (this.keystore != null && this.keystore.length() > 0) {
            builder.withStoreFilename(this.keystore);
        }
        // Passwords are passed as they are, so a null here replaces the builder's empty-string
        // default.
        builder.withStorepass(this.getKeystorePassword());
        builder.withKeyPassword(this.getKeyPassword());
        builder.withUseSystemDefaultTruststore(this.isUseSystemDefaultTruststore());
        if (this.truststore != null && this.truststore.length() > 0) {
            builder.withTruststoreFilename(this.truststore);
        }
        builder.withTruststorePass(this.getTruststorePassword());
        // The default CA directory is written back into this object. getCadir therefore reports it
        // after the first build, and later builds reuse it even if the monitored directory
        // changes.
        if (this.cadir == null) {
            this.cadir = rootPath + File.separatorChar + DKS_CA_DIRNAME;
        }
        builder.withCADirectory(this.cadir);
        // The same directory also serves as the key CA directory, so the builder's fallback from
        // key CA to CA settings does not apply to the directory.
        builder.withKeyCaDirectory(this.cadir);
        if (this.cafile != null) {
            builder.withCAFile(this.cafile);
        }
        // When keyCaFile is unset, the builder falls back to the CA file for the key CA file.
        if (this.keyCaFile != null) {
            builder.withKeyCaFile(this.keyCaFile);
        }
        // The watcher thread is always requested; no property here turns it off.
        builder.withStartThread(true);
        builder.withFlushToDisk(this.getFlushToDisk());
        builder.withMonitoredDirectory(this.getMonitoredDirectory());
        builder.withFastPollChangeListener(this.isFastPollingChangeListener());
        if (this.disableChmod) {
            builder.withoutChmod();
        }

        // Any exception from the builder's keystore construction propagates to the caller; nothing
        // here catches it.
        return builder.build();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setMonitoredDirectory(String directory) {
        // Null is rejected up front because buildKeyStore joins this value into the default CA
        // directory path.
        if (directory == null) {
            throw new IllegalArgumentException("The monitored directory for DynamicKeyStore must not be null.");
        }
        this.monitoredDirectory = directory;
        // Only one trailing slash is removed: "/var/dks/" becomes "/var/dks", "/var/dks//" becomes
        // "/var/dks/" and "/" becomes an empty string.
        if (this.monitoredDirectory.endsWith("/")) {
            this.monitoredDirectory = this.monitoredDirectory.substring(0,this.monitoredDirectory.length()-1);
        }
    }

    public String getMonitoredDirectory() {
        return this.monitoredDirectory;
    }

    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    public String getKeystore() {
        return keystore;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyCaFile(String keyCaFile) {
        this.keyCaFile = keyCaFile;
    }

    public String getKeyCaFile() {
        return keyCaFile;
    }

    public void setTruststore(String truststore) {
        this.truststore = truststore;
    }

    public String getTruststore() {
        return truststore;
    }

    public void setTruststorePassword(String truststorePassword) {
        this.truststorePassword = truststorePassword;
    }

    public String getTruststorePassword() {
        return truststorePassword;
    }

    public void setCadir(String cadir) {
        this.cadir = cadir;
    }

    public String getCadir() {
        return cadir;
    }

    public void setCafile(String cafile) {
        this.cafile = cafile;
    }

    public String getCafile() {
        return cafile;
    }

    public void setFlushToDisk(boolean flush) {
        this.flushToDisk = flush;
    }

    public Boolean getFlushToDisk() {
        return this.flushToDisk;
    }

    public void setFastPollingChangeListener(boolean fastPoll) {
        this.fastPollingChangeListener = fastPoll;
    }

    public boolean isFastPollingChangeListener() {
        return fastPollingChangeListener;
    }

    public void setDevmodeEnabled(boolean enabled) {
        this.devmodeEnabled = enabled;
    }

    public boolean isDevmodeEnabled() {
        return devmodeEnabled;
    }

    public boolean isUseSystemDefaultTruststore() {
        return useSystemDefaultTruststore;
    }

    public void setUseSystemDefaultTruststore(boolean useSystemDefaultTruststore) {
        this.useSystemDefaultTruststore = useSystemDefaultTruststore;
    }

    public boolean isDisableChmod() {
        return disableChmod;
    }

    public void setDisableChmod(boolean disableChmod) {
        this.disableChmod = disableChmod;
    }
}
