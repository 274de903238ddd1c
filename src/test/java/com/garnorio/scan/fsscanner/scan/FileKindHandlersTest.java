/*
 * Checks that file-kind handlers added to a TreeScanner read their kind of file into asset
 * attributes. Each test writes files into a temporary folder and wraps it in a FileSystem whose
 * roots seed the scanner and whose walk supplies the paths. The asset stream is collected into one
 * blocking list, and only() then pulls out an attribute while asserting that no more than one
 * asset carries it. Linux files sit inside an image tar, while npm, Bundler, Java manifest and dex
 * files are plain files. Edge cases cover dpkg stanzas, ill-formed release files, newer dex
 * versions, Bundler platforms, and npm listing, which runs only when npm is on the PATH.
 */
package com.garnorio.scan.fsscanner.scan;

import static com.garnorio.scan.fsscanner.TestFiles.utf8;
import static org.junit.Assert.assertEquals;

import com.garnorio.rxfiles.file.FileSystem;
import com.garnorio.scan.fsscanner.TestFiles;
import com.garnorio.scan.fsscanner.scan.android.Android;
import com.garnorio.scan.fsscanner.scan.java.Java;
import com.garnorio.scan.fsscanner.scan.linux.DpkgStatusDatabase;
import com.garnorio.scan.fsscanner.scan.linux.Linux;
import com.garnorio.scan.fsscanner.scan.linux.PlatformInfo;
import com.garnorio.scan.fsscanner.scan.nodejs.Nodejs;
import com.garnorio.scan.fsscanner.scan.nodejs.Package;
import com.garnorio.scan.fsscanner.scan.nodejs.Shrinkwrap;
import com.garnorio.scan.fsscanner.scan.ruby.Lockfile;
import com.garnorio.scan.fsscanner.scan.ruby.Ruby;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttributeHandler;
import com.garnorio.scanframework.ErrorHandler;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.garnorio.scanframework.TreeScanner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.Manifest;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each file-kind handler, added to a TreeScanner, reads its kind of file into its asset attribute.
 */
public class FileKindHandlersTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Returns the one non-null value for the key among all assets, or null when none has it.
     */
    private static <T> T only(final List<Asset> assets, final Asset.Key<T> key) {
        T result = null;
        for (final Asset asset : assets) {
            if (asset.get(key) != null) {
                // A second asset carrying the key fails here, since result is already set.
                assertEquals(null, result);
                result = asset.get(key);
            }
        }
        return result;
    }

    /**
     * Scans with the handler and the dex symbol expansion, which passes other assets on. A failed
     * attribute fails the test.
     */
    private static List<Asset> scan(final File dir, final AssetAttributeHandler<?> handler) {
        final FileSystem fileSystem = FileSystem.from(dir.toPath());
        // toList().toBlocking().single() waits for the scan to finish and returns every asset as
        // one list.
        return TreeScanner.create(new AtomicLong(), fileSystem.roots()).with(Android.create().dexSymbolExpansion()).with(handler)
                .with(new ErrorHandler() {
                    @Override
                    public void doAssetAttributeError(final Throwable failure) {
                        // Rethrowing turns any attribute error into a test failure instead of
                        // letting the scan carry on.
                        throw new AssertionError(failure);
                    }
                })
                .scanPaths(fileSystem.walk().getPaths()).toList().toBlocking().single();
    }

    @Test
    public void handlersReadTheirFileKinds() throws Exception {
        final File dir = temp.newFolder("base");
        // Linux files sit at their absolute paths inside an image tar.
        TestFiles.tar(new File(dir, "image.tar"), false, ImmutableMap.of(
                "etc/os-release", utf8("ID=debian\nVERSION_ID=\"11\"\nNAME=\"Debian GNU/Linux\"\n"),
                "var/lib/dpkg/status", utf8("Package: libc6\nStatus: install ok installed\nVersion: 2.31-13\n"
                        + "Depends: libgcc-s1, libcrypt1 (>= 1:4.4)\n\n")));
        // The dependency value here is the range "^1.3.0", which is what the package-file
        // assertion reads back.
        TestFiles.write(new File(dir, "web/package.json"),
                utf8("{\"name\":\"web\",\"version\":\"1.0.0\",\"scripts\":{},\"dependencies\":{\"left-pad\":\"^1.3.0\"}}"));
        TestFiles.write(new File(dir, "web/npm-shrinkwrap.json"), utf8("{\"name\":\"web\",\"dependencies\":{\"left-pad\":"
                + "{\"version\":\"1.3.0\",\"from\":\"left-pad@^1.3.0\",\"resolved\":\"https://r/left-pad-1.3.0.tgz\"}}}"));
        // rack is only a transitive dependency of sinatra; only sinatra appears under
        // DEPENDENCIES, so only sinatra gets a declared version.
        TestFiles.write(new File(dir, "shop/Gemfile.lock"), utf8("GEM\n  remote: https://rubygems.org/\n  specs:\n"
                + "    rack (2.2.3)\n    sinatra (2.1.0)\n      rack (~> 2.2)\n\nPLATFORMS\n  ruby\n\n"
                + "DEPENDENCIES\n  sinatra (~> 2.1)\n\nBUNDLED WITH\n   2.2.3\n"));
        // The runtime manifest is read from a jar at jre/lib/rt.jar.
        TestFiles.zip(new File(dir, "jre/lib/rt.jar"), ImmutableMap.of("META-INF/MANIFEST.MF",
                utf8("Manifest-Version: 1.0\nImplementation-Version: 1.8.0_292\n\n")));
        // Big-endian, with a two-byte MUTF-8 character.
        TestFiles.write(new File(dir, "classes.dex"), TestFiles.dex(ByteOrder.BIG_ENDIAN, "Lcom/example/Caf\u00e9;", "J"));

        // One Android instance supplies both the dex symbol expansion and the dex parser.
        final Android android = Android.create();
        final FileSystem fileSystem = FileSystem.from(dir.toPath());
        final List<Asset> assets = TreeScanner.create(new AtomicLong(), fileSystem.roots())
                .with(Linux.create().platformInfo())
                .with(Linux.create().dpkgStatusDatabase())
                .with(Nodejs.create().npmPackageFile())
                .with(Nodejs.create().npmShrinkwrapFile())
                .with(Ruby.create().bundlerLockfile())
                .with(Java.create().runtimeManifest())
                .with(android.dexSymbolExpansion())
                .with(android.dexParser())
                .scanPaths(fileSystem.walk().getPaths())
                .toList().toBlocking().single();

        // The expected values are ID, VERSION_ID and NAME from os-release, with quotes removed;
        // the fourth field is null.
        assertEquals(new PlatformInfo("debian", "11", "Debian GNU/Linux", null), only(assets, Linux.PLATFORM_INFO));

        // The Status and Depends lines add no further entries: exactly one package results.
        final DpkgStatusDatabase.Pkginfo libc = Iterables.getOnlyElement(only(assets, Linux.DPKG_STATUS_DATABASE));
        assertEquals("libc6 2.31-13", libc.getPackage() + " " + libc.getVersion());

        final Package web = only(assets, Nodejs.NPM_PACKAGE_FILE);
        assertEquals("web 1.0.0 ^1.3.0", web.name() + " " + web.version() + " " + web.dependencies().get("left-pad").version());

        // Unlike the package file, shrinkwrap gives the exact version 1.3.0 together with the
        // range it came from.
        final Shrinkwrap.Dependency leftPad = only(assets, Nodejs.NPM_SHRINKWRAP_FILE).dependencies().get("left-pad");
        assertEquals("1.3.0 left-pad@^1.3.0", leftPad.version() + " " + leftPad.from());

        final TreeSet<String> gems = new TreeSet<>();
        for (final Lockfile.Dependency gem : only(assets, Ruby.GEMFILE_LOCK)) {
            gems.add(gem.name() + " " + gem.version() + " " + gem.declaredVersion());
        }
        // rack has an empty declared-version list, while sinatra carries "~> 2.1" from the
        // DEPENDENCIES section.
        assertEquals("[rack 2.2.3 [], sinatra 2.1.0 [~> 2.1]]", gems.toString());

        final Manifest manifest = only(assets, Java.RUNTIME_MANIFEST);
        assertEquals("1.8.0_292", manifest.getMainAttributes().getValue("Implementation-Version"));

        final TreeSet<String> dexSymbols = new TreeSet<>();
        for (final Asset asset : assets) {
            final HID hid = asset.get(StandardAssetAttributes.HID);
            // Class symbols are recognised by the "dex" HID scheme; the URI fragment holds the
            // class path.
            if (hid.getScheme().equals("dex")) {
                dexSymbols.add(hid.toUri().getFragment());
            }
        }
        // The two-byte MUTF-8 character comes back as "é", and the primitive descriptor "J" yields
        // no class.
        assertEquals("[/com/example/Caf\u00e9.class]", dexSymbols.toString());
    }

    @Test
    public void dpkgStatusKeepsTheLastStanzaWithoutBlankLine() throws Exception {
        final File dir = temp.newFolder("image");
        TestFiles.tar(new File(dir, "image.tar"), false, ImmutableMap.of("var/lib/dpkg/status",
                utf8("Package: libc6\nVersion: 2.31-13\n\nPackage: zlib1g\nVersion: 1:1.2.11\n")));
        final List<String> packages = new ArrayList<>();
        for (final DpkgStatusDatabase.Pkginfo pkg : only(scan(dir, Linux.create().dpkgStatusDatabase()), Linux.DPKG_STATUS_DATABASE)) {
            packages.add(pkg.getPackage() + " " + pkg.getVersion());
        }
        assertEquals("[libc6 2.31-13, zlib1g 1:1.2.11]", packages.toString());
    }

    @Test
    public void platformInfoIsNullForIllFormedReleaseFiles() throws Exception {
        final File dir = temp.newFolder("image");
        // Neither release file is accepted: os-release has a comment line and no NAME, and
        // centos-release is not key=value lines only.
        TestFiles.tar(new File(dir, "image.tar"), false, ImmutableMap.of(
                "etc/os-release", utf8("# Debian\nID=debian\n"),
                "etc/centos-release", utf8("CentOS Linux\nVERSION_ID=8\n")));
        assertEquals(null, only(scan(dir, Linux.create().platformInfo()), Linux.PLATFORM_INFO));
    }

    @Test
    public void dexParserReadsNewerFormatVersions() throws Exception {
        final File dir = temp.newFolder("app");
        final byte[] dex = TestFiles.dex(ByteOrder.LITTLE_ENDIAN, "Lcom/example/Foo;");
        // Bytes 4 to 6 of the magic "dex\n035\0" hold the digits "035", so setting byte 6 gives
        // "039".
        dex[6] = '9'; // format version 039
        TestFiles.write(new File(dir, "classes.dex"), dex);
        final TreeSet<String> dexSymbols = new TreeSet<>();
        for (final Asset asset : scan(dir, Android.create().dexParser())) {
            final HID hid = asset.get(StandardAssetAttributes.HID);
            if (hid.getScheme().equals("dex")) {
                dexSymbols.add(hid.toUri().getFragment());
            }
        }
        assertEquals("[/com/example/Foo.class]", dexSymbols.toString());
    }

    @Test
    public void bundlerReadsPlatformsWithoutCpu() throws Exception {
        final File dir = temp.newFolder("shop");
        // The spec version "0.10.7-java" must split into version 0.10.7 and platform "java".
        TestFiles.write(new File(dir, "Gemfile.lock"), utf8("GEM\n  remote: https://rubygems.org/\n  specs:\n"
                + "    jruby-openssl (0.10.7-java)\n\nPLATFORMS\n  java\n\nDEPENDENCIES\n  jruby-openssl!\n"));
        final Lockfile.Dependency gem = Iterables.getOnlyElement(only(scan(dir, Ruby.create().bundlerLockfile()), Ruby.GEMFILE_LOCK));
        assertEquals("jruby-openssl 0.10.7 java", gem.name() + " " + gem.version() + " " + gem.platform());
    }

    @Test
    public void npmListingReadsInstalledPackages() throws Exception {
        boolean npm = false;
        // An executable named npm in any PATH entry counts as npm being available.
        for (final String dir : System.getenv("PATH").split(File.pathSeparator)) {
            npm |= new File(dir, "npm").canExecute();
        }
        // Without npm the test is skipped, not failed.
        Assume.assumeTrue("npm is not on the PATH", npm);
        final File dir = temp.newFolder("web");
        TestFiles.write(new File(dir, "package.json"), utf8("{\"name\":\"web\",\"version\":\"1.0.0\",\"dependencies\":{\"left-pad\":\"^1.3.0\"}}"));
        // The installed package under node_modules is at 1.3.0, which the listing reports in place
        // of the "^1.3.0" range.
        TestFiles.write(new File(dir, "node_modules/left-pad/package.json"), utf8("{\"name\":\"left-pad\",\"version\":\"1.3.0\"}"));

        final FileSystem fileSystem = FileSystem.from(dir.toPath());
        final List<Asset> assets = TreeScanner.create(new AtomicLong(), fileSystem.roots())
                .with(Nodejs.create().npmPackageListing())
                .scanPaths(fileSystem.walk().getPaths())
                .toList().toBlocking().single();

        final Package web = only(assets, Nodejs.NPM_PACKAGE_LISTING);
        assertEquals("web 1.0.0 1.3.0", web.name() + " " + web.version() + " " + web.dependencies().get("left-pad").version());
    }
}
