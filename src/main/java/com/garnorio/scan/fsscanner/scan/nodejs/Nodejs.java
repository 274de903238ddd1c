/*
 * Builds three asset attribute handlers that turn npm material into parsed models:
 * `npm-shrinkwrap.json` files, `package.json` files, and the JSON printed by `npm ls --json
 * --long` run inside a project directory. All three handlers share one Jackson mapper and the
 * NPM_RESOURCE predicate, which decides whether a resource is eligible. Each handler returns null
 * when the resource does not apply. Callers obtain a `Nodejs` through `create()` and then ask it
 * for handlers; each accessor returns a new handler instance.
 */
package com.garnorio.scan.fsscanner.scan.nodejs;

import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttributeHandler;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.Resource;
import com.garnorio.scanframework.ResourceFileAttributes;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.function.Predicate;

public final class Nodejs {
	/**
	 * Each key names the asset attribute that one handler fills in; the trailing {} makes each key
	 * an anonymous subclass of Asset.Key.
	 */
	public static final Asset.Key<Shrinkwrap> NPM_SHRINKWRAP_FILE = new Asset.Key<Shrinkwrap>("Nodejs.NPM_SHRINKWRAP_FILE") {};
	public static final Asset.Key<Package> NPM_PACKAGE_FILE = new Asset.Key<Package>("Nodejs.NPM_PACKAGE_FILE") {};
	public static final Asset.Key<Package> NPM_PACKAGE_LISTING = new Asset.Key<Package>("Nodejs.NPM_PACKAGE_LISTING") {};
	
	/**
	 * Shared by every handler; with FAIL_ON_UNKNOWN_PROPERTIES off, JSON fields that have no
	 * matching property in Shrinkwrap or Package are skipped instead of failing the parse.
	 */
	private static ObjectMapper objectMapper = new ObjectMapper();
	static {
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
	

	// Accepts npm manifest files and local project directories that contain a package.json, skipping Bower content
	private static final Predicate<ResourceFileAttributes> NPM_RESOURCE = attributes -> {
		HID hid = attributes.hierarchicalIdentifier();
		// Any path segment named bower_components rejects the resource, whether it is a file or a
		// directory.
		if (hid.getPathNames().contains("bower_components")) return false;
		if (attributes.isRegularFile()) {
			if (hid.getName().equals("package.json")) return true;
			// A shrinkwrap file counts only outside node_modules, e.g. /app/npm-shrinkwrap.json is
			// accepted and /app/node_modules/x/npm-shrinkwrap.json is not. A package.json is
			// accepted at any depth.
			if (hid.getName().equals("npm-shrinkwrap.json")) return !hid.getPathNames().contains("node_modules");
		} else if (attributes.isDirectory()) {
			// Directories qualify only on the plain file scheme and when not nested in a
			// container, because the next check goes to the local disk.
			if (!hid.hasContainer() && hid.getScheme().equalsIgnoreCase("file")) {
				// The package.json check uses java.io.File directly on the directory's URI, not
				// the Resource abstraction.
				if (!hid.getPathNames().contains("node_modules") && new File(new File(hid.toUri()), "package.json").exists()) {
					return true;
				}
			}
		}
		return false;
	};
	
	private static final class NpmShrinkwrapFileAssetAttributeHandler extends AssetAttributeHandler<Shrinkwrap> {
		private NpmShrinkwrapFileAssetAttributeHandler() {
			super(NPM_SHRINKWRAP_FILE);
		}

		@Override
		protected Shrinkwrap apply(Resource resource) throws IOException {
			ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
			// The name test comes first, so directories and package.json files that also pass
			// NPM_RESOURCE never reach the shrinkwrap parse.
			if (attributes.hierarchicalIdentifier().getName().equals("npm-shrinkwrap.json")) {
				if (NPM_RESOURCE.test(attributes)) {
					// Malformed JSON surfaces as an IOException from readValue and propagates to
					// the caller.
					return objectMapper.readValue(resource.content().openBufferedStream(), Shrinkwrap.class);
				}
			}
			return null;
		}
		
	}
	
	private static final class NpmPackageFileAssetAttributeHandler extends AssetAttributeHandler<com.garnorio.scan.fsscanner.scan.nodejs.Package> {
		private NpmPackageFileAssetAttributeHandler() {
			super(NPM_PACKAGE_FILE);
		}

		@Override
		protected Package apply(Resource resource) throws IOException {
			ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
			if (attributes.hierarchicalIdentifier().getName().equals("package.json")) {
				if (NPM_RESOURCE.test(attributes)) {
					try {
						return objectMapper.readValue(resource.content().openBufferedStream(), Package.class);
					} catch (JsonMappingException e) {
						// A mapping failure whose cause is a NullPointerException is reported as
						// "no package" rather than an error; every other mapping failure is
						// rethrown.
						if (e.getCause() instanceof NullPointerException) {
							return null;
						}
						throw e;
					}
				}
			}
			return null;
		}
		
	}
	
	private static final class NpmPackageListingAssetAttributeHandler extends AssetAttributeHandler<com.garnorio.scan.fsscanner.scan.nodejs.Package> {
		private NpmPackageListingAssetAttributeHandler() {
			super(NPM_PACKAGE_LISTING);
		}

		@Override
		protected Package apply(Resource resource) throws IOException {
			ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
			if (attributes.isDirectory()) {
				if (NPM_RESOURCE.test(attributes)) {
					final Process npm;
					// If npm cannot be started, for example because it is not on the PATH, the
					// IOException yields null instead of failing the scan.
					try {
						File directory = new File(attributes.hierarchicalIdentifier().toUri());
						// The JSON output lists npm's problems too. Its stderr is discarded, as a full pipe
						// that nobody reads would block npm.
						npm = new ProcessBuilder("npm", "ls", "--json", "--long").directory(directory)
								.redirectError(ProcessBuilder.Redirect.to(new File(File.separatorChar == '\\' ? "NUL" : "/dev/null"))).start();
					} catch (IOException e) {
						return null;
					}
					try {
						// Only stdout is parsed, and the exit status is never read, so any JSON
						// npm prints is accepted even when npm reports problems.
						return objectMapper.readValue(new BufferedInputStream(npm.getInputStream()), Package.class);
					} finally {
						// The finally block ensures the child process is destroyed even when
						// parsing throws.
						npm.destroy();
					}
				}
			}
			return null;
		}
		
	}

	
	/**
	 * The private constructor means instances come only from create().
	 */
	private Nodejs() {}
	
	public static Nodejs create() {
		return new Nodejs();
	}
	
	public AssetAttributeHandler<Shrinkwrap> npmShrinkwrapFile() {
		return new NpmShrinkwrapFileAssetAttributeHandler();
	}
	
	public AssetAttributeHandler<com.garnorio.scan.fsscanner.scan.nodejs.Package> npmPackageFile() {
		return new NpmPackageFileAssetAttributeHandler();
	}
	
	public AssetAttributeHandler<com.garnorio.scan.fsscanner.scan.nodejs.Package> npmPackageListing() {
		return new NpmPackageListingAssetAttributeHandler();
	}
}
