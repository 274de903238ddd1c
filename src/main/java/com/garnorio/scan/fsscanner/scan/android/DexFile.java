package com.garnorio.scan.fsscanner.scan.android;

import com.google.common.io.ByteSource;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Reads only as much of a dex file as is needed to list the descriptor strings of its type
 * identifiers.
 */
public final class DexFile {
    /**
     * Compared with the first eight bytes, where format versions 035 to 039 all match. Any other
     * value makes parse return null.
     */
    private static final byte[] DEX_FILE_MAGIC = new byte[] { 100, 101, 120, 10, 48, 51, 53, 0 };

    /**
     * Unmodifiable view, set once by the constructor.
     */
    private List<String> types;

    /**
     * <table>
     *     <thead>
     *         <tr>
     *             <th>Name</th>
     *             <th>Format</th>
     *             <th>Description</th>
     *         </tr>
     *     </thead>
     *     <tbody>
     *         <tr>
     *             <td>magic</td>
     *             <td>ubyte[8] = DEX_FILE_MAGIC</td>
     *             <td>includes version number</td>
     *         </tr>
     *         <tr>
     *             <td>checksum</td>
     *             <td>uint</td>
     *             <td>adler32 checksum of the rest of the file (everything
     *             except magic and this field); used to detect file corruption</td>
     *         </tr>
     *         <tr>
     *             <td>signature</td>
     *             <td>ubyte[20]</td>
     *             <td>SHA-1 signature (hash) of the rest of the file (everything
     *             except magic, checksum, and this field); used to uniquely identify
     *             files</td>
     *         </tr>
     *         <tr>
     *             <td>file_size</td>
     *             <td>uint</td>
     *             <td>size of the entire file (including the header), in bytes</td>
     *         </tr>
     *         <tr>
     *             <td>header_size</td>
     *             <td>uint = 0x70</td>
     *             <td>size of the header (this entire section), in bytes</td>
     *         </tr>
     *         <tr>
     *             <td>endian_tag</td>
     *             <td>uint = ENDIAN_CONSTANT | REVERSE_ENDIAN_CONSTANT</td>
     *             <td>endianness tag</td>
     *         </tr>
     *         <tr>
     *             <td>link_size</td>
     *             <td>uint</td>
     *             <td>size of the link section, or 0 if this file isn't statically linked</td>
     *         </tr>
     *         <tr>
     *             <td>link_off</td>
     *             <td>uint</td>
     *             <td>offset from the start of the file to the link section, or 0 if link_size == 0</td>
     *         </tr>
     *         <tr>
     *             <td>map_off</td>
     *             <td>uint</td>
     *             <td>offset from the start of the file to the map</td>
     *         </tr>
     *         <tr>
     *             <td>string_ids_size</td>
     *             <td>uint</td>
     *             <td>number of strings in the string identifier list</td>
     *         </tr>
     *         <tr>
     *             <td>string_ids_off</td>
     *             <td>uint</td>
     *             <td>offset from the start of the file to the string identifier list</td>
     *         </tr>
     *         <tr>
     *             <td>type_ids_size</td>
     *             <td>uint</td>
     *             <td>number of elements in the type identifier list, at most 65535</td>
     *         </tr>
     *         <tr>
     *             <td>type_ids_off</td>
     *             <td>uint</td>
     *             <td>offset from the start of the file to the type identifiers list</td>
     *         </tr>
     *         <tr>
     *             <td>proto_ids_size</td>
     *             <td>uint</td>
     *             <td>number of elements in the prototype identifier list, at most 65535</td>
     *         </tr>
     *         <tr>
     *             <td>proto_ids_off</td>
     *             <td>uint</td>
     *             <td>offset from the start of the file to the prototype identifier list</td>
     *         </tr>
     *         <tr>
     *             <td>field_ids_size</td>
     *             <td>uint</td>
     *             <td>number of elements in the field identifier list</td>
     *         </tr>
     *         <tr>
     *             <td>field_ids_off</td>
     *             <td>uint</td>
     *             <td>offset from the start of the file to the field identifier list</td>
     *         </tr>
     *         <tr>
     *             <td>method_ids_size</td>
     *             <td>uint</td>
     *             <td>number of elements in the method identifier list</td>
     *         </tr>
     *         <tr>
     *             <td>method_ids_off</td>
     *             <td>uint</td>
     *             <td>offset from the start of the file to the method identifier list</td>
     *         </tr>
     *         <tr>
     *             <td>class_defs_size</td>
     *             <td>uint</td>
     *             <td>number of elements in the class definition list</td>
     *         </tr>
     *         <tr>
     *             <td>class_defs_off</td>
     *             <td>uint</td>
     *             <td>offset from the start of the file to the class definitions list</td>
     *         </tr>
     *         <tr>
     *             <td>data_size</td>
     *             <td>uint</td>
     *             <td></td>
     *         </tr>
     *         <tr>
     *             <td>data_off</td>
     *             <td>uint</td>
     *             <td></td>
     *         </tr>
     *     </tbody>
     * </table>
     */
    private static class HeaderItem extends DexItem {
        /**
         * These stay zero when the magic doesn't match, and parse treats that as "not a dex file".
         */
        private int stringIdsSize;
        private int stringIdsOff;
        private int typeIdsSize;
        private int typeIdsOff;

        @Override
        public void read(DexReader data) throws IOException {
            // A file shorter than the magic, or a mismatch, returns early without reading further.
            // All counts and offsets are then left at zero.
            try {
                byte[] magic = data.ubyte(8);

                if (!Arrays.equals(Arrays.copyOf(magic, 6), Arrays.copyOf(DEX_FILE_MAGIC, 6)) || magic[6] < '5' || magic[6] > '9' || magic[7] != 0) {
                    // Not a dex file
                    return;
                }
            } catch (EOFException e) {
                // Not a dex file
                return;
            }

            // 4 + 20 + 4 + 4 bytes. With the 8-byte magic, the endian tag sits at offset 40.
            data.skip(32); // checksum + signature + file_size + header_size
            // Read in the reader's current byte order. The reversed constant means every later
            // field is big-endian, so the switch must happen before the counts below are read.
            int endianTag = data.uint();

            if (endianTag == 0x78563412) { // REVERSE_ENDIAN_CONSTANT
                data.bigEndian();
            }

            data.skip(12); // link_size + link_off + map_off

            stringIdsSize = data.uint();
            stringIdsOff = data.uint();
            typeIdsSize = data.uint();
            typeIdsOff = data.uint();

            // Ten uints. The reads total 8 + 32 + 4 + 12 + 16 + 40 = 112 bytes, which is the 0x70
            // header size.
            data.skip(40); // proto_ids_size + proto_ids_off + field_ids_size + field_ids_off + method_ids_size + method_ids_off + class_defs_size + class_defs_off + data_size + data_off
        }
    }

    /**
     * <table>
     *     <thead>
     *         <tr>
     *             <th>Name</th>
     *             <th>Format</th>
     *             <th>Description</th>
     *         </tr>
     *     </thead>
     *     <tbody>
     *         <tr>
     *             <td>string_data_off</td>
     *             <td>uint</td>
     *             <td>offset from the start of the file to the string data for this item</td>
     *         </tr>
     *     </tbody>
     * </table>
     */
    private static class StringIdItem extends DexItem {
        private int stringDataOff;

        @Override
        public void read(DexReader data) throws IOException {
            stringDataOff = data.uint();
        }
    }

    /**
     * <table>
     *     <thead>
     *         <tr>
     *             <th>Name</th>
     *             <th>Format</th>
     *             <th>Description</th>
     *         </tr>
     *     </thead>
     *     <tbody>
     *         <tr>
     *             <td>utf16_size</td>
     *             <td>uleb128</td>
     *             <td>size of the string, in UTF-16 code units (the in-memory representation of the string)</td>
     *         </tr>
     *         <tr>
     *             <td>data</td>
     *             <td>ubyte[]</td>
     *             <td>a series of MUTF-8 code units (a.k.a. octets), followed by a byte of value 0</td>
     *         </tr>
     *     </tbody>
     * </table>
     */
    private static class StringDataItem extends DexItem {
        private String data;

        @Override
        public void read(DexReader data) throws IOException {
            data.uleb128(); // Skip the length (computed dynamically below instead)
            this.data = data.mutf8();
        }
    }

    /**
     * <table>
     *     <thead>
     *         <tr>
     *             <th>Name</th>
     *             <th>Format</th>
     *             <th>Description</th>
     *         </tr>
     *     </thead>
     *     <tbody>
     *         <tr>
     *             <td>descriptor_idx</td>
     *             <td>uint</td>
     *             <td>index into the <code>string_ids</code> list for the descriptor string of this type. The string must conform to the syntax for TypeDescriptor.</td>
     *         </tr>
     *     </tbody>
     * </table>
     */
    private static class TypeIdItem extends DexItem {
        private int descriptorIdx;

        @Override
        public void read(DexReader data) throws IOException {
            descriptorIdx = data.uint();
        }
    }

    /**
     * Returns null when the magic is missing or a string or type count or offset is zero or
     * negative. Throws IOException for a type whose descriptor index is out of range.
     */
    public static @Nullable DexFile parse(ByteSource bytes) throws IOException {
        try (DexReader data = new DexReader(bytes.openBufferedStream())) {
            HeaderItem headerItem = new HeaderItem();
            headerItem.read(data);

            if ((headerItem.stringIdsOff <= 0)
                    || (headerItem.stringIdsSize <= 0)
                    || (headerItem.typeIdsOff <= 0)
                    || (headerItem.typeIdsSize <= 0)) {
                return null;
            }

            // Offsets count from the start of the file, so each section is reached by seeking.
            data.position(headerItem.stringIdsOff);

            List<StringIdItem> stringIds = new ArrayList<StringIdItem>();

            // The whole string id table is read before the type ids, because descriptor indexes
            // point into it.
            for (int i = 0; i < headerItem.stringIdsSize; i++) {
                StringIdItem stringIdItem = new StringIdItem();
                stringIdItem.read(data);

                stringIds.add(stringIdItem);
            }

            data.position(headerItem.typeIdsOff);

            List<TypeIdItem> typeIds = new ArrayList<TypeIdItem>();

            for (int i = 0; i < headerItem.typeIdsSize; i++) {
                TypeIdItem typeIdItem = new TypeIdItem();
                typeIdItem.read(data);

                typeIds.add(typeIdItem);
            }
            // One entry per type id, in type-id order. Each descriptor string is read again for
            // every type that uses it.
            List<String> types = new ArrayList<String>(typeIds.size());

            for (TypeIdItem typeIdItem : typeIds) {
                // Checked here so that a bad index becomes an IOException rather than an
                // IndexOutOfBoundsException from get.
                if ((typeIdItem.descriptorIdx < 0) || (typeIdItem.descriptorIdx >= stringIds.size())) {
                    throw new IOException("invalid descriptor index: " + typeIdItem.descriptorIdx);
                }

                StringIdItem stringIdItem = stringIds.get(typeIdItem.descriptorIdx);

                // This seek leaves the type id table, which is why all type ids were read into the
                // list first.
                data.position(stringIdItem.stringDataOff);

                StringDataItem stringDataItem = new StringDataItem();
                stringDataItem.read(data);

                types.add(stringDataItem.data);
            }

            return new DexFile(types);
        }
    }

    /**
     * @param types The set of class symbols. <b>The caller must not modify the
     *              contents of this list as it is used directly to create an immutable
     *              list.</b>
     */
    private DexFile(List<String> types) {
        this.types = Collections.unmodifiableList(types);
    }

    /**
     * Raw descriptors such as "Lcom/example/Foo;" or "[I", in type-id order. Modifying the list
     * throws UnsupportedOperationException.
     */
    public List<String> getTypes() {
        return types;
    }

    private static abstract class DexItem {
        abstract public void read(DexReader data) throws IOException;
    }
}
