/*
 * Turns a dpkg status database attached to an asset into declared components, one per entry whose
 * status marks it installed, each listing its Depends entries as placeholder components. The
 * accumulator's applyPlatformInfo later calls addPlatformInfo, and the collected platforms decide
 * which system type ids externalIdentifiers uses. toUri ties each component to the single HID of
 * the database that declared it.
 */
package com.garnorio.scan.fsscanner.impl.declared;

import com.garnorio.bdio.model.ExternalIdentifier;
import com.garnorio.bdio.model.ExternalIdentifierBuilder;
import com.garnorio.scan.fsscanner.scan.linux.DpkgStatusDatabase;
import com.garnorio.scan.fsscanner.scan.linux.Linux;
import com.garnorio.scan.fsscanner.scan.linux.PlatformInfo;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rx.Observable;

public final class DpkgDeclaredComponent extends DeclaredComponent {
    private final String architecture;
    private final String homepage;
    /**
     * Filled after construction through addPlatformInfo; while empty, systemTypeIds falls back to
     * "dpkg".
     */
    private final Collection<PlatformInfo> platformInfo = new ArrayList<>();

    private DpkgDeclaredComponent(String identifier, String version, String architecture, String homepage, List<DeclaredComponent> dependencies, HID declaredBy) {
        // Installed packages carry a real version and no requested version.
        super(identifier, version, identifier, null, dependencies, ImmutableSet.of(declaredBy));
        this.architecture = architecture;
        this.homepage = homepage;
    }

    /**
     * Placeholder for a Depends entry: version is the literal "unknown", the requested version
     * comes from the dependency, and it has no dependencies, architecture or homepage.
     */
    private DpkgDeclaredComponent(String identifier, String requestedVersion, HID declaredBy) {
        super(identifier, "unknown", identifier, requestedVersion, ImmutableList.of(), ImmutableSet.of(declaredBy));
        this.architecture = null;
        this.homepage = null;
    }

    static Observable<DeclaredComponent> fromAsset(Asset asset) {
        HID declaredBy = asset.get(StandardAssetAttributes.HID);
        DpkgStatusDatabase dpkgStatusDatabase = asset.get(Linux.DPKG_STATUS_DATABASE);
        if (dpkgStatusDatabase != null) {
            return Observable.from(dpkgStatusDatabase)
                    .flatMap(pkginfo -> fromPkginfo(pkginfo, declaredBy));
        }
        return Observable.empty();
    }

    private static Observable<DpkgDeclaredComponent> fromPkginfo(DpkgStatusDatabase.Pkginfo pkginfo, HID declaredBy) {
        // Substring test on the status field: "install ok installed" passes, while an entry like
        // "deinstall ok config-files" yields nothing.
        if (!pkginfo.getStatus().contains("installed")) {
            return Observable.empty();
        }
        String identifier = pkginfo.getPackage();
        String version = pkginfo.getVersion();
        String architecture = pkginfo.getArchitecture();
        String homepage = pkginfo.getHomepage();
        // Each Depends entry becomes a placeholder declared by the same database HID as its
        // parent.
        List<DeclaredComponent> dependencies = pkginfo.getDepends()
                .map(depend -> new DpkgDeclaredComponent(depend.name(), depend.requestedVersion(), declaredBy))
                .collect(Collectors.toList());
        return Observable.just(new DpkgDeclaredComponent(identifier, version, architecture, homepage, dependencies, declaredBy));
    }

    /**
     * Adds to the existing platforms rather than replacing them, so repeated calls accumulate.
     */
    void addPlatformInfo(Collection<PlatformInfo> platformInfo) {
        this.platformInfo.addAll(platformInfo);
    }

    @Override
    public String homepage() {
        return homepage;
    }

    @Override
    protected String toUri() {
        try {
            // Scheme x-dpkg, the declaring HID's URI as the scheme-specific part and the package
            // name as fragment. getOnlyElement needs exactly one declaring HID, which both
            // constructors supply. If the URI cannot be built, only the fragment with the package
            // name is kept.
            return new URI("x-dpkg",
                    Iterables.getOnlyElement(declaredBy()).toUri().toString(),
                    identifier()
                    ).toString();
        } catch (URISyntaxException e) {
            return  "x-dpkg:#" + identifier();
        }
    }

    @Override
    protected Iterable<ExternalIdentifier> externalIdentifiers() {
        // One identifier per system type id. With no platform info, a package "bash" at "5.0-4"
        // for "amd64" gives "bash/5.0-4/amd64" under "dpkg". With two platforms, the same string
        // is produced once for each platform id.
        return systemTypeIds()
                .flatMap(systemTypeId -> ExternalIdentifierBuilder.create()
                .systemTypeId(systemTypeId)
                .formatId("%s/%s/%s", identifier(), version(), architecture)
                .build()
                .asSet()
                .stream()
                ).collect(Collectors.toList());
    }

    private Stream<String> systemTypeIds() {
        if (platformInfo.isEmpty()) {
            return Stream.of("dpkg");
        }
        return platformInfo.stream()
                .map(PlatformInfo::id);
    }

}
