package com.garnorio.core.tool.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to load, save and search for properties files or property maps.
 */
public class PropertyFileUtils {
	private static final Logger logger = LoggerFactory.getLogger(PropertyFileUtils.class);
	private static final String DEFAULT_PROP_FILENAME = "lastItems.properties";
	private String propFilename;
	private OptionalConfig codeSourceOption;
	private OptionalConfig installedBaseDir;

	/**
	 * Call for all defaults.
	 */
	public PropertyFileUtils() {
		this(DEFAULT_PROP_FILENAME, OptionalConfig.absent());
	}

	/**
	 * Property filename will be set to its default.
	 *
	 * @param installedBaseDir
	 *            Optional directory in which the properties file will be searched for; if absent,
	 *            the first writable directory on the code source path is used.
	 */
	public PropertyFileUtils(OptionalConfig installedBaseDir) {
		this(DEFAULT_PROP_FILENAME, installedBaseDir);
	}

	/**
	 * @param propFilename
	 *            Name of properties filename to search for.
	 * @param installedBaseDir
	 *            Optional directory in which the properties file will be searched for; if absent,
	 *            the first writable directory on the code source path is used.
	 */
	public PropertyFileUtils(String propFilename, OptionalConfig installedBaseDir) {
		this.propFilename = propFilename;
		// The code source is resolved once, at construction; later lookups reuse it.
		codeSourceOption = OptionalConfig.codeSource();
		this.installedBaseDir = installedBaseDir;
		logger.info("Code source: " + codeSourceOption);
		if(codeSourceOption.isPresent())
		{
			logger.info("abs path: "+codeSourceOption.get());
		}
	}

	public String getPropFilename() {
		return propFilename;
	}

	public OptionalConfig getCodeSourceOption() {
		return codeSourceOption;
	}

	public OptionalConfig getInstalledBaseDir() {
		return installedBaseDir;
	}

	/**
	 * Search the first writable directory and its subdirectories for the named properties file.
	 * If found, its directory becomes the installed base directory and its properties are loaded
	 * and returned; otherwise, empty properties are returned.
	 */
	public Properties getSavedProperties() {
		Properties props = new Properties();

		// May be null when neither a base directory nor a writable code source directory is
		// present; search() then returns absent.
		File baseDir = getFirstWritableDirectory();

		OptionalConfig currentPropFile = search(baseDir);
		if (currentPropFile.isPresent()) {
			// Pins the base directory to the searched root, which is not necessarily the file's
			// own directory since the file may be in a subdirectory. Later calls then skip the
			// code-source walk.
			installedBaseDir = OptionalConfig.defaultValue(baseDir.getAbsolutePath());
			File actualPropFile = new File(currentPropFile.get());
			if (actualPropFile.exists()) {
				try (
						InputStream inStr = new FileInputStream(actualPropFile)) {
					props.load(inStr);
				} catch (Exception e) {
					logger.warn("Exception while processing property file.", e);
				}
			}
		}
		return props;
	}

	/**
	 * Find the properties file named in the constructor and, if found, save the given properties
	 * to that file (all key/values will be fully overwritten).
	 */
	public void savePropertyMap(Properties inputProps) {
		File baseDir = getFirstWritableDirectory();

		OptionalConfig currentPropFile = search(baseDir);
		// Only saves when the file already exists somewhere under the base directory; otherwise
		// nothing is written.
		if (currentPropFile.isPresent()) {
			File propsFile = new File(currentPropFile.get());
			// Opening the stream truncates the file, so keys missing from inputProps are lost.
			try (OutputStream outStr = new FileOutputStream(propsFile)) {
				propsFile.createNewFile();
				inputProps.store(outStr, null);
			} catch (Exception e) {
				logger.warn("Unable to save property data due to exception", e);
			}
		}
	}

	/**
	 * @return The {@link #installedBaseDir} if it is present; if it is not present,
	 * then the {@link #codeSourceOption} is parsed to get a path and the first
	 * writable directory up that path is returned; if neither is present, or no
	 * directory up that path is writable, {@code null} is returned.
	 */
	private File getFirstWritableDirectory() {
		File baseDir = null;
		if (installedBaseDir.isPresent()) {
			baseDir = new File(installedBaseDir.get());
		} else if(codeSourceOption.isPresent()){
			String absolutePath = codeSourceOption.get();
			// Removes the "file" scheme text left on jar-protocol code source paths.
			absolutePath = absolutePath.replaceFirst("file:", "");

			baseDir = new File(absolutePath);
			// Climbs toward the root until it reaches an existing writable directory. For example,
			// "/opt/app/lib/tool.jar" gives "/opt/app/lib" if that is writable. If no directory
			// qualifies, null is returned, so the whole disk is not searched from its root.
			while(!baseDir.exists() || !baseDir.canWrite() || !baseDir.isDirectory()){
				if(baseDir.getParentFile() != null){
					baseDir = baseDir.getParentFile();
				} else {
					baseDir = null;
					break;
				}
			}

		}

		return baseDir;
	}

	/**
	 * Searches for file with {@link #propFilename} name in the given file and
	 * returns an answer based on the first found.
	 *
	 * @param file
	 *            The top level folder
	 * @return The first file with name {@code propFileName} found, otherwise
	 *         {@code absent()}
	 */
	private OptionalConfig search(File file) {
		OptionalConfig result = OptionalConfig.absent();
		if (file != null && file.isDirectory() && file.canRead()) {
			// Depth-first search in listFiles order, which is unspecified. The first match wins,
			// including a match found inside a subdirectory listed earlier. Name matching ignores
			// case.
			for (File testFile : file.listFiles()) {
				if (testFile.isDirectory()) {
					result = search(testFile);
					if (result.isPresent()) {
						break;
					}
				}
				else if (!result.isPresent() && propFilename.equalsIgnoreCase(testFile.getName())) {
					// If a candidate's canonical path fails, that file is skipped and the search
					// continues.
					try {
						result = OptionalConfig.defaultValue(testFile.getCanonicalPath());
						break;
					} catch (IOException e) {
						// Ignore this exception and continue visiting folders
					}
				}
			}
		}
		return result;
	}
}
