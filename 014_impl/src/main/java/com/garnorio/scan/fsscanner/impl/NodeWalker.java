package com.garnorio.scan.fsscanner.impl;

import com.garnorio.nio.file.MoreFileSystems;
import com.garnorio.scan.api.NodeType;
import com.garnorio.scan.fsscanner.util.ArchivesUtil;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks the tree of nodes below a path, descending into directories and
 * archives, and reports each node to a visitor.
 */
public class NodeWalker<T> {
    /**
     * Only a path containing a drive prefix such as "C:\" matches; the prefix and everything
     * before it are then dropped from the archive URI.
     */
    private static final String DOS_DRIVE_AND_PATH_SEPARATOR = ":\\";

    private static final String URI_SEPARATOR = "/";

    private static final String ARCHIVE_FILE_SEPARATOR = "!/";

    /**
     * Matched against the last path element only, so a directory named __MACOSX is skipped at any
     * depth.
     */
    private static final Set<String> FOLDERS_TO_SKIP = ImmutableSet.of("__MACOSX");

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final INodeVisitor<T> visitor;

    private final boolean includeSymlinks;

    /**
     * The symlink setting is read from the system property once per walker and defaults to false.
     */
    public NodeWalker(INodeVisitor<T> visitor) {
	this.visitor = visitor;

	// By default we will ignore symlinks
	includeSymlinks = Boolean.parseBoolean(System.getProperty("blackduck.scan.includeSymlinks", "false"));
    }

    /**
     * walk
     *
     * @param path
     */
    public T walk(Path path, Path basePath) {
	Node node = null;
	// If node creation fails, the error is logged and reported through visitFailed with a null
	// node, and nothing is walked.
	try {
	    node = createNode(path, null, basePath);
	} catch (Exception e) {
	    logger.error(e.getMessage());
	    visitor.visitFailed(null, null, e);
	    return null;
	}
	return walk(node, null, basePath);
    }

    /**
     * create the node for a path
     *
     * @param path
     * @param parent
     * @return
     * @throws Exception 
     */
    private Node createNode(Path path, Node parent, Path basePath) throws Exception {
	logger.debug("createNode()...  path:'{}' - parent:'{}')...", path, parent);

	// Create file type enum
	NodeType type = Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) ? NodeType.DIRECTORY
		: ArchivesUtil.isArchive(path) ? NodeType.ARCHIVE : NodeType.FILE;

	logger.debug("createNode() RETURN nodeType:'{}' for path:'{}')", type, path);

	// Paths under basePath are stored relative to it; other paths, such as entries inside an
	// archive file system, are kept as they are.
	if (path.startsWith(basePath)) {
	    path = basePath.relativize(path);
	}

	Path resolvedPath = null;
	// Resolving a path from an archive file system against a default-provider base throws, so such
	// a path is used unchanged.
	try {
	    resolvedPath = basePath.resolve(path);
	} catch (Exception e) {
	    resolvedPath = path;
	}

	// The absolute URI is later used to open the archive's file system; the relative one is only
	// stored on the node.
	URI absArchiveUri = getArchiveUriString(type, resolvedPath, path, parent, true);
	URI relArchiveUri = getArchiveUriString(type, path, path, parent, false);

	Node node = new Node(path, type, parent, absArchiveUri, basePath, relArchiveUri);

	logger.debug("createNode: path:{} - archiveUri: {} - RETURN node:'{}' ", path, absArchiveUri, node);

	return node;
    }

    /**
     * cleanArchiveURI
     * @param path
     * @param absArchiveString
     * @return
     * @throws Exception 
     */
    private URI cleanArchiveURI(Path path, String absArchiveString) throws Exception {
	String cleanedUpPath = absArchiveString;
	try {
	    // Spaces, '$', '#', '{' and '}' are escaped and backslashes turned into slashes so that
	    // URI.create accepts the string, e.g. "scans\a b.zip" becomes "scans/a%20b.zip".
	    cleanedUpPath = absArchiveString.replaceAll(" ", "%20");
	    cleanedUpPath = cleanedUpPath.replace('\\', '/');
	    cleanedUpPath = cleanedUpPath.replace("$", "%24");
	    cleanedUpPath = cleanedUpPath.replace("#", "%23");
	    cleanedUpPath = cleanedUpPath.replace("{", "%7B");
	    cleanedUpPath = cleanedUpPath.replace("}", "%7D");

	    return URI.create(cleanedUpPath);
	} catch (Exception ex) {
	    logger.info("createNode - FAILED URL.create(cleanedUpPath), re-throw: {}", path, cleanedUpPath, ex);
	    throw ex;
	}
    }

    /**
     * getArchiveUriString
     *
     * @param type
     * @param path
     * @param parent
     * @return URI
     * @throws Exception 
     */
    private URI getArchiveUriString(NodeType type, Path path, Path arhiveCtxPath, Node parent, boolean absolute) throws Exception {

	String result;

	// Archive URI = schema + enclosing archive URI + path without its leading separator or drive +
	// "!/", so a nested archive's URI extends its parent archive's URI.
	if (NodeType.ARCHIVE.equals(type)) {

	    // Get the schema, empty if not absolute, else
	    // <ArchiveType>:
	    String schema = absolute ? ArchivesUtil.getArchiveSchema(path) : "";

	    String absolutePathString = absolute ? path.toAbsolutePath().toString() : path.toString();
	    String pathName = "";

	    // Try to cleanup the path for later URI.create
	    if (absolutePathString.indexOf(File.separator) == 0) {
		pathName = absolutePathString.substring(1);
	    } else if (absolutePathString.contains(DOS_DRIVE_AND_PATH_SEPARATOR)) {
		pathName = StringUtils.substringAfter(absolutePathString, DOS_DRIVE_AND_PATH_SEPARATOR);
	    } else {
		pathName = absolutePathString;
	    }

	    String parentArchiveContext = getParentArchive(parent, absolute);

	    // Do not append file: schema to nested archives
	    if (parentArchiveContext.startsWith("file:")) {
		parentArchiveContext = "";
	    }

	    result = schema + parentArchiveContext + pathName + ARCHIVE_FILE_SEPARATOR;

	} else { // derive archiveUri from parent

	    // A non-archive node inherits its parent's URI unchanged, so every node carries the URI of
	    // its nearest enclosing archive.
	    if (parent == null) { // root node, hence "file:" prefix
		result = "file:" + path.toAbsolutePath();
	    } else {
		result = absolute ? parent.getAbsArchiveUri().toString() : parent.getRelArchiveUri().toString();
	    }
	}

	logger.debug("getArchiveUriString(path:'{}') - result: {}", path, result);
	
	// A bare "!/" becomes an empty URI.
	String theArchiveStr = ARCHIVE_FILE_SEPARATOR.equals(result) ? "" : result;
	
	URI archiveUri = null;
	
	    if (theArchiveStr != null) {
		archiveUri = cleanArchiveURI(arhiveCtxPath, theArchiveStr);
	    }

	    return archiveUri;
    }

    /**
     * getParentArchive
     *
     * @param parent
     * @return String
     */
    private String getParentArchive(Node parent, boolean absolute) {
	if (parent == null) {
	    return "";
	} else {
	    if (absolute)
	    	return parent.getAbsArchiveUri() == null ? "" : parent.getAbsArchiveUri().toString();
	    else
		return parent.getRelArchiveUri() == null ? "" : parent.getRelArchiveUri().toString();
	}

    }

    /**
     * walk tree starting at 'node'
     *
     * @param node
     * @param parent
     * @return
     */
    private T walk(Node node, T parent, Path basePath) {
	T tNode = null;
	try {
	    // Returns null for leaves and for failed nodes; only composites yield a visitor value.
	    if (node.isFile()) {
		visitor.visitLeaf(node, parent, basePath);
	    } else {
		tNode = makeComposite(node, parent, basePath);
	    }
	} catch (Exception e) {
	    visitor.visitFailed(node, parent, e);
	}

	return tNode;
    }

    /**
     * a directory or archive, visited together with its children
     *
     * @param node
     * @param parent
     * @throws IOException
     */
    private T makeComposite(Node node, T tParent, Path basePath) throws IOException {
	T tNode = null;
	try {
	    tNode = visitor.visitPre(node, tParent, basePath);
	    // Zero-length archives are still visited, but they are not opened.
	    if (node.isArchive() && Files.size(node.getFullPath()) > 0) {
		walkArchive(node, tNode, basePath);
	    }
	    if (node.isDirectory()) {
		walkDirectory(node, tNode, basePath);
	    }
	    // visitPost may replace the value that visitPre returned.
	    tNode = visitor.visitPost(tNode);
	} catch (Exception e) {
	    // The failure is reported against the composite if visitPre produced one, otherwise
	    // against the parent.
	    visitor.visitFailed(node, tNode == null ? tParent : tNode, e);
	}
	return tNode;
    }

    /**
     * walk the files in a directory
     *
     * @param node
     * @param parent
     */
    private void walkDirectory(Node node, T parent, Path basePath) throws Exception {
	try (DirectoryStream<Path> files = Files.newDirectoryStream(node.getFullPath())) {
	    for (Path filePath : files) {
		// Symlinks are skipped unless enabled; isDirectory follows links here.
		if ((!Files.isSymbolicLink(filePath) || includeSymlinks) && (!Files.isDirectory(filePath) || !FOLDERS_TO_SKIP.contains(filePath.getFileName().toString()))) {
		    Node child;
		    // A child whose node cannot be created is reported, and its siblings are still walked.
		    try {
			child = createNode(filePath, node, basePath);
		    } catch (Exception e) {
			visitor.visitFailed(null, parent, e);
			continue;
		    }
		    walk(child, parent, basePath);
		}
	    }
	}
    }

    /**
     * walk an archive node's children
     *
     * @param node
     * @throws java.io.IOException
     */
    @SuppressWarnings("resource")
    private void walkArchive(Node node, T parent, Path basePath) throws Exception {
	logger.debug("walkArchive()... - node:'{}', parent:'{}' ", node, parent);

	FileSystem fileSystem = null;

	try {
	    // The URI is tried first; on failure, a non-empty archive is opened from its file path
	    // instead.
	    try {
		// 1st try the archive URI
		fileSystem = MoreFileSystems.newFileSystem(node.getAbsArchiveUri(), ImmutableMap.of(), getClass().getClassLoader());

		logger.debug("walkArchive - found fileSystem '{}' for getArchiveUri: '{}'", fileSystem, node.getAbsArchiveUri());
	    } catch (IllegalArgumentException | ProviderNotFoundException | IOException e) {
		logger.debug("walkArchive - MoreFileSystems.newFileSystem(node.getArchiveUri():'{}') exception: '{}' - continue using node.getPath()...", node.getAbsArchiveUri(), e.getMessage());

		if (Files.size(node.getFullPath()) > 0) {
		    fileSystem = MoreFileSystems.newFileSystem(node.getFullPath(), ImmutableMap.of(), getClass().getClassLoader());
		}
	    }

	    // Reached when neither attempt produced a file system.
	    if (fileSystem == null) {
		logger.info("walkArchive - Unable to process getArchiveUri: {} - getPath: {}", node.getAbsArchiveUri(), node.getPath());
		visitor.visitFailed(node, parent, new IOException("Unable to get filesytem "));
	    } else {
		logger.debug("walkArchive() - continue using fileSystem:'{}' - Node:'{}', parent:'{}'", fileSystem, node, parent);
		doInnerChild(node, parent, fileSystem, basePath);
	    }
	} finally {
	    // The archive file system is closed after all of its children are walked, so its paths are
	    // unusable once this method returns.
	    if (fileSystem != null) {
		fileSystem.close();
	    }
	}
    }

    /**
     * doInnerChild
     *
     * @param parentNode
     * @param parent
     * @param theFileSystem
     */
    private void doInnerChild(Node parentNode, T parent, FileSystem theFileSystem, Path basePath) throws Exception {
	// Each root directory of the archive becomes a child node of the archive node.
	Iterable<Path> paths = theFileSystem.getRootDirectories();

	for (Path filePath : paths) {
	    Node child = createNode(filePath, parentNode, basePath);
	    walk(child, parent, basePath);
	}
    }
}
