/*
 * Recognizes a Java runtime from a runtime manifest attached to an asset and emits it as a
 * declared component. The manifest's Implementation-Vendor picks one of three identifiers,
 * openjdk, java or ibmjava, together with the attribute the version comes from. Unrecognized
 * vendors are logged and produce nothing. The identifier then decides the URI base in toUri, and
 * identifier with version forms the single runtime external identifier.
 */
package com.garnorio.scan.fsscanner.impl.declared;

import com.garnorio.bdio.model.ExternalIdentifier;
import com.garnorio.bdio.model.ExternalIdentifierBuilder;
import com.garnorio.scan.fsscanner.scan.java.Java;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.UrlEscapers;

import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class JavaRuntimeEnvironmentDeclaredComponent extends DeclaredComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger(JavaRuntimeEnvironmentDeclaredComponent.class);

    /**
     * The version is also passed as the requested version. A missing version becomes "", so toUri
     * can escape it.
     */
    private JavaRuntimeEnvironmentDeclaredComponent(String identifier, String version, String name, HID declaredBy) {
        // The version is also passed as the requested version. A missing version becomes "", so
        // toUri can escape it.
        super(identifier, Strings.nullToEmpty(version), name, version, ImmutableList.of(), ImmutableSet.of(declaredBy));
    }

    /**
     * An asset with no manifest, or with a manifest from an unrecognized vendor, yields an empty
     * stream.
     */
    static Observable<DeclaredComponent> fromAsset(Asset asset) {
        Manifest runtimeManifest = asset.get(Java.RUNTIME_MANIFEST);
        if (runtimeManifest != null) {
            HID declaredBy = asset.get(StandardAssetAttributes.HID);
            DeclaredComponent result = fromManifest(runtimeManifest, declaredBy);
            if (result != null) {
                return Observable.just(result);
            }
        }
        return Observable.empty();
    }

    @Nullable
    private static DeclaredComponent fromManifest(Manifest runtimeManifest, HID declaredBy) {
        Attributes mainAttributes = runtimeManifest.getMainAttributes();
        String implementationVendor = mainAttributes.getValue("Implementation-Vendor");
        String implementationVersion = mainAttributes.getValue("Implementation-Version");
        // Objects.equals tolerates a missing vendor attribute, which falls through to the logging
        // branch.
        if (Objects.equals(implementationVendor, "N/A")) {
            return new JavaRuntimeEnvironmentDeclaredComponent("openjdk", implementationVersion, "OpenJDK Runtime Environment", declaredBy);
        } else if (Objects.equals(implementationVendor, "Oracle Corporation")) {
            return new JavaRuntimeEnvironmentDeclaredComponent("java", implementationVersion, "Java(TM) SE Runtime Environment", declaredBy);
        } else if (Objects.equals(implementationVendor, "IBM")) {
            // IBM runtimes take their version from Build-level instead of Implementation-Version.
            String buildLevel = mainAttributes.getValue("Build-level");
            return new JavaRuntimeEnvironmentDeclaredComponent("ibmjava", buildLevel, "Java(TM) SE Runtime Environment", declaredBy);
        } else {
            String implementationTitle = mainAttributes.getValue("Implementation-Title");
            // Missing attributes are logged as "null"; the null return makes fromAsset emit
            // nothing.
            LOGGER.info("Found unrecognized JRE: {}/{} ({})", implementationTitle, implementationVersion, implementationVendor);
            return null;
        }
    }

    @Override
    protected String toUri() {
        // Only the three identifiers produced by fromManifest are expected here; any other
        // identifier throws. The version is escaped as a URI fragment, so "1.8.0_252" stays as it
        // is, while a space would become %20.
        switch (identifier()) {
        case "openjdk":
            return "http://openjdk.java.net/#" + UrlEscapers.urlFragmentEscaper().escape(version());
        case "java":
            return "http://www.oracle.com/java/#" + UrlEscapers.urlFragmentEscaper().escape(version());
        case "ibmjava":
            return "https://www.ibm.com/developerworks/java/jdk/#" + UrlEscapers.urlFragmentEscaper().escape(version());
        default:
            throw new IllegalStateException("unknown identifier: " + identifier());
        }
    }

    @Override
    protected Iterable<ExternalIdentifier> externalIdentifiers() {
        // A single identifier under system type "runtime". For example, openjdk at "1.8.0_252"
        // formats as "openjdk/1.8.0_252", and a missing version leaves the part after the slash
        // empty.
        return ExternalIdentifierBuilder.create()
                .systemTypeId("runtime")
                .formatId("%s/%s", identifier(), version())
                .build()
                .asSet();
    }

}
