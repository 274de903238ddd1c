/*
 * Downloads a jar named by configured scheme, host, port and file name, keeps it in a cache
 * directory beside the wrapper's own code location, and runs the main class named in its manifest
 * through this class loader. configure must run before runMainClass, because runMainClass builds
 * the download URL and cache path from the entries configure puts into the shared propMap.
 * fetchUrl reuses the cached copy unless the server answers an If-Modified-Since request built
 * from the stored date with something other than 304. writeFiles replaces the cached jar only
 * after a complete download. runMainClass closes the loader when the main method returns or fails,
 * so one instance serves one launch.
 */
package com.garnorio.scan.cli.wrapper;

import com.google.common.base.Objects;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JarFileManager extends URLClassLoader {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  enum ConfigureProps {
    SCHEME, HOST, PORT, JARFILENAME, CACHEDIR
  }

  /**
   * Shared state: filled by configure and read by runMainClass and toString; an unset entry is
   * concatenated as "null" into the URL and path.
   */
  private final Map<ConfigureProps, String> propMap = new HashMap<>();

  public JarFileManager() {
    // URLClassLoader is a bootstrap class, so its getClassLoader() gives null and the parent here
    // is the bootstrap loader; classes therefore come only from the platform or from URLs added
    // through addURL.
    super(new URL[0], URLClassLoader.class.getClassLoader());
  }

  public Map<ConfigureProps, String> configure(String scheme, String remoteHost, String remotePort,
      String jarFileName,
      String cacheDir) {
    propMap.put(ConfigureProps.SCHEME, scheme);
    propMap.put(ConfigureProps.HOST, remoteHost);
    propMap.put(ConfigureProps.PORT, remotePort);
    propMap.put(ConfigureProps.JARFILENAME, jarFileName);
    propMap.put(ConfigureProps.CACHEDIR, cacheDir);
    // Returns the live map, so later configure calls overwrite what the caller holds.
    return propMap;
  }

  public void runMainClass(String[] launchArgs) throws IOException, URISyntaxException {
    String jarName = propMap.get(ConfigureProps.JARFILENAME);

    String remoteUrl = propMap.get(ConfigureProps.SCHEME)
        + "://" + propMap.get(ConfigureProps.HOST) + ":" + propMap.get(ConfigureProps.PORT)
        + "/clientimpl/" + jarName;

    // Resolves the wrapper's own jar or class directory; its parent plus the cache dir name
    // (default "cache") becomes the cache location.
    File jarFileLoc = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
    String libDir = jarFileLoc.getParent() + "/" + propMap.get(ConfigureProps.CACHEDIR);

    Path cacheDir = Paths.get(libDir);

    Path localJarFile = fetchUrl(cacheDir, jarName, remoteUrl);

    // The trailing "!/" addresses the archive root, so the connection opened for it is a
    // JarURLConnection that can read the manifest.
    URL localJarFileUrl = new URL("jar:file:" + localJarFile.toAbsolutePath() + "!/");

    String mainClassName = getMainClassName(localJarFileUrl);
    try {
      invokeClass(mainClassName, launchArgs);
    } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException e) {
      Throwables.propagate(e);
    } finally {
      // Closing releases the jar files this loader opened; after this the instance can no longer
      // load classes.
      close();
    }

  }

  private String getMainClassName(URL jarFileURL) throws IOException {
    JarURLConnection uc = (JarURLConnection) getConnection(jarFileURL);

    Attributes attr = uc.getMainAttributes();
    // Yields null when the jar has no manifest main attributes or no Main-Class entry.
    return attr != null ? attr.getValue(Attributes.Name.MAIN_CLASS) : null;
  }

  private void invokeClass(String name, String[] args) throws ClassNotFoundException, NoSuchMethodException,
  InvocationTargetException {
    Class<?> c = loadClass(name);
    logger.debug("have class c: " + c.getName());
    // getMethod only finds public methods; the parameter type is String[], taken from the args
    // array itself.
    Method m = c.getMethod("main", new Class[] { args.getClass() });
    logger.debug("have main method m: " + m);
    m.setAccessible(true);
    int mods = m.getModifiers();
    // Rejects a main that is not public static void by reporting it as missing.
    if (m.getReturnType() != void.class
        || !Modifier.isStatic(mods)
        || !Modifier.isPublic(mods)) {
      throw new NoSuchMethodException("main");
    }
    try {
      // The receiver is null because main is static; wrapping args in Object[] passes the String[]
      // as the one argument instead of spreading it as varargs.
      m.invoke(null, new Object[] { args });
    } catch (IllegalAccessException e) {
      Throwables.propagate(e);
    }
  }

  private Path fetchUrl(Path cacheDir, String jarFileName, String remoteUrl) throws IOException {
    Path cacheFile = cacheDir.resolve(jarFileName);
    // The stored Last-Modified value lives in a sibling file named "<jar>_date".
    Path cacheFileDate = cacheDir.resolve(jarFileName + "_date");

    URL url = new URL(remoteUrl);

    addURL(url);

    URLConnection connection = createConnection(url);

    if (Files.exists(cacheFile) && Files.exists(cacheFileDate)) {
      logger.debug("Cached implementation found.  Checking up-to-date status");
      // Only the first line of the date file is used as the cached date.
      String dateValue = Files.readAllLines(cacheFileDate, StandardCharsets.UTF_8).get(0);
      logger.debug("  cached implementation date: " + dateValue);
      // Must be set before getHeaderField, which connects; request properties can't be added once
      // connected.
      connection.addRequestProperty("If-Modified-Since", dateValue);

      // Field 0 is the status line, e.g. "HTTP/1.1 304 Not Modified" keeps the cache while
      // "HTTP/1.1 200 OK" downloads again; a null status also keeps the cached copy.
      String httpStatus = connection.getHeaderField(0);

      if (httpStatus != null && httpStatus.indexOf(" 304 ") == -1) {
        logger.debug("Re-requesting implementation as modified since.  HttpStatus: " + httpStatus);
        writeFiles(url, connection, cacheFile, cacheFileDate);
      }
    } else {
      logger.debug("No cached implementation found.  Fetching from server.");
      writeFiles(url, connection, cacheFile, cacheFileDate);
    }

    // Both a plain file URL and a jar: URL for the cached jar are added so the loader can find
    // classes in it.
    addURL(new URL("file:" + cacheFile.toAbsolutePath()));
    addURL(new URL("jar:file:" + cacheFile.toAbsolutePath() + "!/"));

    return cacheFile;
  }

  protected URLConnection createConnection(URL url) throws IOException {
    URLConnection connection;

    // The http properties win; the https ones are only read when http.proxyHost is unset, and an
    // empty host means a direct connection.
    final String proxyHost = System.getProperty("http.proxyHost", System.getProperty("https.proxyHost", ""));
    if ((proxyHost != null) && (proxyHost.trim().length() > 0)) {
      // create a Java Proxy to pass into .openConnection
      final String proxyPortStr = System.getProperty("http.proxyPort", System.getProperty("https.proxyPort", ""));
      // Integer.decode accepts "8080" or "0x1F90"; an empty or missing port with a proxy host set
      // throws NumberFormatException.
      final Integer proxyPort = Integer.decode(proxyPortStr);
      Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));

      // configure a default Authenticator for proxy user and password
      final String proxyUsername = System.getProperty("http.proxyUser", "");
      if ((proxyUsername != null) && (proxyUsername.trim().length() > 0)) {
        final String proxyPassword = System.getProperty("http.proxyPassword", "");
        // setDefault is JVM-wide, so these credentials answer every later authentication request
        // in the process.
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

  // Writes the body of the given connection to a file beside the cache file, and moves it over the cache file only
  // once it is complete; on failure the cache file stays as it was.
  private void writeFiles(URL url, URLConnection connection, Path cacheFile, Path cacheFileDate)
      throws IOException {
    // Creates the cache directory if needed and fails early when an existing target can't be
    // written.
    validateCacheFile(cacheFile);
    validateCacheFile(cacheFileDate);
    Path partFile = cacheFile.resolveSibling(cacheFile.getFileName() + ".part");

    try {
      FileUtils.copyInputStreamToFile(connection.getInputStream(), partFile.toFile());
      // -1 means the server sent no length, which skips the completeness check.
      long contentLength = connection.getContentLengthLong();
      if (contentLength >= 0 && Files.size(partFile) != contentLength) {
        throw new IOException("Received " + Files.size(partFile) + " of " + contentLength + " bytes");
      }
      Files.move(partFile, cacheFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

      String lastModified = connection.getHeaderField("Last-Modified"); // $NON-NLS-1$

      // Without a Last-Modified header no date file is written, so unless one is already there the
      // next fetchUrl downloads again.
      if (lastModified != null) {
        logger.debug("Writing cache date for implementation as: " + lastModified);
        Files.write(cacheFileDate, lastModified.getBytes(StandardCharsets.UTF_8));
      }

    } catch (Exception e) {
      Files.deleteIfExists(partFile);
      logger.error("Unable to connect to server to get latest Scan Implementation.  Error message: " + e.getMessage());
      logger.error("Trying to connect to: " + url.getHost() + ":" + url.getPort() + " using: " + url.getProtocol());
      logger.error("You may need to add 'host' and 'port' options to initially download the implementation");
    }

  }

  private void validateCacheFile(Path path)
      throws IOException {
    // createDirectories returns the directory path, which is then checked for existence.
    if (!Files.exists(Files.createDirectories(path.getParent()))) {
      throw new NoSuchFileException(path.getParent().toString(), path.toString(),
          "Could not locate or create the implementation cache directory");
    }
    if (Files.exists(path) && !Files.isWritable(path)) {
      throw new AccessDeniedException(path.toString(), null, "Cached implementation file is not writable");
    }

  }

  // Registers the URL with this class loader before opening a connection to it.
  protected URLConnection getConnection(URL url) throws IOException {
    addURL(url);
    // Returns the connection unconnected; for jar: URLs it is a JarURLConnection, as
    // getMainClassName expects.
    return url.openConnection();
  }

  @Override
  public String toString() {
    // omitNullValues drops properties configure never set.
    Objects.ToStringHelper stringHelper = Objects.toStringHelper(this).omitNullValues();
    for (ConfigureProps prop : ConfigureProps.values()) {
      stringHelper.add(prop.toString(), propMap.get(prop));
    }
    return stringHelper.toString();
  }

}
