/*
 * Parses Android dex files and expands each parsed one into asset entries for the classes it
 * references. The parser handler reads every non-directory resource through DexFile.parse and
 * stores the result under the private DEX_FILE key. The expansion transformer runs later on the
 * asset stream and only acts on assets that carry both an HID and that DEX_FILE value, so the
 * handler must have filled in the key first. Each such asset is emitted again, marked as an
 * archive, and is followed by one new asset per referenced class path; every other asset passes
 * through unchanged.
 */
package com.garnorio.scan.fsscanner.scan.android;

import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttribute;
import com.garnorio.scanframework.AssetAttributeHandler;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.Resource;
import com.garnorio.scanframework.ResourceFileAttributes;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import rx.Observable;
import rx.functions.Func1;

public final class Android {
    /**
     * Private key, so only this class's handler writes it and only its transformer reads it.
     */
    private static final Asset.Key<DexFile> DEX_FILE = new Asset.Key<DexFile>(Android.class.getSimpleName() + ".DEX_FILE") {};

    /**
     * Attribute set on the dex asset itself when it is expanded, so the asset is treated as a
     * container of the symbol assets that follow it.
     */
    private static final Iterable<AssetAttribute> ARCHIVE_ATTRIBTUE = ImmutableSet.of(
            AssetAttribute.of(StandardAssetAttributes.IS_ARCHIVE, true));

    private static final class DexParser extends AssetAttributeHandler<DexFile> {
        private DexParser() {
            super(DEX_FILE);
        }

        @Override
        protected DexFile apply(Resource resource) throws IOException {
            ResourceFileAttributes attrs = resource.attributes(ResourceFileAttributes.class);

            // Directories give null. DexFile.parse also returns null when the header magic does
            // not match, so a file that is not a dex file gets no DEX_FILE value either.
            if (!attrs.isDirectory()) {
                return DexFile.parse(resource.content());
            } else {
                return null;
            }
        }
    }

    private static final class DexSymbolExpansion implements Observable.Transformer<Asset, Asset> {
        @Override
        public Observable<Asset> call(Observable<Asset> assets) {
            return assets.flatMap(new Func1<Asset, Observable<Asset>>() {
                @Override
                public Observable<Asset> call(Asset asset) {
                    HID dexHid = asset.get(StandardAssetAttributes.HID);
                    DexFile dexFile = asset.get(DEX_FILE);

                    // Both values are needed: the HID names the container in each symbol URI, and
                    // the DexFile supplies the type descriptors.
                    if ((dexHid != null) && (dexFile != null)) {
                        // The container's full URI text becomes the scheme-specific part of every
                        // symbol URI built below.
                        final String ssp = dexHid.toUri().toString();

                        // The descriptors are first turned into class paths, then duplicates are
                        // dropped, then JRE packages are filtered out, and finally each path
                        // becomes an asset. startWith places the archive-marked original ahead of
                        // all of them. distinct is needed because an array type maps to the same
                        // path as its element type: "[Lfoo/Bar;" and "Lfoo/Bar;" both give
                        // "/foo/Bar.class".
                        return Observable.from(dexFile.getTypes())
                                .flatMap(new Func1<String, Observable<String>>() {
                                    @Override
                                    public Observable<String> call(String symbol) {
                                        // Example: "[[Lcom/foo/Bar;" trims to "Lcom/foo/Bar;" and
                                        // becomes "/com/foo/Bar.class". Primitive descriptors such
                                        // as "I" or "[J" do not start with 'L' and are dropped.
                                        String pathName = CharMatcher.is('[').trimLeadingFrom(symbol); // Remove leading array notation

                                        if (!pathName.isEmpty() &&
                                                (pathName.charAt(0) == 'L') && // Starts with 'L'
                                                (pathName.charAt(pathName.length() - 1) == ';')) // Ends with ';'
                                        {
                                            return Observable.just('/' + pathName.substring(1, pathName.length() - 1) + ".class");
                                        } else {
                                            // Skip this type
                                            return Observable.empty();
                                        }
                                    }
                                })
                                .distinct()
                                .filter(new Func1<String, Boolean>() {
                                    @Override
                                    public Boolean call(String pathName) {
                                        // Skip the JRE
                                        return !pathName.startsWith("/java/") &&
                                                !pathName.startsWith("/javax/") &&
                                                !pathName.startsWith("/sun/") &&
                                                !pathName.startsWith("/sunw/") &&
                                                !pathName.startsWith("/org/w3c/dom/") &&
                                                !pathName.startsWith("/org/xml/sax/") &&
                                                !pathName.startsWith("/org/omg/") &&
                                                !pathName.startsWith("/org/ietf/jgss/") &&
                                                !pathName.startsWith("/org/jcp/xml/dsig/internal/") &&
                                                !pathName.startsWith("/com/sun/") &&
                                                !pathName.startsWith("/com/oracle/") &&
                                                !pathName.startsWith("/oracle/");
                                    }
                                })
                                .flatMap(new Func1<String, Observable<Asset>>() {
                                    @Override
                                    public Observable<Asset> call(String pathName) {
                                        try {
                                            ImmutableList.Builder<AssetAttribute> attributes = ImmutableList.builder();

                                            // The three-argument URI constructor takes scheme,
                                            // scheme-specific part and fragment. The class path
                                            // therefore lands in the fragment, as in
                                            // "dex:<container uri>#/com/foo/Bar.class", with
                                            // illegal characters quoted.
                                            HID symbolHid = HID.from(new URI("dex", ssp, pathName));

                                            attributes.add(AssetAttribute.of(StandardAssetAttributes.HID, symbolHid));

                                            return Observable.just(Asset.from(attributes.build()));
                                        } catch (URISyntaxException e) {
                                            // The error ends this asset's inner stream, and
                                            // through the outer flatMap it ends the whole
                                            // transformed stream with the URISyntaxException.
                                            return Observable.error(e); // Fail early
                                        }
                                    }
                                })
                                .startWith(asset.with(ARCHIVE_ATTRIBTUE));
                    } else {
                        // Assets that are not parsed dex files are re-emitted as they are.
                        return Observable.just(asset);
                    }
                }
            });
        }
    }

    /**
     * Each accessor below returns a new handler or transformer instance on every call.
     */
    public static Android create() {
        return new Android();
    }

    private Android() {
    }

    public AssetAttributeHandler<DexFile> dexParser() {
        return new DexParser();
    }

    public Observable.Transformer<Asset, Asset> dexSymbolExpansion() {
        return new DexSymbolExpansion();
    }
}
