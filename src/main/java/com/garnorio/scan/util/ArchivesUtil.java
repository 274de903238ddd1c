/*
 * Classifies file paths as archives by matching their extension, ignoring case, against fixed
 * regular expressions, and maps a path to a schema prefix. The boolean checks share
 * matchesFilePattern, which returns false for a null path, and each check logs its result at debug
 * level. getArchiveSchema tries the zip pattern, then the jar pattern, and otherwise falls back to
 * the tar prefix.
 */
package com.garnorio.scan.util;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArchivesUtil {
    public static final String[] DEFAULT_HASH_WHITE_LIST = { "apklib", "bin", "dll", "exe", "o", "so", "js" };
    private final static Logger logger = LoggerFactory.getLogger(ArchivesUtil.class);
    /**
     * matches() needs the whole string to match, so the extension must end the path: "lib.JAR" and
     * "a.tar.gz" match, but "lib.jar.bak" and "a.gz" do not.
     */
    private static final Pattern archivePattern = Pattern.compile(".*\\.(tar|bz2|bzip|tgz|zip|jar|war|rar|apg|ear|car|nbm|bz|gem|tbz|tbz2|sar|apk|nupkg|xpi|egg|xz|txz|tar\\.gz)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern zipPattern = Pattern.compile(".*\\.(zip|bz|z|nupg|xpi|egg)", Pattern.CASE_INSENSITIVE);
    private static final Pattern jarPattern = Pattern.compile(".*\\.(jar|war|rar|apk|ear|car|nbm)", Pattern.CASE_INSENSITIVE);
    private static final String DEFAULT_SCHEMA = "tar:";

    private ArchivesUtil() {

    }

    public static boolean isArchive(String path) {
        if (path != null) {
            // The string is parsed by the default file system, so a string that is invalid there
            // throws InvalidPathException.
            return isArchive(FileSystems.getDefault().getPath(path));
        }
        return false;
    }

    public static boolean isArchive(Path path) {
        boolean matchesArchive = matchesFilePattern(archivePattern, path);
        logger.debug("isArchive():{} for path:'{}'", matchesArchive, path);
        return matchesArchive;
    }

    public static boolean isZip(Path path) {
        boolean matchesZip = matchesFilePattern(zipPattern, path);
        logger.debug("isZip():{} for path:'{}'", matchesZip, path);
        return matchesZip;
    }

    public static boolean isJar(Path path) {
        boolean matchesJar = matchesFilePattern(jarPattern, path);
        logger.debug("isJar():{} for path:'{}'", matchesJar, path);
        return matchesJar;
    }

    public static String getArchiveSchema(String path) {
        return getArchiveSchema(FileSystems.getDefault().getPath(path));
    }

    /**
     * There is no null guard here, unlike the boolean checks, so a null path fails at toString.
     */
    public static String getArchiveSchema(Path path) {
        String schema = DEFAULT_SCHEMA;
        String pathStr = path.toString();
        Matcher matcher = zipPattern.matcher(pathStr);
        // The zip pattern is tested first. For example, "app.war" misses it, matches the jar
        // pattern and gives "bdjar:". "x.tgz" or "notes.txt" match neither and keep "tar:".
        if (matcher.matches()) {
            schema = "zip:";
        } else {
            matcher = jarPattern.matcher(pathStr);
            if (matcher.matches()) {
                schema = "bdjar:";
            }
        }

        logger.debug("getArchiveSchema():{} for path:'{}'", schema, pathStr);
        return schema;
    }

    /**
     * A null path yields false instead of throwing.
     */
    private static boolean matchesFilePattern(Pattern pattern, Path path) {
        boolean matches = false;
        if (path != null) {
            Matcher matcher = pattern.matcher(path.toString());
            matches = matcher.matches();
        }
        return matches;
    }

}
