/*
 * Keeps an identity keystore and a truststore loaded from files or classpath resources, adds CA
 * roots to them, and keeps the private key entry current from pem certificate and key files found
 * in the subdirectories of a monitored repository. The constructor loads both stores, then loads
 * the first certificate and key pair it can match, in descending name order. It can also register
 * one file watch per RepoStore subdirectory. On each notification, changeNotify waits for the pem
 * file to stop growing and records it per subdirectory. Once every subdirectory has reported,
 * update loads the pair, flushes the keystore under a file lock, re-initialises the shared
 * SSLContext and calls the registered listeners.
 */
package com.salesforce.sds.keystore.impl;

import com.salesforce.sds.keystore.DynamicKeyStore;
import com.salesforce.sds.keystore.KeystoreUpdateListener;
import com.salesforce.sds.pki.KeyUnwrapper;
import com.salesforce.sds.pki.utils.BouncyIntegration;
import com.salesforce.sds.pki.utils.CertUtils;
import com.salesforce.sds.pki.utils.CertificateFileReader;
import com.salesforce.sds.pki.utils.CertificateRepository;
import com.salesforce.sds.pki.utils.CertificateRepository.RepoStore;
import com.salesforce.sds.pki.utils.FileWatchNotify;
import com.salesforce.sds.pki.utils.FileWatchService;
import com.salesforce.sds.pki.utils.PrivateKeyFileReader;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.WatchKey;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Implements a keystore that can have content entries dynamically added, and pushes those out
 * to {@link SSLContext}s that are provided in response to requests for the most up-to-date version of an
 * {@link SSLContext}.
 */
public class DynamicKeyStoreImpl implements DynamicKeyStore, FileWatchNotify {

    /**
     * Splits on literal dots, so "web.pem" yields the parts "web" and "pem"; the first part
     * becomes the keystore alias.
     */
    private static final Pattern NAME_SPLITTER = Pattern.compile("\\.");
    /**
     * Stored without a dot: findLatestFiles tests names with endsWith on this bare value, while
     * changeNotify prefixes a dot before testing.
     */
    private static final String PEM_FILE_EXT = "pem";

    /**
     * Allow a few seconds for another process to complete writing the keystore file.
     */
    private static final long MAX_LOCK_WAIT_MILLIS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

    /**
     * The new pem files should be created by external process in milliseconds.
     * We may need to wait a few seconds for the external process to finish writing the file, but it should be done.
     */
    private static final long MAX_FILE_UPDATE_WAIT_MILLIS = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

    private static final Logger logger = LoggerFactory.getLogger(DynamicKeyStoreImpl.class);
    /**
     * incrementAndGet on a counter starting at 1, so the first instance is numbered 2; the number
     * only appears in log messages.
     */
    private static final AtomicInteger INSTANCE_COUNTER_LSID = new AtomicInteger(1);

    /**
     * Null when no monitored directory is given; the constructor then skips the initial pem load
     * and the watcher setup.
     */
    private final CertificateRepository certRepo;
    private final KeyStore keystore;
    private final KeyStore truststore;


    /**
     * Null when the given password is null or empty; it is passed as is to KeyStore load and
     * store.
     */
    private final char[] storePass;
    /**
     * The same value protects key entries in setKeyEntry and unlocks them in
     * KeyManagerFactory.init, so the two must stay equal.
     */
    private final char[] keyPassword;
    private final String storeFilename;
    private final boolean flushToDisk;
    private final boolean useSystemDefaultTruststore;

    /**
     * Non-null only when the constructor started watching; shutdownWatcher checks this.
     */
    private volatile FileWatchService watcher = null;
    /**
     * Maps each watch registration back to the RepoStore subdirectory it covers, compared by
     * identity, so changeNotify knows where a file landed.
     */
    private final IdentityHashMap<WatchKey, CertificateRepository.RepoStore> watchKeys = new IdentityHashMap<WatchKey, CertificateRepository.RepoStore>();

    /**
     * Latest pem file name seen per RepoStore since the last load; update consumes it and clears
     * it.
     */
    private final Map<CertificateRepository.RepoStore, Path> latestFiles = new HashMap<CertificateRepository.RepoStore, Path>();

    private final KeyUnwrapper keyUnwrapper;

    /**
     * Created lazily, then re-initialised in place by updateSSLContext instead of being replaced.
     */
    private SSLContext sslContext = null;
    // callback when reloaded
    private final Set<KeystoreUpdateListener> listeners = Collections
            .newSetFromMap(new IdentityHashMap<KeystoreUpdateListener, Boolean>());
    /**
     * Passed through to FileWatchService.addWatch for each registration.
     */
    private boolean fastPollChangeListener = false;

    /**
     * Create a new dynamic keystore with initial entries loaded from encrypted private key and certificate pem files.
     */
    public DynamicKeyStoreImpl(String storeFilename, String storepass, String keyPassword, // identity
            String keyCaDirectory, String keyCaFile, // items may be null
            boolean flushToDisk, String monitoredDirectory, // where certs/keys appear
            String truststoreFilename, String truststorePass,
            boolean useSystemDefaultTruststore,
            String caDirectory, String caFile, // items may be null
            boolean startThread, final KeyUnwrapper keyUnwrapper, boolean fastPollChangeListener) throws Exception {
        // Same as the full constructor with chmodKeyStore set to false.
        this(storeFilename, storepass, keyPassword, keyCaDirectory, keyCaFile, flushToDisk, monitoredDirectory,
                truststoreFilename, truststorePass, useSystemDefaultTruststore, caDirectory, caFile, startThread,
                keyUnwrapper, fastPollChangeListener, false);
    }

    /**
     * Create a new dynamic keystore with initial entries loaded from encrypted private key and certificate pem files.
     */
    public DynamicKeyStoreImpl(String storeFilename, String storepass, String keyPassword, // identity
            String keyCaDirectory, String keyCaFile, // items may be null
            boolean flushToDisk, String monitoredDirectory, // where certs/keys appear
            String truststoreFilename, String truststorePass,
            boolean useSystemDefaultTruststore,
            String caDirectory, String caFile, // items may be null
            boolean startThread, final KeyUnwrapper keyUnwrapper, boolean fastPollChangeListener, boolean chmodKeyStore)
            throws Exception {

        this.storePass = (storepass == null || storepass.length() <= 0) ? null : storepass.toCharArray();
        this.storeFilename = storeFilename;
        // When no key password is given, a random 10-character alphanumeric one from SecureRandom
        // is used; this class does not persist it, so key entries flushed to disk are protected by
        // a value known only to this instance.
        this.keyPassword =
                (keyPassword != null && keyPassword.length() > 0) ? keyPassword.toCharArray() : RandomStringUtils
                        .random(10, 0, 0, true, true, null, new SecureRandom()).toCharArray();
        this.flushToDisk = flushToDisk;
        // chmodKeyStore is used only here, passed through to the repository.
        this.certRepo =
                (monitoredDirectory == null) ? null : new CertificateRepository(monitoredDirectory, chmodKeyStore);
        this.keyUnwrapper = keyUnwrapper;

        this.fastPollChangeListener = fastPollChangeListener;

        // The keystore is loaded before the CA roots are added; roots are written back only when
        // manageTrustedRoots returns true and flushToDisk is set.
        keystore = loadStore(storeFilename, storePass, !startThread);
        // Add any trusted roots contained in the keyCaDirectory / keyCaFile params.
        if (CertUtils.manageTrustedRoots(keystore, keyCaDirectory, keyCaFile) && flushToDisk) {
            storeFile(flushToDisk, storeFilename, keystore, storePass);
        }

        // With no truststore file, loadStore receives a null path and returns an empty store of
        // the configured type.
        if (truststoreFilename != null) {
            truststore =
                    loadStore(truststoreFilename, //
                            (truststorePass == null || truststorePass.length() <= 0) ? null : truststorePass
                                    .toCharArray(), !startThread);
        } else {
            truststore =
                    loadStore(null, (truststorePass == null || truststorePass.length() <= 0) ? null : truststorePass
                            .toCharArray(), !startThread);
        }
        this.useSystemDefaultTruststore = useSystemDefaultTruststore;

        // Add any trusted roots contained in the caDirectory param.
        if (CertUtils.manageTrustedRoots(truststore, caDirectory, caFile) && flushToDisk) {
            storeFile(flushToDisk, truststoreFilename, truststore, truststorePass != null ? truststorePass.toCharArray()
                    : null);
        }

        // Initial load: lists each RepoStore subdirectory and loads the first certificate whose
        // alias prefix matches a key file.
        if (certRepo != null) {
            final Map<RepoStore, List<String>> allFiles = new HashMap<RepoStore, List<String>>();
            for (final RepoStore rs : RepoStore.values()) {
                allFiles.put(rs, findLatestFiles(Paths.get(certRepo.getPath(), rs.getName()).toString()));
            }
            storeLatestCertAndKey(allFiles);
        }

        // Watches are registered only when startThread is set and a repository exists, and only
        // after the initial load has run.
        if (startThread && certRepo != null) {
            logger.info("DKS instance: {}, Starting watcher for keystore {}", instanceNumber, certRepo.getPath());
            watcher = FileWatchService.getNewInstance();
            for (final RepoStore rs : RepoStore.values()) {
                watchKeys.put(register(watcher, certRepo.getPath(), rs.getName()), rs);
            }
        }
    }

    private KeyStore loadStore(String path, char[] pass, boolean createMissing) throws Exception {
        // Both stores use the type from the javax.net.ssl.trustStoreType system property,
        // defaulting to JKS.
        final KeyStore ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "JKS"));

        InputStream fIn = null;

        if ((path != null) && (path.length() > 0)) {
            File f = new File(path);
            try {
                if (f.isFile()) {
                    fIn = new FileInputStream(path);
                } else {
                    // A path that is not a regular file is looked up as a classpath resource; if
                    // none is found the stream is null and load yields an empty store.
                    fIn = getClass().getResourceAsStream(path);
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException arises only when FileInputStream fails on a path that
                // isFile accepted; with createMissing the code falls through and loads an empty
                // store.
                if (!createMissing)
                    throw fnf;
            }
        }

        ks.load(fIn, pass);
        return ks;
    }

    @Override
    public void shutdownWatcher() {
        // Removes each watch registration before closing the service; a failure on close is
        // ignored.
        if (watcher != null) {
            logger.info("DKS instance: {}, Stopping watcher for keystore {}", instanceNumber, certRepo.getPath());
            for (WatchKey key : watchKeys.keySet()) {
                watcher.removeWatch(key, this);
            }
            try {
                watcher.close();
            } catch (IOException e) {
                // don't care
            }
        }
    }

    @Override
    public KeyStore getKeystore() {
        return keystore;
    }

    @Override
    public char[] getKeystorePassword() {
        return storePass;
    }

    @Override
    public char[] getKeyPassword() {
        return keyPassword;
    }

    @Override
    public KeyStore getTruststore() {
        return truststore;
    }

    @Override
    public synchronized SSLContext getSSLContext() throws Exception {
        if (sslContext == null)
            updateSSLContext();
        return sslContext;
    }

    @Override
    public boolean registerListener(KeystoreUpdateListener listener) {
        // The set compares by identity, so add returns false only when this exact object is
        // already registered.
        synchronized (listeners) {
            return listeners.add(listener);
        }
    }

    @Override
    public boolean unRegisterListener(KeystoreUpdateListener listener) {
        synchronized (listeners) {
            return listeners.remove(listener);
        }
    }

    /**
     * Field initializers run before the constructor body, so the constructor's log messages
     * already see this number.
     */
    private int instanceNumber = INSTANCE_COUNTER_LSID.incrementAndGet();

    private synchronized void updateSSLContext() throws Exception {

        final KeyManagerFactory kmf = BouncyIntegration.getKeyManagerFactory();
        // keyPassword must match the password used in setKeyEntry, or key manager init fails.
        kmf.init(keystore, keyPassword);
        final TrustManagerFactory tmf = BouncyIntegration.getTrustManagerFactory();

        // If the truststore cannot initialise the factory, it falls back to the factory's default
        // behaviour for a null keystore.
        try {
            tmf.init(truststore);
        } catch (KeyStoreException ke) {
            tmf.init((KeyStore) null);
        }

        // Reusing the existing object means references already returned by getSSLContext are
        // re-initialised with the new keys and trust managers.
        if (sslContext == null)
            sslContext = BouncyIntegration.getSSLContextInstance();
        sslContext.init(kmf.getKeyManagers(), getTrustManagers(tmf.getTrustManagers()),
                BouncyIntegration.getSecureRandom());

    }

    /**
     * Returns the first X509TrustManager in the array, or null if there is none.
     */
    private X509TrustManager getTrustManager(final TrustManager[] trustManagers) {
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }

    private TrustManager[] getTrustManagers(final TrustManager[] customTms) throws Exception {

        if (useSystemDefaultTruststore) {
            // The platform default trust manager comes from a fresh factory initialised with a
            // null keystore.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            final X509TrustManager defaultTm = getTrustManager(tmf.getTrustManagers());
            final X509TrustManager customTm = getTrustManager(customTms);

            // The combined count is used only in the log message below.
            final int totalCount = defaultTm.getAcceptedIssuers().length + customTm.getAcceptedIssuers().length;
            X509TrustManager compositeTm = new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    // only the custom issuers are advertised
                    return customTm.getAcceptedIssuers();
                }

                // For servers and clients alike, the custom truststore is tried first, and the
                // platform default only if it rejects the chain.
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // If the default manager also rejects, its exception is the one thrown; the
                    // custom manager's exception is dropped.
                    try {
                        customTm.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        defaultTm.checkServerTrusted(chain, authType);
                    }
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        customTm.checkClientTrusted(chain, authType);
                    } catch (CertificateException e) {
                        defaultTm.checkClientTrusted(chain, authType);
                    }
                }
            };

            String msg =
                    String.format(
                            "DKS instance: %d, Created composite trust manager with %d trusted certificates",
                            instanceNumber, totalCount);
            // Reported on both standard error and the logger.
            System.err.println(msg);
            logger.info(msg);

            return new TrustManager[] { compositeTm };
        } else {
            final X509TrustManager customTm = getTrustManager(customTms);

            // Null-checked, unlike the composite branch, so a missing X509TrustManager gives a
            // count of 0.
            final int totalCount = customTm != null ? customTm.getAcceptedIssuers().length : 0;
            String msg =
                    String.format(
                            "DKS instance: %d, Created custom trust manager with %d trusted certificates",
                            instanceNumber, totalCount);
            System.err.println(msg);
            logger.info(msg);

            // The factory's own array is returned unchanged when no system default merging is
            // wanted.
            return customTms;
        }
    }

    /**
     * mkdirs creates root/leaf if absent and its result is ignored, so an existing directory is
     * fine; the watch then uses the same root and leaf.
     */
    private WatchKey register(FileWatchService watcher, String root, String leaf) throws IOException {
        File f = new File(root, leaf);
        // ensure the directory exists to avoid a fnf exception (symlinks
        // supported).
        f.mkdirs();

        Path path = FileSystems.getDefault().getPath(root, leaf);
        return watcher.addWatch(path, this, fastPollChangeListener);
    }

    @Override
    public void changeNotify(WatchKey key, Path filename) {

        // A key not created by this instance's register calls is logged and ignored.
        final RepoStore repoStore = watchKeys.get(key);
        if (repoStore == null) {
            logger.warn("DKS instance: {}, Unknown key {} received in notification for monitored path: {}",
                    instanceNumber, key, certRepo.getPath());
            return;
        }

        if (null == filename) {
            logger.warn("DKS instance: {}, key {} received null filename in notification for monitored path: {}",
                    instanceNumber, key, certRepo.getPath());
            return;
        }
        // Only names ending in ".pem" trigger a reload; ".pkcs8" names are expected and dropped
        // quietly, and anything else gets a warning.
        if (filename.toString().endsWith("." + PEM_FILE_EXT)) {
            File file = Paths.get(certRepo.getPath(), repoStore.getName(), filename.toString()).toFile();
            // Provide some time for another process to finish writing the new pem file.
            long oldLength = 0L;
            long newLength = file.length();
            long expireTime = System.currentTimeMillis() + MAX_FILE_UPDATE_WAIT_MILLIS;
            while (oldLength == 0 || (oldLength != newLength)) {
                oldLength = newLength;
                try {
                    // Pause for 200 ms to look for a change in the file length, waiting a total of about 30 seconds.
                    Thread.sleep(200L);
                } catch (InterruptedException ie) {
                    // Quit early to try to open a possibly incomplete file.
                    break;
                }
                newLength = file.length();
                if (System.currentTimeMillis() > expireTime) {
                    logger.error("DKS instance: {}, Unable to read incomplete pem file: {}", instanceNumber,
                            file.getPath());
                    return;
                }
            }
            logger.info("DKS instance: {}, Got pem file: {} with length: {}", instanceNumber, file.getPath(), newLength);

            // Replaces any earlier name for this subdirectory, so only the newest arrival per
            // subdirectory is paired.
            latestFiles.put(repoStore, filename);
            update(latestFiles);
        } else if (filename.toString().endsWith(".pkcs8")) {
            logger.debug("Ignored expected pkcs8 file: {}", filename.getFileName());
        } else {
            logger.warn("Ignored unexpected non-pem file: {}", filename.getFileName());
        }
    }

    @Override
    public String getName() {
        // The repository root path serves as this listener's name.
        return certRepo.getPath();
    }

    /**
     * If we've found the set, then act on them.
     */
    private void update(final Map<RepoStore, Path> latestFiles) {
        // Nothing happens until every RepoStore has an entry; if CERTIFICATES and KEYS are the
        // only values, a new certificate alone waits here until a key file arrives.
        if (latestFiles.size() == RepoStore.values().length) {
            try {
                for (final RepoStore rs : RepoStore.values()) {
                    switch (rs) {
                    case CERTIFICATES:
                        break;
                    // All the work happens in the KEYS case, which pairs the key with the recorded
                    // certificate; the paths are bare file names that readAndLoadCertAndKey
                    // resolves under the repository.
                    case KEYS:
                        final Path key = latestFiles.get(rs);
                        final Path cert = latestFiles.get(RepoStore.CERTIFICATES);
                        if (cert != null && cert.toString() != null) {
                            if (key != null && key.toString() != null) {
                                readAndLoadCertAndKey(cert.toString(), key.toString());
                            } else {
                                logger.error("Unexpected null value for key");
                            }
                        } else {
                            logger.error("Unexpected null value for certificate");
                        }
                        break;
                    default:
                        logger.error("Unhandled RepoStore type: {}", rs.getName());
                    }
                }
            } finally {
                // Cleared even when loading throws, so the next pair must again report every
                // subdirectory.
                latestFiles.clear();
            }
        }
    }

    /**
     * Searches a directory for pem files, sorted by descending name order.
     * It is assumed that the directory doesn't have too many files in it,
     * because they get blown out flat.
     *
     * @param path the directory to search
     * @return a sorted list of all the pem file names found, sorted desc
     */
    private List<String> findLatestFiles(final String path) {
        final File folder = new File(path);
        final File[] listOfFiles = folder.listFiles();
        final ArrayList<String> listOfFileNames = new ArrayList<String>();
        // Ignore symbolic links.
        for (final File file : listOfFiles) {
            // Symbolic links and directories are skipped; only regular files ending in the bare
            // extension are kept.
            if (!Files.isSymbolicLink(file.toPath()) && file.isFile()) {
                String name = file.getName();
                if (name.endsWith(PEM_FILE_EXT)) {
                    listOfFileNames.add(name);
                }
            }
        }
        // Descending string order, so "20.pem" is tried before "10.pem"; being string order,
        // "9.pem" would also sort before "10.pem".
        Collections.sort(listOfFileNames, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o2.compareTo(o1);
            }
        });
        return Collections.unmodifiableList(listOfFileNames);
    }

    private void storeLatestCertAndKey(final Map<RepoStore, List<String>> allFiles) {
        final List<String> certFiles = allFiles.get(RepoStore.CERTIFICATES);
        final List<String> keyFiles = allFiles.get(RepoStore.KEYS);

        // Generally, we're happy to first matches.  This is a coarse-grained check, only verifying the prefixes match.
        for (final String certFile : certFiles) {
            // Only the text before the first dot is used as the prefix to match.
            final String certFileParts[] = NAME_SPLITTER.split(certFile);
            for (final String keyFile : keyFiles) {
                // This is a prefix test: the alias "web" matches key "web.pem" but also
                // "webserver.pem", whichever appears first in the sorted key list.
                if (keyFile.startsWith(certFileParts[0])) {
                    readAndLoadCertAndKey(certFile, keyFile);
                    // Stops after the first match even if loading it fails, since
                    // readAndLoadCertAndKey logs errors instead of throwing.
                    return;
                }
            }
        }
    }

    private void readAndLoadCertAndKey(final String certFile, final String keyFile) {
        final String certFileParts[] = NAME_SPLITTER.split(certFile);
        final String keyFileParts[] = NAME_SPLITTER.split(keyFile);

        // Names must contain exactly one dot: "web.pem" passes, while "web.v2.pem" splits into
        // three parts and is rejected.
        if (!(certFileParts.length == 2 && PEM_FILE_EXT.equals(certFileParts[1]))) {
            logger.error("DKS instance: {}, Certificate file name does not match convention: " + certFile, instanceNumber);
        } else if (!(keyFileParts.length == 2 && PEM_FILE_EXT.equals(keyFileParts[1]))) {
            logger.error("DKS instance: {}, Key file name does not match convention: " + keyFile, instanceNumber);
        } else {
            final String alias = certFileParts[0];
            try {
                final PrivateKey pk = PrivateKeyFileReader
                        .readFromFile(
                                Paths.get(certRepo.getPath(), RepoStore.KEYS.getName(), keyFile).toString(),
                                keyUnwrapper);
                final X509Certificate[] clientChain =
                        CertificateFileReader.readFromFile(
                                Paths.get(certRepo.getPath(), RepoStore.CERTIFICATES.getName(), certFile).toString());

                // An existing entry with the same alias is overwritten, so a renewed "web.pem"
                // replaces the previous "web" key and chain.
                keystore.setKeyEntry(alias, pk, keyPassword, clientChain);
                logger.info("DKS instance: {}, added new key entry {}", instanceNumber, alias);

                // make sure it's written to disk in the correct state .. this can
                // be disabled by injection.
                storeFile(flushToDisk, storeFilename, keystore, storePass);

                // Order matters: the in-memory entry is set first, then flushed, then the
                // SSLContext is rebuilt, then listeners run. A failed flush skips the rebuild and
                // the listeners, but the in-memory keystore keeps the new entry.
                updateSSLContext();

                synchronized (listeners) {
                    for (KeystoreUpdateListener listener : listeners) {
                        // Each listener runs in its own try, so one failing callback does not stop
                        // the others.
                        try {
                            listener.certificateRefreshed(clientChain);
                        } catch (Throwable t) {
                            logger.warn("DKS instance: {}, Callback handler is doing something nasty.", instanceNumber, t);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure here is only logged; the previous SSLContext stays as it was unless
                // the rebuild had already happened.
                logger.warn("DKS instance: {}, Unable to read new pem files: {}", instanceNumber, e);
            }
        }
    }

    /**
     * The parameters shadow the fields, so the same method writes both the keystore and the
     * truststore.
     */
    private void storeFile(boolean flushToDisk, String storeFilename, KeyStore keystore, char[] storePass)
            throws Exception {

        // Does nothing when flushing is disabled or the file name is null or empty.
        if (flushToDisk && (storeFilename != null) && (storeFilename.length() > 0)) {
            // Open the channel with write permissions and create the file if it's missing.
            FileChannel fc =
                    FileChannel.open(Paths.get(storeFilename), StandardOpenOption.WRITE, StandardOpenOption.CREATE);
            try {
                // don't write a corrupt file ... it's possible there are multiple collaborative processes.
                tryLockAFewTimes(fc, false);
                // A shorter store must not leave the old file's tail behind.
                fc.truncate(0);

                // The stream is not closed separately; closing the channel in the finally block
                // ends it.
                OutputStream fOut = Channels.newOutputStream(fc);
                keystore.store(fOut, storePass);
                logger.info("DKS instance: {}, keystore {} flushed to disk", instanceNumber, storeFilename);
            } finally {
                fc.close();
            }
        }
    }

    /**
     * Polls for an exclusive lock when shared is false, about every 100 ms until
     * MAX_LOCK_WAIT_MILLIS passes. Exceptions, such as an overlapping lock already held in this
     * JVM, are swallowed and retried. Interrupts are swallowed too, so the thread's interrupt
     * status is cleared. Returns null on timeout.
     */
    static FileLock tryLockAFewTimes(FileChannel fc, boolean shared) {
        long endTime = System.currentTimeMillis() + MAX_LOCK_WAIT_MILLIS;

        while (System.currentTimeMillis() < endTime) {
            try {
                // Position 0 with size Long.MAX_VALUE covers the whole file, including any growth.
                FileLock fl = fc.tryLock(0, Long.MAX_VALUE, shared);
                if (fl != null)
                    return fl;
            } catch (Exception ex) {
                // keep trying
                ;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // keep trying
                ;
            }
        }

        logger.error("Unable to get exclusive lock on keystore file, is this file shared with other instances?");
        return null;
    }
}
