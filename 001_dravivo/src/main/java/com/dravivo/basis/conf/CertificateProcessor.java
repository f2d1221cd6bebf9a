/*
 * Builds one combined key and trust store from the JVM's default cacerts, the given X.509
 * authority certificates and the given PKCS12 client bundles. It writes that store to a file named
 * "keystore" under the configuration's resources path and points the JVM-wide javax.net.ssl
 * properties at it. readCertificates is the only entry point and runs its helpers in a fixed
 * order: load cacerts, add CA entries, add client keys, then write the file. A new random UUID
 * serves both as the file password and as the password of every added key entry, and each added
 * entry gets its own random UUID alias.
 */
package com.dravivo.basis.conf;

import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

public final class CertificateProcessor {
    private final ILogNode logger;

    public CertificateProcessor(ILogNode logger) {
        this.logger = logger;
    }

    public void readCertificates(
            Configuration configuration,
            List<InputStream> authorityCertificateStreams,
            List<InputStream> clientCertificateStreams,
            List<String> clientCertificatePasswords,
            String javaKeyStorePassword)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
        boolean authorityCertificatesExist = authorityCertificateStreams.size() != 0;
        boolean clientCertificatesExist = clientCertificateStreams.size() != 0;
        // Both flags are already computed, so the non-short-circuit | acts like ||; with both
        // lists empty, nothing is written and the system properties stay as they were.
        if (!(authorityCertificatesExist |
                clientCertificatesExist)) {
            // no need to process anything when no certificates are present
            return;
        }

        logger.debug("Processing certificates, found " + authorityCertificateStreams.size() + " authority certificates and " + clientCertificateStreams.size() + " client certificates.");

        // The given password has to open the JDK's cacerts, or loading fails before anything else
        // is done.
        KeyStore keyStore = loadJavaKeyStore(javaKeyStorePassword);
        // A fresh value on every call; it is used for the file and also to protect each client
        // key, so one password set in the properties covers both.
        String keyStorePassword = UUID.randomUUID().toString();

        setCACertificates(authorityCertificateStreams, keyStore);
        setClientCertificates(clientCertificateStreams, clientCertificatePasswords, keyStore, keyStorePassword);

        File keyStoreFile = new File(configuration.getResourcesPath(), "keystore");
        // Files.newOutputStream with no options creates or truncates, so an older keystore file at
        // this path is replaced.
        try (OutputStream os = Files.newOutputStream(keyStoreFile.toPath())) {
            keyStore.store(os, keyStorePassword.toCharArray());
        }
        // The same file becomes both key store and trust store, so the default CA certificates
        // stay trusted next to the added ones.
        System.setProperty("javax.net.ssl.keyStore", keyStoreFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
        System.setProperty("javax.net.ssl.trustStore", keyStoreFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", keyStorePassword);

        logger.debug("Certificates were imported successfully.");
    }

    private KeyStore loadJavaKeyStore(String javaKeyStorePassword)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        String javaHome = System.getProperty("java.home");
        // With java.home set to /opt/jdk this resolves to /opt/jdk/lib/security/cacerts.
        File securityDir = new File(new File(javaHome, "lib"), "security");
        File javaKeyStoreFile = new File(securityDir, "cacerts");
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream is = Files.newInputStream(javaKeyStoreFile.toPath())) {
            keyStore.load(is, javaKeyStorePassword.toCharArray());
        }
        return keyStore;
    }

    private void setCACertificates(List<InputStream> authorityCertificateStreams, KeyStore keyStore)
            throws CertificateException, KeyStoreException {
        int addedCertificates = 0;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (InputStream caCert : authorityCertificateStreams) {
            // generateCertificate reads one certificate per stream; the streams are not closed
            // here.
            Certificate cert = cf.generateCertificate(caCert);
            // A random alias keeps the new entry from replacing an existing cacerts entry that has
            // the same name.
            keyStore.setCertificateEntry(UUID.randomUUID().toString(), cert);
            addedCertificates++;
        }
        if (addedCertificates > 0) {
            logger.info("Added " + addedCertificates + " authority certificate(s).");
        }
    }

    private void setClientCertificates(List<InputStream> clientCertificateStreams,
                                       List<String> clientCertificatePasswords,
                                       KeyStore keyStore,
                                       String keyStorePassword)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        int addedCertificates = 0;
        // Passwords are matched to streams by index, so the password list needs at least as many
        // entries as the stream list, or get(i) throws IndexOutOfBoundsException.
        for (int i = 0; i < clientCertificateStreams.size(); i++) {
            // Load the client certificate keystore.
            InputStream clientCertInputStream = clientCertificateStreams.get(i);
            KeyStore clientCertKeyStore = KeyStore.getInstance("PKCS12");
            // One password both opens the bundle and recovers each of its keys.
            char[] certPassword = clientCertificatePasswords.get(i).toCharArray();
            clientCertKeyStore.load(clientCertInputStream, certPassword);

            // Register all keys
            Enumeration<String> aliases = clientCertKeyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Key key = clientCertKeyStore.getKey(alias, certPassword);

                Certificate[] certChain = clientCertKeyStore.getCertificateChain(alias);

                String newAlias = UUID.randomUUID().toString();
                // The key is stored again under the store's random password; the count goes up per
                // alias, so a bundle holding two keys adds two.
                keyStore.setKeyEntry(newAlias, key, keyStorePassword.toCharArray(), certChain);
                addedCertificates++;
            }
        }
        if (addedCertificates > 0) {
            logger.info("Added " + addedCertificates + " client certificate(s).");
        }
    }
}
