/*
 * Holds the agent's merged settings as one process-wide instance and builds the network objects
 * that depend on them. init fills a Properties table with every SfdcVariable default, lays the
 * supplied properties over it, and derives a SystemContext from the result. All getters then read
 * from that table by variable name. getOkHttpClient reads the mTLS flag and, when it is set, gets
 * a certificate store from getCertStore. It pairs that store's SSL context with a trust manager
 * built from the store's trust store. init must run before getInstance, which otherwise returns
 * null.
 */
package com.salesforce.opentelemetry.configure;

import com.salesforce.common.security.DynamicStoreProperties;
import com.salesforce.common.security.DynamicStoreProvider;
import com.salesforce.common.security.ICertStore;
import com.salesforce.common.security.StaticStoreProperties;
import com.salesforce.common.security.StaticStoreProvider;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class SfdcConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(SfdcConfiguration.class.getName());

    /**
     * Keyed by SfdcVariable names; after construction every variable has an entry, holding its
     * default unless the supplied config gave another value.
     */
    private final Properties allProps = new Properties();
    private final SystemContext systemContext;
    /**
     * Assigned only by init, with no locking; a later init call replaces it, while objects already
     * taken from the old instance keep their values.
     */
    private static SfdcConfiguration INSTANCE;

    private SfdcConfiguration(final Properties config) {
        for (SfdcVariable prop : SfdcVariable.values()) {
            allProps.put(prop.getName(), prop.getValue());
        }
        // supplied config overrides the defaults
        allProps.putAll(config);
        // Built after the merge so the context sees overridden values, e.g. a supplied
        // sfdc.env=prod yields env "prod" instead of the default "dev".
        this.systemContext = initSystemContext();
    }

    public static SfdcConfiguration getInstance() {
        return INSTANCE;
    }

    private SystemContext initSystemContext() {
        SystemContext.Builder builder = new SystemContext.Builder();
        builder.env(getStringValue(SfdcVariable.SFDC_ENV));
        builder.datacenter(getStringValue(SfdcVariable.SFDC_DATACENTER));
        builder.superpod(getStringValue(SfdcVariable.SFDC_SUPERPOD));
        builder.pod(getStringValue(SfdcVariable.SFDC_POD));
        builder.service(getStringValue(SfdcVariable.SFDC_SERVICE_NAME));
        builder.subService(getStringValue(SfdcVariable.SFDC_SUBSERVICE_NAME));
        return builder.build();
    }

    public static void init(final Properties config) {
        INSTANCE = new SfdcConfiguration(config);
    }

    public String getVariableValue(SfdcVariable variable) {
        return allProps.getProperty(variable.getName());
    }

    public String getStringValue(SfdcVariable variable) {
        return allProps.getProperty(variable.getName());
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case; the empty default of
     * sfdc.mtls.auth, or a value like "yes", gives false.
     */
    public Boolean getBooleanValue(SfdcVariable variable) {
        return Boolean.parseBoolean(allProps.getProperty(variable.getName()));
    }

    /**
     * The numeric getters throw NumberFormatException when the stored text is not a valid number,
     * e.g. an empty value or "5s" for a key whose default is "5".
     */
    public Integer getIntegerValue(SfdcVariable variable) {
        return Integer.parseInt(allProps.getProperty(variable.getName()));
    }

    public Long getLongValue(SfdcVariable variable) {
        return Long.parseLong(allProps.getProperty(variable.getName()));
    }

    public Double getDoubleValue(SfdcVariable variable) {
        return Double.parseDouble(allProps.getProperty(variable.getName()));
    }

    public SystemContext getSystemContext() {
        return systemContext;
    }

    /**
     * When the mTLS flag is false this returns a client with OkHttp's default settings; otherwise
     * exceptions from building the SSL context or the trust manager propagate to the caller.
     */
    public OkHttpClient getOkHttpClient() throws Exception {
        logger.info("Build OkHttpClient object");
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        if (getBooleanValue(SfdcVariable.SFDC_MTLS_AUTH)) {
            ICertStore certStore = getCertStore();
            if (certStore != null) {
                SSLContext sslContext = certStore.getSslContext();
                clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), getX509TrustManager(certStore.getTrustStore()));
            } else {
                logger.info("CertStore is null");
            }
        }
        return clientBuilder.build();
    }

    public ICertStore getCertStore() {
        ICertStore certStore = null;
        // PKI enabled connection
        if (getBooleanValue(SfdcVariable.SFDC_PKI)) {
            logger.info("PKI is enabled, get dynamic certs");
            final String caDirectory = getStringValue(SfdcVariable.SFDC_PKI_CA_DIR_PATH);
            logger.info("ca directory path= {}", caDirectory);
            final String monitoredDirectory = getStringValue(SfdcVariable.SFDC_PKI_MONITORED_DIR_PATH);
            logger.info("monitored directory path= {}", monitoredDirectory);

            DynamicStoreProperties dynamicProps = new DynamicStoreProperties();
            dynamicProps.setCaDirectory(caDirectory);
            dynamicProps.setMonitoredDirectory(monitoredDirectory);

            certStore = new DynamicStoreProvider(dynamicProps);
        } else {
            logger.info("PKI is disabled, get static certs");

            final String privateKeyPath = getStringValue(SfdcVariable.SFDC_SSL_PRIVATE_KEY_PATH);
            logger.info("Private key path= {}", privateKeyPath);
            final String keyStorePath = getStringValue(SfdcVariable.SFDC_SSL_KEYSTORE_PATH);
            logger.info("Static keystore path= {}", keyStorePath);

            StaticStoreProperties staticProps = new StaticStoreProperties();
            staticProps.setKeyStorePath(keyStorePath);
            staticProps.setPrivateKeyPath(privateKeyPath);

            certStore = new StaticStoreProvider(staticProps);
        }
        return certStore;
    }

    /**
     * TrustManagerFactory.init given a null KeyStore uses the JVM's default trust store; the first
     * X509TrustManager among the factory's managers is returned, or null when there is none.
     */
    public static X509TrustManager getX509TrustManager(final KeyStore trustStore)
        throws Exception {
        TrustManagerFactory trustMgrFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustMgrFactory.init(trustStore);

        TrustManager[] trustMgrArr = trustMgrFactory.getTrustManagers();
        for (int i = 0; i < trustMgrArr.length; i++) {
            if (trustMgrArr[i] instanceof X509TrustManager) {
                return (X509TrustManager) trustMgrArr[i];
            }
        }
        logger.error("Couldn't get X509 trust manager");
        return null;
    }
}
