/*
 * Builds an in-memory key store holding one private key and its certificate chain, loaded lazily
 * through a KeyStore.Builder. On the first successful getKeyStore the password comes from the
 * protection parameter, the certificates are read from the certificate file and the key from the
 * first PEM key block, decrypted when marked encrypted and tried as RSA, EC, then DSA. The entry
 * is stored under the given name, guarded by the same password or by an empty one.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A key store of one client key and its certificate chain, read from a PEM key file (PKCS#8, "PRIVATE KEY" or, with
 * a password, "ENCRYPTED PRIVATE KEY") and a PEM certificate file.
 */
public final class SimpleKeyStore {

    /**
     * Group 1 is set only for an encrypted key and group 2 holds the Base64 body, which contains
     * no '-'; the END line may carry ENCRYPTED or not, whatever the BEGIN line says.
     */
    private static final Pattern PEM_KEY = Pattern
            .compile("-----BEGIN (ENCRYPTED )?PRIVATE KEY-----([^-]*)-----END (?:ENCRYPTED )?PRIVATE KEY-----");

    private static final String[] KEY_ALGORITHMS = { "RSA", "EC", "DSA" };

    private SimpleKeyStore() {
    }

    public static final class Builder {

        private Builder() {
        }

        /**
         * Like KeyStore.Builder.newInstance(type, provider, file, protection), the files are read on the first
         * getKeyStore(); a callback handler protection is asked for the password then. The key is held under the
         * given name, protected by that password (or none).
         */
        public static KeyStore.Builder newInstance(final String name, final File keyFile, final File certFile,
                final KeyStore.ProtectionParameter protection) {
            return new KeyStore.Builder() {
                private KeyStore keyStore;

                private KeyStore.PasswordProtection keyProtection;

                @Override
                public synchronized KeyStore getKeyStore() throws KeyStoreException {
                    // The store is built on the first successful call and reused; after a failure
                    // the next call asks and reads again.
                    if (keyStore == null) {
                        final char[] password = password(protection);
                        // A null password still gives the entry an empty one, while decryption
                        // gets the null so that an encrypted key fails with
                        // UnrecoverableKeyException.
                        keyProtection = new KeyStore.PasswordProtection(password == null ? new char[0] : password);
                        keyStore = load(name, keyFile, certFile, password, keyProtection.getPassword());
                    }
                    return keyStore;
                }

                @Override
                public synchronized KeyStore.ProtectionParameter getProtectionParameter(final String alias) {
                    // The alias is not looked at; every entry shares the one protection built in
                    // getKeyStore.
                    if (keyStore == null) {
                        throw new IllegalStateException("getKeyStore() must be called first");
                    }
                    return keyProtection;
                }
            };
        }
    }

    private static char[] password(final KeyStore.ProtectionParameter protection) throws KeyStoreException {
        // A callback handler is asked with a fresh prompt; its IO and unsupported-callback errors
        // become a KeyStoreException, and nothing entered gives null.
        if (protection instanceof KeyStore.CallbackHandlerProtection) {
            final PasswordCallback callback = new PasswordCallback("Enter TLS client certificate password: ", false);
            try {
                ((KeyStore.CallbackHandlerProtection) protection).getCallbackHandler().handle(new Callback[] { callback });
            } catch (IOException | UnsupportedCallbackException e) {
                throw new KeyStoreException("Could not get the TLS client certificate password", e);
            }
            return callback.getPassword();
        }
        // Any other protection must be a PasswordProtection, or the cast fails.
        return ((KeyStore.PasswordProtection) protection).getPassword();
    }

    private static KeyStore load(final String name, final File keyFile, final File certFile, final char[] password,
            final char[] entryPassword) throws KeyStoreException {
        try (InputStream certs = Files.newInputStream(certFile.toPath())) {
            // Every certificate in the file joins the chain, in file order.
            final Certificate[] chain = CertificateFactory.getInstance("X.509").generateCertificates(certs)
                    .toArray(new Certificate[0]);
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null input creates an empty store; setKeyEntry throws on a store that
            // was never loaded.
            keyStore.load(null, null);
            keyStore.setKeyEntry(name, privateKey(keyFile, password), entryPassword, chain);
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            // Other failures are wrapped, so the UnrecoverableKeyException from decrypt becomes
            // this exception's cause.
            throw e instanceof KeyStoreException ? (KeyStoreException) e : new KeyStoreException(e);
        }
    }

    private static PrivateKey privateKey(final File keyFile, final char[] password)
            throws IOException, GeneralSecurityException {
        // find takes the first key block anywhere in the file, so text before or after it is
        // allowed.
        final Matcher pem = PEM_KEY.matcher(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII));
        if (!pem.find()) {
            throw new KeyStoreException("No PKCS#8 private key in " + keyFile);
        }
        // The MIME decoder skips the line breaks inside the PEM body.
        final byte[] der = Base64.getMimeDecoder().decode(pem.group(2));
        final PKCS8EncodedKeySpec keySpec = pem.group(1) == null ? new PKCS8EncodedKeySpec(der) : decrypt(der, password);
        // A spec that does not fit an algorithm throws InvalidKeySpecException, so the next one in
        // KEY_ALGORITHMS is tried.
        for (final String algorithm : KEY_ALGORITHMS) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(keySpec);
            } catch (final InvalidKeySpecException e) {
                // try the next algorithm
            }
        }
        throw new KeyStoreException("Unsupported private key in " + keyFile);
    }

    /**
     * A wrong or missing password is thrown as UnrecoverableKeyException.
     */
    private static PKCS8EncodedKeySpec decrypt(final byte[] der, final char[] password)
            throws IOException, GeneralSecurityException {
        final EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
        // For PBES2 the parameters name the actual cipher, e.g. PBEWithHmacSHA256AndAES_256
        final String algorithm = "PBES2".equals(info.getAlgName()) ? info.getAlgParameters().toString() : info.getAlgName();
        // The cipher is obtained before the password check, so an unknown algorithm fails first
        // even without a password.
        final Cipher cipher = Cipher.getInstance(algorithm);
        if (password == null) {
            throw new UnrecoverableKeyException("The private key needs a password");
        }
        // The salt and iteration count come from the encrypted key's own parameters.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password)),
                info.getAlgParameters());
        try {
            // A key spec that fails to come out of decryption is taken to mean a wrong password.
            return info.getKeySpec(cipher);
        } catch (final InvalidKeySpecException e) {
            // No cause, so that it stays the root cause RestTemplateBuilder looks for
            throw new UnrecoverableKeyException("Bad private key password: " + e.getCause());
        }
    }
}
