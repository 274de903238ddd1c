package com.garnorio.core.version;

/**
 * Version of the artifact that holds a class, from the Implementation-Version of its jar manifest.
 */
public final class CurrentVersion {

    private CurrentVersion() {
    }

    /**
     * Classes not loaded from a jar with an Implementation-Version (for example from a classes
     * folder during development) give {@link Version#UNSPECIFIED_VERSION}.
     */
    public static Version version(final Class<?> type) {
        final Package typePackage = type.getPackage();
        final String implementationVersion = typePackage == null ? null : typePackage.getImplementationVersion();
        return implementationVersion == null ? Version.UNSPECIFIED_VERSION : Version.parse(implementationVersion);
    }
}
