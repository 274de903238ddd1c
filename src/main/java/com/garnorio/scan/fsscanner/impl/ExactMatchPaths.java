/*
 * Supplies Guava predicates that decide whether an HID lies inside a Debian package, an Alpine
 * package, a Docker layer tarball or an RPM. Each predicate judges only from the HID's scheme, its
 * name and the names of its container and parent. Every predicate is a stateless enum constant,
 * and the static factories hand out those shared instances.
 */
package com.garnorio.scan.fsscanner.impl;

import com.garnorio.scanframework.HID;
import com.google.common.base.CharMatcher;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class ExactMatchPaths {

    /**
     * Names an "ar" member must have to count as a Debian payload archive; matched exactly and
     * with case.
     */
    private static final Set<String> DEBIAN_PACKAGE_PAYLOAD_NAMES =
            ImmutableSet.of("data.tar", "data.tar.gz", "data.tar.bz2", "data.tar.lzma", "data.tar.xz");

    /**
     * Metadata and script entries of an Alpine package; entries with these names are not counted
     * as package contents.
     */
    private static final Set<String> ALPINE_CONTROL_PACKAGE_NAMES = ImmutableSet.of(".PKGINFO", //
            ".pre-install", //
            ".pre-upgrade", //
            ".pre-deinstall", //
            ".post-install", //
            ".post-upgrade", //
            ".post-deinstall");

    /**
     * Accepts both cases, so a layer id in upper or lower case hex passes.
     */
    private static final CharMatcher HEX_DIGIT =
            CharMatcher.inRange('0', '9').or(CharMatcher.inRange('a', 'f')).or(CharMatcher.inRange('A', 'F'));

    /**
     * Enum constants make each predicate a single shared instance with no state.
     */
    private enum HidPredicate implements Predicate<HID> {

        /**
         * Predicate that identifies the contents of a Debian package file (`.deb`).
         */
        DEBIAN_PACKAGE_CONTENTS {
            @Override
            public boolean apply(final HID hid) {

                // Looks two levels up: hid's container is the payload tarball (ar scheme, a name
                // such as data.tar.gz), and that tarball's container must end in .deb. A file in
                // data.tar.gz inside foo.deb gives true; the same file in control.tar.gz gives
                // false.
                if (hid.hasContainer()) {
                    final HID data = hid.getContainer();

                    if (data.hasContainer() && data.getScheme().equalsIgnoreCase("ar")
                            && DEBIAN_PACKAGE_PAYLOAD_NAMES.contains(data.getName())) {

                        // the payload archive must itself be inside a '.deb' file
                        return data.getContainer().getName().endsWith(".deb");
                    }
                }

                return false;
            }
        },

        /**
         * Predicate that identifies the contents of an Alpine Linux package.
         */
        ALPINE_PACKAGE_CONTENTS {
            @Override
            public boolean apply(final HID hid) {

                // An entry with a tar scheme whose container name ends in .apk; within that, an
                // entry named .PKGINFO or .SIGN.RSA.key.pub gives false and other names give true.
                if (hid.getScheme().equalsIgnoreCase("tar") //
                        && hid.hasContainer() //
                        && hid.getContainer().getName().endsWith(".apk")) {

                    final String name = hid.getName();
                    return !ALPINE_CONTROL_PACKAGE_NAMES.contains(name) && !hid.getName().startsWith(".SIGN.");
                }

                return false;
            }
        },

        /**
         * Predicate that identifies the contents of a Docker layer tarball (`layer.tar`).
         */
        DOCKER_LAYER_CONTENTS {
            @Override
            public boolean apply(final HID hid) {
                if (hid.hasContainer()) {
                    final HID layer = hid.getContainer();
                    if (layer.getName().equals("layer.tar")) {
                        // the layer's parent is named after a 64-digit hexadecimal layer id
                        final HID layerId = layer.getParent();

                        // Exactly 64 hex characters: a 63-character name, or one containing 'g',
                        // fails.
                        if (layerId.getName().length() == 64 && HEX_DIGIT.matchesAllOf(layerId.getName())) {

                            return true;
                        }
                    }
                }

                return false;
            }
        },

        /**
         * Predicate that identifies the contents of an RPM package.
         */
        RPM_CONTENTS {
            @Override
            public boolean apply(final HID hid) {
                // Only the scheme is checked, in either case, so any HID with an rpm scheme
                // matches whatever its container.
                return hid.getScheme().equalsIgnoreCase("rpm");
            }
        };
    }

    public static Predicate<HID> isDebianPackageContents() {
        return HidPredicate.DEBIAN_PACKAGE_CONTENTS;
    }

    public static Predicate<HID> isAlpinePackageContents() {
        return HidPredicate.ALPINE_PACKAGE_CONTENTS;
    }

    public static Predicate<HID> isDockerLayerContents() {
        return HidPredicate.DOCKER_LAYER_CONTENTS;
    }

    public static Predicate<HID> isRpmContents() {
        return HidPredicate.RPM_CONTENTS;
    }

}
