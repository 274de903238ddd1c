/*
 * Lists the known signature versions, each wrapping a Version with only its major number set, and
 * names V6 as current.
 */
package com.garnorio.kb.match.api;

import com.garnorio.core.version.Version;

public enum SignatureVersion {
    V3(new Version(3, 0, 0)), V4(new Version(4, 0, 0)), V5(new Version(5, 0, 0)), V6(new Version(6, 0, 0));

    private Version version;

    private SignatureVersion(final Version version) {
        this.version = version;
    }

    public Version get() {
        return version;
    }

    /**
     * Hard-coded to V6, so adding a new constant leaves the current version unchanged.
     */
    public static Version getCurrentSignatureVersion() {
        return V6.get();
    }
}
