package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

/**
 *
 * Entity for holding the file path data for signatures
 *
 */
public class SigWithFilePathData {

    private static final String COMPONENTS_TO_SKIP = "org,com,edu,gov,io,data,apache,www";
    /**
     * Regex alternation, so split breaks the last component on either '-' or '_'.
     */
    private static final String DELIMETER_SET = "-|_";

    private final SignaturePair signaturePair;
    private final Set<String> filePathComponentSigSet = new HashSet<String>();
    private final Set<String> filePathSet = new HashSet<String>();
    private final UUID releaseId;
    private final Long versionCount;

    /**
     * Main constructor
     *
     * @param signaturePair
     *            the SignaturePair this file path data belongs to
     * @param releaseId
     *            the ReleaseId
     * @param versionCount
     *            the version count for this SigWithFilePathData
     */
    public SigWithFilePathData(@NotNull @JsonProperty("signaturePair") final SignaturePair signaturePair,
            @NotNull @JsonProperty("releaseId") final UUID releaseId,
            @NotNull @JsonProperty("versionCount") final Long versionCount) {
        this.signaturePair = signaturePair;
        this.releaseId = releaseId;
        this.versionCount = versionCount;
    }

    /**
     * Add a path for a signature
     *
     * @param path
     *            the file path to add
     * @return true if the path was added and is longer than one character
     */
    public boolean addFilePath(final String path) {
        boolean retVal = false;

        // A null path is ignored and returns false. A one-character path is still stored in
        // filePathSet, but it returns false and adds no components.
        if (path != null) {

            // only add the file path if it does not exist already
            if (this.filePathSet.add(path)) {

                // paths of one character or less are not split into components
                if (path.length() > 1) {
                    retVal = true;
                    final ArrayList<String> pathComponents = new ArrayList<String>();
                    // Example with '/' as separator: "/usr/lib/foo-bar_baz.jar" gives "", "usr",
                    // "lib", "foo-bar_baz.jar". Components are lower-cased, but the whole path was
                    // stored as given.
                    pathComponents.addAll(Arrays.asList(path.toLowerCase().split(Pattern.quote(File.separator))));
                    // split the last path component on dashes and underscores
                    final ArrayList<String> dashPathComponents = new ArrayList<String>();
                    // String.split drops trailing empty strings, so this is the last non-empty
                    // name.
                    final String lastPathComponent = pathComponents.get(pathComponents.size() - 1);
                    // In the example, "foo-bar_baz.jar" also yields "foo", "bar", "baz.jar", which
                    // are added after the path components.
                    dashPathComponents.addAll(Arrays.asList(lastPathComponent.toLowerCase().split(DELIMETER_SET)));

                    pathComponents.addAll(dashPathComponents);
                    // filter skipped components and de minimis values
                    for (final String component : pathComponents) {
                        // Only components of three or more characters pass, so the empty leading
                        // entry from an absolute path is always dropped.
                        if ((!Arrays.asList(COMPONENTS_TO_SKIP.split(",")).contains(component)) && (component.length() > 2)) {
                            // Components go into the same set as whole paths, so a later
                            // addFilePath with a string equal to a stored component returns false.
                            this.filePathSet.add(component);
                            this.filePathComponentSigSet.add(makeSha1(component));
                        }

                    }

                }
            }

        }

        return retVal;
    };

    private String makeSha1(final String component) {
        final HashCode newHash = Hashing.sha1().hashString(component, Charset.forName("UTF-8"));
        final byte[] byteArray = newHash.asBytes();
        final StringBuilder stringBuilder = new StringBuilder();
        for (byte element : byteArray) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: byte
            // 0x0A gives 266, "10a", then "0a". The result is 40 lowercase hex characters.
            final String result = Integer.toString((element & 0xFF) + 0x100, 16).substring(1);
            stringBuilder.append(result);
        }
        return stringBuilder.toString();
    }

    /**
     * @return the signaturePair
     */
    public SignaturePair getSignature() {
        return this.signaturePair;
    }

    /**
     * @return the filePathComponentSigSet
     */
    public Set<String> getFilePathComponentSigSet() {
        return this.filePathComponentSigSet;
    }

    /**
     * @return the filePathSet
     */
    public Set<String> getFilePathSet() {
        return this.filePathSet;
    }

    /**
     * @return the versionCount
     */
    public Long getVersionCount() {
        return this.versionCount;
    }

    /**
     * @return the releaseId
     */
    public UUID getReleaseId() {
        return this.releaseId;
    }

    private static String toString(final Set<?> theSet) {
        final StringBuilder retVal = new StringBuilder();
        for (final Object obj : theSet) {
            retVal.append(obj.toString()).append(",");
        }
        // Every element is followed by a comma, including the last; an empty set gives an empty
        // string.
        return retVal.toString();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).omitNullValues().add("releaseId", this.releaseId)
                .add("versionCount", this.versionCount).add("signaturePair", this.signaturePair)
                .add("filePathComponentSigSet", toString(this.filePathComponentSigSet))
                .add("filePathSet", toString(this.filePathSet)).toString();
    }

}
