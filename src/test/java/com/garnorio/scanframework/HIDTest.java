/*
 * Checks that HID parses plain file URIs, archive-entry URIs and dex-style URIs into a scheme, a
 * decoded path, a name and a chain of containers. The entry helper nests one URI inside another,
 * so a chain such as file, then zip entry, then tar entry can be built and walked back through
 * getContainer. Parent, root and relativized-path checks show how navigation stays inside one
 * container and does not cross into another.
 */
package com.garnorio.scanframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.net.UrlEscapers;

import java.net.URI;
import java.util.Arrays;

import org.junit.Test;

public class HIDTest {

    /**
     * As ArchiveEntryResource builds it.
     */
    private static URI entry(final String scheme, final URI container, final String name) {
        // Escaping the container as one path segment turns its '/', '%' and '#' into escapes, so
        // the only raw '#' left is the separator before the entry name; the fragment escaper keeps
        // '/' in the name but escapes space and '#', so "a b#c.txt" becomes a%20b%23c.txt and
        // still reads back whole.
        return URI.create(scheme + ':' + UrlEscapers.urlPathSegmentEscaper().escape(container.toString()) + '#'
                + UrlEscapers.urlFragmentEscaper().escape(name));
    }

    @Test
    public void parsesFileArchiveEntryAndDexUris() throws Exception {
        final URI fileUri = URI.create("file:///scan/my%20dir/b.zip");
        final HID file = HID.from(fileUri);
        assertEquals("file", file.getScheme());
        assertEquals("b.zip", file.getName());
        assertEquals("/scan/my dir/b.zip", file.getPath());
        assertEquals(Arrays.asList("scan", "my dir", "b.zip"), file.getPathNames());
        assertFalse(file.hasContainer());
        assertEquals(fileUri, file.toUri());
        final HID dir = HID.from(URI.create("file:///scan/my%20dir/"));
        assertEquals(dir, file.getParent());
        assertEquals("b.zip", dir.getRelativizedPath(file));
        // Relativizing works only downward: asking a file for a path to its own parent directory
        // gives null.
        assertNull(file.getRelativizedPath(dir));
        assertTrue(HID.from(URI.create("file:///")).isRoot());
        assertNull(HID.from(URI.create("file:///")).getParent());

        // a tar entry in a zip entry in b.zip
        final URI dataUri = entry("zip", fileUri, "lib/data.tar.gz");
        // The leading "./" of a tar entry name is normalized away, giving the path
        // "/etc/os-release".
        final HID etc = HID.from(entry("tar", dataUri, "./etc/os-release"));
        assertEquals("tar", etc.getScheme());
        assertEquals("/etc/os-release", etc.getPath());
        assertEquals("/etc", etc.getParent().getPath());
        assertEquals(etc.getContainer(), etc.getParent().getContainer());
        assertEquals("os-release", etc.getName());
        final HID data = etc.getContainer();
        assertEquals("zip", data.getScheme());
        assertEquals("data.tar.gz", data.getName());
        assertEquals(HID.from(dataUri), data);
        assertEquals(file, data.getContainer());
        // A directory cannot relativize an entry that lives inside an archive, even one stored
        // below it, because the entry has a container.
        assertNull(dir.getRelativizedPath(etc));
        final HID tarRoot = HID.from(entry("tar", dataUri, "./"));
        assertTrue(tarRoot.isRoot() && tarRoot.hasContainer());
        assertEquals(tarRoot, etc.getParent().getParent());
        assertEquals("", tarRoot.getName());
        assertEquals("/", tarRoot.getPath());

        final HID sevenZ = HID.from(entry("sevenZ", fileUri, "a b#c.txt"));
        assertEquals("a b#c.txt", sevenZ.getName());
        assertEquals(file, sevenZ.getContainer());

        // as 012 Android builds a class in a dex file
        final HID dex = HID.from(entry("zip", fileUri, "classes.dex"));
        // The three-argument URI constructor takes the dex URI as scheme-specific part and the
        // class path as fragment, so the slash-led path is kept as it is.
        final HID symbol = HID.from(new URI("dex", dex.toUri().toString(), "/com/x/Foo.class"));
        assertEquals("dex", symbol.getScheme());
        assertEquals("Foo.class", symbol.getName());
        assertEquals("/com/x/Foo.class", symbol.getPath());
        assertEquals(dex, symbol.getContainer());
        assertEquals(file, symbol.getContainer().getContainer());
    }
}
