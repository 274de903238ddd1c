package com.garnorio.scan.cli.wrapper;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JarFileManager extends URLClassLoader {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    enum ConfigureProps {
        SCHEME, HOST, PORT, JARFILENAME, CACHEDIR
    }

    private final Map<ConfigureProps, String> propMap = new HashMap<>();

    public JarFileManager() {
        // The platform class loader (the extension one before Java 9): the fetched jar brings its own libraries
        // but needs the JDK's modules beyond java.base, such as java.sql, which the boot loader no longer holds.
        super(new URL[0], ClassLoader.getSystemClassLoader().getParent());
    }

    public Map<ConfigureProps, String> configure(final String scheme, final String remoteHost,
            final String remotePort, final String jarFileName, final String cacheDir) {

        propMap.put(ConfigureProps.SCHEME, scheme);
        propMap.put(ConfigureProps.HOST, remoteHost);
        propMap.put(ConfigureProps.PORT, remotePort);
        propMap.put(ConfigureProps.JARFILENAME, jarFileName);
        propMap.put(ConfigureProps.CACHEDIR, cacheDir);

        return propMap;
    }

    /**
     * Find the main class in the newest client jar file and run. Will get the jar file from the server if needed. The
     * checksum is used to see if there is a newer jar file.
     */
    public void runMainClass(final String[] launchArgs) throws Exception {
        final String jarName = propMap.get(ConfigureProps.JARFILENAME);
        final String remoteUrl = propMap.get(ConfigureProps.SCHEME) + "://" + propMap.get(ConfigureProps.HOST) + ":"
                + propMap.get(ConfigureProps.PORT) + "/clientimpl/" + jarName;

        final File jarFileLoc = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation()
                .toURI());

        final String libDir = new File(jarFileLoc.getParentFile(), propMap.get(ConfigureProps.CACHEDIR)).toString();
        final Path cacheDir = Paths.get(libDir);
        final Path localJarFile = fetchUrl(cacheDir, jarName, remoteUrl);

        final URL localJarFileUrl = new URL("jar:" + localJarFile.toUri() + "!/");
        final String mainClassName = getMainClassName(localJarFileUrl);

        try {
            invokeClass(mainClassName, launchArgs);
        } catch (final InvocationTargetException e) {
            Throwables.propagateIfPossible(e.getTargetException(), Exception.class);
        } finally {
            this.close();
        }
    }

    /**
     * Given a jar filename, get the main class name from the manifest
     *
     * @param jarFileURL
     * @return
     * @throws IOException
     */
    private String getMainClassName(final URL jarFileURL) throws IOException {
        final JarURLConnection uc = (JarURLConnection) jarFileURL.openConnection();
        final Attributes attr = uc.getMainAttributes();
        return attr != null ? attr.getValue(Attributes.Name.MAIN_CLASS) : null;
    }

    /**
     * Load the given class name from the given jar file, and call the main method.
     *
     * @param name
     * @param args
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    private void invokeClass(final String name, final String[] args) throws ClassNotFoundException,
            NoSuchMethodException, InvocationTargetException {
        final Class<?> c = loadClass(name);
        logger.debug("have class c: " + c.getName());
        final Method m = c.getMethod("main", new Class[] { args.getClass() });
        logger.debug("have main method m: " + m);
        m.setAccessible(true);
        final int mods = m.getModifiers();
        if (m.getReturnType() != void.class || !Modifier.isStatic(mods) ||
                !Modifier.isPublic(mods)) {
            throw new NoSuchMethodException("main");
        }
        try {
            // Libraries in the fetched jar, such as log4j, load their configuration and classes through this.
            Thread.currentThread().setContextClassLoader(this);
            m.invoke(null, new Object[] { args });
        } catch (final IllegalAccessException e) { // This should not happen, as we have disabled access checks
            Throwables.propagate(e);
        }
    }

    /*
     * Check server for latest md5 sum Compare server's latest md5 with local copy, if out of date then download Return
     * path to a complete local jar file
     */
    private Path fetchUrl(final Path cacheDir, final String jarFileName, final String remoteUrl) throws Exception {

        // Path to the actual cache file (not the MD5 signature):
        final Path cacheFile = cacheDir.resolve(jarFileName).toAbsolutePath();

        // Get the md5 from the server:
        final String remoteMD5 = getRemoteJarMD5(remoteUrl);

        final URL url = new URL(remoteUrl);

        if (Files.exists(cacheFile)) {
            // If the local cached file exists, compare the local checksum with the remote checksum:
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] existingJarBytes = Files.readAllBytes(cacheFile);
            md.update(existingJarBytes);
            final BigInteger calculatedMD5 = new BigInteger(1, md.digest());
            String existingMD5 = calculatedMD5.toString(16);
            existingMD5 = Strings.padStart(existingMD5, 32, '0');
            final boolean changed = !existingMD5.equals(remoteMD5);
            logger.debug("Cached implementation found.  Validating checksums");
            if (changed) {
                if (Boolean.getBoolean("blackduck.scan.skipUpdate")) {
                    logger.warn("The current scan implementation does not match the version found on the host '{}', "
                            + "however an explicit request was made to skip the update. "
                            + "THIS MAY RESULT IN INCOMPATIBLE SCANS.", url.getAuthority());
                } else {
                    logger.debug("Re-requesting implementation as remote checksum does not match local checksum. ");
                    writeFiles(url, cacheFile, remoteMD5);
                }
            }
        } else {
            // If there's no local file it must be the first run. Fetch jar from the server:
            logger.debug("No cached implementation found.  Fetching from server.");
            writeFiles(url, cacheFile, remoteMD5);
        }

        // Make the cached jar available to this class loader
        addURL(cacheFile.toUri().toURL());

        return cacheFile;
    }

    /**
     * Ask server for the latest version of it's package jar file's MD5
     *
     * @param remoteUrl
     * @return - the MD5 of the remote jar package file
     * @throws IOException
     * @throws MalformedURLException
     */
    private String getRemoteJarMD5(final String remoteUrl) throws MalformedURLException, IOException {

        String remoteMD5 = "";
        final URL md5Url = new URL(remoteUrl + "_md5");
        final URLConnection md5Connection = createConnection(md5Url);

        try (InputStream md5InputStream = md5Connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(md5InputStream))) {
            remoteMD5 = reader.readLine();

        } catch (final Exception e) {
            remoteMD5 = "";
        }

        return remoteMD5;
    }

    protected URLConnection createConnection(final URL url)
            throws IOException {
        URLConnection connection;
        final String proxyHost = System.getProperty("http.proxyHost", System.getProperty("https.proxyHost", ""));
        if (proxyHost != null && proxyHost.trim().length() > 0) {
            final String proxyPortStr = System.getProperty("http.proxyPort", System.getProperty("https.proxyPort", ""));
            final Integer proxyPort = Integer.decode(proxyPortStr);

            final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            final String proxyUsername = System.getProperty("http.proxyUser", "");
            if (proxyUsername != null && proxyUsername.trim().length() > 0) {
                final String proxyPassword = System.getProperty("http.proxyPassword", "");
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray());
                    }
                });
            }
            connection = url.openConnection(proxy);
        } else {
            connection = url.openConnection();
        }
        return connection;
    }

    /**
     * Get jar file from server into a file beside the cache file, check it against the server's MD5 (when the server
     * gave one), and only then move it over the cache file; on failure the cache file stays as it was.
     */
    private void writeFiles(final URL url, final Path cacheFile, final String remoteMD5) throws IOException {
        final boolean cacheFileExists = validateCacheFile(cacheFile);
        final Path partFile = cacheFile.resolveSibling(cacheFile.getFileName() + ".part");
        try {
            final URLConnection connection = createConnection(url);
            final MessageDigest md = MessageDigest.getInstance("MD5");
            try (InputStream in = new DigestInputStream(connection.getInputStream(), md)) {
                Files.copy(in, partFile, StandardCopyOption.REPLACE_EXISTING);
            }
            final String fetchedMD5 = Strings.padStart(new BigInteger(1, md.digest()).toString(16), 32, '0');
            if (!Strings.isNullOrEmpty(remoteMD5) && !fetchedMD5.equalsIgnoreCase(remoteMD5)) {
                throw new IOException("Fetched implementation has MD5 " + fetchedMD5 + ", the server gave " + remoteMD5);
            }
            Files.move(partFile, cacheFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (final Exception e) {
            Files.deleteIfExists(partFile);
            if (cacheFileExists) {
                if (LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME).isDebugEnabled()) {
                    logger.debug("Failed to retrieve scanner implementation from: {}", url, e);
                } else {
                    logger.debug("Unable to get latest Scan Implementation, using existing version");
                }
            } else {
                logger.error("Unable to connect to server to get latest Scan Implementation.  Error message: "
                        + e.getMessage());
                logger.error("Trying to connect to: " + url.getHost() + ":" + url.getPort() + " using: "
                        + url.getProtocol());
                logger.error("You may need to add 'host' and 'port' options to initially download the implementation");
            }
        }
    }

    /**
     * Verifies that the cache file path is properly configured and accessible. The cache directory will be created as
     * needed.
     *
     * @param cacheFile
     * @throws IOException
     */
    private boolean validateCacheFile(final Path cacheFile) throws IOException {
        final Path cacheDir = cacheFile.getParent();
        final Path cacheDirCreated = Files.createDirectories(cacheDir);

        // If the cache directory was not created, or otherwise doesn't exist, fail:
        if (!Files.exists(cacheDirCreated)) {
            throw new NoSuchFileException(
                    cacheDir != null ? cacheDir.toString() : null,
                    cacheFile.toString(),
                    "Could not locate or create the implementation cache directory");
        }

        // If the the cached client implementation file already exists, make sure it is writable:
        if (Files.exists(cacheFile)) {
            if (Files.isWritable(cacheFile)) {
                // The file exists and is writable, so all is good!
                return true;
            } else {
                throw new AccessDeniedException(cacheFile.toString(), null, "Cached implementation file is not writable");
            }
        } else {
            // The cached client implementation file doesn't exist yet. This is not a problem, it will be written
            // into the existing cache directory.
            return false;
        }
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this).omitNullValues();

        for (final ConfigureProps prop : ConfigureProps.values()) {
            stringHelper.add(prop.toString(), propMap.get(prop));
        }
        return stringHelper.toString();
    }
}
