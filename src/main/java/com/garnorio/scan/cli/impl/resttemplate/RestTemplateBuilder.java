/*
 * Builds a Spring RestTemplate on top of an Apache HttpClient. The fluent setters only record
 * options, and build() turns them into client settings: optional content compression, proxy
 * credentials, auth schemes, a header interceptor and proxy routing, and an optional TLS client
 * certificate. It then wraps the client in a request factory and tunes every Jackson converter.
 * proxySettings must be set before build(), because build() calls useProxy() on it without a null
 * check.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.scan.cli.exception.ScanCliException;
import com.garnorio.scan.cli.impl.ProxySettings;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Enumeration;

import javax.annotation.Nullable;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Lookup;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RestTemplateBuilder {
    private boolean compressingClient;
    private ProxySettings proxySettings;
    private String tlsKey;
    private String tlsCert;
    /**
     * Protection for the certificate or key store; it also decides which password error message is
     * reported when loading fails.
     */
    private KeyStore.ProtectionParameter tlsCertProtection;

    public RestTemplateBuilder compressingClient(final boolean compressingClient) {
        this.compressingClient = compressingClient;
        return this;
    }

    public RestTemplateBuilder proxySettings(final ProxySettings proxySettings) {
        this.proxySettings = proxySettings;
        return this;
    }

    /**
     * With a null tlsKey, the cert file is read as a whole key store whose type is sniffed from
     * its first bytes; otherwise the key and cert files are combined through SimpleKeyStore.
     */
    public RestTemplateBuilder clientCertificateAuth(@Nullable final String tlsKey, final String tlsCert, final KeyStore.ProtectionParameter tlsCertProtection) {
        this.tlsKey = tlsKey;
        this.tlsCert = Preconditions.checkNotNull(tlsCert);
        this.tlsCertProtection = Preconditions.checkNotNull(tlsCertProtection);
        return this;
    }

    public RestTemplate build() {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        // Compression stays off unless compressingClient(true) was called, since the boolean field
        // defaults to false.
        if (!compressingClient) {
            httpClientBuilder.disableContentCompression();
        }
        // All four proxy steps run only together: credentials scoped to the proxy, the auth scheme
        // registry, the header interceptor and the proxy route.
        if (proxySettings.useProxy()) {
            addProxyCredentialsProvider(proxySettings, httpClientBuilder);
            addProxyAuthSchemeRegistry(httpClientBuilder);
            addProxyAuthorizationHeaderInterceptor(httpClientBuilder);
            addProxyRequestConfig(proxySettings, httpClientBuilder);
        }
        // tlsCert is non-null only after clientCertificateAuth, which rejects a null cert, so
        // client certificates are configured only when that method was called.
        if (tlsCert != null) {
            configureClientCertificates(httpClientBuilder);
        }
        HttpClient httpClient = httpClientBuilder.build();

        HttpComponentsClientHttpRequestFactory httpRequestFactory = new CustomClientHttpRequestFactory(httpClient);
        RestTemplate restTemplate = new RestTemplate(httpRequestFactory);

        // Change default Jackson message converter.
        configureJacksonJson(restTemplate);
        return restTemplate;
    }

    private void addProxyCredentialsProvider(final ProxySettings proxySettings, final HttpClientBuilder httpClientBuilder) {
        // The credentials are bound to the proxy's host and port only, so they are offered to that
        // address and not to target servers.
        AuthScope authScope = new AuthScope(proxySettings.getHost(), proxySettings.getPort());
        Credentials credentials = new UsernamePasswordCredentials(proxySettings.getUsername(), proxySettings.getPassword());

        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(authScope, credentials);

        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
    }

    private void addProxyAuthSchemeRegistry(final HttpClientBuilder httpClientBuilder) {
        DigestSchemeFactory digestSchemeFactory = new DigestSchemeFactory();
        // Basic and Digest go through custom wrapping factories, while NTLM, SPNEGO and Kerberos
        // use the stock factories.
        CustomDigestSchemeFactory customDigestSchemeFactory = new CustomDigestSchemeFactory(digestSchemeFactory);

        BasicSchemeFactory basicSchemeFactory = new BasicSchemeFactory();
        CustomBasicSchemeFactory customBasicSchemeFactory = new CustomBasicSchemeFactory(basicSchemeFactory);

        // RegistryBuilder.create() is used without a type argument, so the result is cast through
        // the raw Lookup type, which needs the suppression.
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Lookup<AuthSchemeProvider> authSchemeRegistry = (Lookup) RegistryBuilder.create()
        .register(AuthSchemes.BASIC, customBasicSchemeFactory)
        .register(AuthSchemes.DIGEST, customDigestSchemeFactory)
        .register(AuthSchemes.NTLM, new NTLMSchemeFactory())
        .register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory())
        .register(AuthSchemes.KERBEROS, new KerberosSchemeFactory())
        .build();

        httpClientBuilder.setDefaultAuthSchemeRegistry(authSchemeRegistry);
    }

    private void addProxyAuthorizationHeaderInterceptor(final HttpClientBuilder httpClientBuilder) {
        // addInterceptorFirst places this interceptor ahead of any other request interceptors the
        // builder holds.
        httpClientBuilder.addInterceptorFirst(AddProxyAuthorizationHeaderInterceptor.getInstance());
    }

    private void addProxyRequestConfig(final ProxySettings proxySettings, final HttpClientBuilder httpClientBuilder) {
        // The two-argument HttpHost constructor uses the default http scheme for the proxy
        // connection.
        HttpHost proxy = new HttpHost(proxySettings.getHost(), proxySettings.getPort());
        RequestConfig requestConfig = RequestConfig.custom()
                .setProxy(proxy)
                .build();

        httpClientBuilder.setDefaultRequestConfig(requestConfig);
    }

    private void configureClientCertificates(HttpClientBuilder httpClientBuilder) {
        Preconditions.checkState(tlsCert != null);

        try {
            File certFile = new File(tlsCert);
            KeyStore.Builder keyStoreBuilder;
            if (tlsKey != null) {
                keyStoreBuilder = SimpleKeyStore.Builder.newInstance("tls", new File(tlsKey), certFile, tlsCertProtection);
            } else {
                // Key store may be in a number of complicated formats
                keyStoreBuilder = KeyStore.Builder.newInstance(keyStoreAlgorithm(certFile), null, certFile, tlsCertProtection);
            }
            // The password of the first key entry is read from the builder's protection and passed
            // to loadKeyMaterial to unlock the private key.
            char[] keyPassword = keyPassword(keyStoreBuilder);
            httpClientBuilder.setSSLSocketFactory(new SSLConnectionSocketFactory(
                    SSLContexts.custom().loadKeyMaterial(
                            keyStoreBuilder.getKeyStore(),
                            keyPassword)
                            .build()));
        } catch (UnrecoverableKeyException e) {
            // A live PasswordProtection holding a null password means no password was supplied, so
            // the user gets guidance on how to provide one instead of a wrong-password message.
            if (tlsCertProtection instanceof KeyStore.PasswordProtection) {
                KeyStore.PasswordProtection password = (KeyStore.PasswordProtection) tlsCertProtection;
                if (!password.isDestroyed() && password.getPassword() == null) {
                    throw new ScanCliException("No TLS client certificate password was specified, use --tlscertpass for an interactive prompt or set BD_HUB_CLIENTCERT_PASS", e);
                }
            }
            throw new ScanCliException("Bad TLS client certificate password", e);
        } catch (KeyStoreException e) {
            // Loading can wrap a wrong password in a KeyStoreException, so the root cause is
            // checked so that case is still reported as a bad password.
            if (Throwables.getRootCause(e) instanceof UnrecoverableKeyException) {
                throw new ScanCliException("Bad TLS client certificate password", e);
            }
            throw new ScanCliException("Failed to read TLS client key pair", e);
        } catch (KeyManagementException | NoSuchAlgorithmException | RuntimeException e) {
            throw new ScanCliException("Failed to read TLS client key pair", e);
        }
    }

    private void configureJacksonJson(RestTemplate tmpl) {
        // Every Jackson converter in the template's list is adjusted, not just the first one.
        for (HttpMessageConverter<?> item : tmpl.getMessageConverters()) {
            if (item instanceof MappingJackson2HttpMessageConverter) {
                final ObjectMapper objectMapper = ((MappingJackson2HttpMessageConverter) item).getObjectMapper();
                JsonUtil.configureJacksonJson(objectMapper);

                // Don't flush after every written value
                objectMapper.configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, false);
                // Stops the generator from passing flushes through to the underlying output
                // stream.
                objectMapper.configure(JsonGenerator.Feature.FLUSH_PASSED_TO_STREAM, false);
            }
        }
    }

    /**
     * Picks a key store type based on the contents of a key store file.
     * @param file the file
     * @return the key store type
     */
    @VisibleForTesting
    protected static String keyStoreAlgorithm(File file) throws ScanCliException {
        // Only the first four bytes are read, and the channel is closed by try-with-resources. A
        // file shorter than four bytes is rejected.
        try (ReadableByteChannel channel = Files.newByteChannel(file.toPath())) {
            ByteBuffer magic = ByteBuffer.allocate(4);
            if (channel.read(magic) != magic.capacity()) {
                throw new ScanCliException("File is too small to contain certificate data: " + file);
            }
            // flip() lets getInt read from position 0 in the buffer's default big-endian order.
            // Afterwards the position is 4, so position() - 4 indexes the first byte. For example,
            // a file whose first bytes are 30 82 ... matches neither case, has 0x30 first, and
            // yields "pkcs12".
            magic.flip();
            switch (magic.getInt()) {
                case 0xfeedfeed:
                    return "jks";
                case 0xcececece:
                    return "jceks";
                default:
                    // pkcs12 if the first byte is 0x30
                    if (magic.get(magic.position() - 4) == 0x30) {
                        return "pkcs12";
                    }
                    throw new ScanCliException("Does not appear to be a valid key store file: " + file);
            }
        } catch (IOException e) {
            // Any read failure, including a missing file, is reported with the file path and the
            // original cause.
            throw new ScanCliException("Failed to read certificate file: " + file, e);
        }
    }

    /**
     * Aliases are scanned in enumeration order and the first key entry is used, so
     * certificate-only entries are skipped. The builder's protection for that alias must be a
     * PasswordProtection, and its password, possibly null, is returned.
     */
    private static char[] keyPassword(KeyStore.Builder keyStoreBuilder) throws KeyStoreException {
        KeyStore keyStore = keyStoreBuilder.getKeyStore();
        Enumeration<String> aliases = keyStore.aliases();
        String alias = null;
        while (aliases.hasMoreElements()) {
            String next = aliases.nextElement();
            if (keyStore.isKeyEntry(next)) {
                alias = next;
                break;
            }
        }
        if (alias != null) {
            KeyStore.ProtectionParameter protection = keyStoreBuilder.getProtectionParameter(alias);
            Preconditions.checkState(protection instanceof KeyStore.PasswordProtection, "KeyStore did not return password protection");
            return ((KeyStore.PasswordProtection) protection).getPassword();
        }
        // A store with no key entries ends here, which configureClientCertificates reports as a
        // failure to read the key pair.
        throw new KeyStoreException("No key entry found");
    }
}
