/*
 * Exposes 7z entry metadata as DOS attributes. Each timestamp is used only when the entry flags it
 * as present, and each DOS flag is read from the entry's Windows attribute word only when that
 * word is present.
 */
package com.garnorio.rxfiles.archive.reader;

import java.net.URI;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.FileTime;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;

public class SevenZArchiveFileAttributes extends AbstractArchiveEntryFileAttributes implements DosFileAttributes {
	/**
	 * Bit masks applied to the entry's Windows attribute word.
	 */
	private static final int FILE_ATTRIBUTE_READONLY = 0x01;
	private static final int FILE_ATTRIBUTE_HIDDEN = 0x02;
	private static final int FILE_ATTRIBUTE_SYSTEM = 0x04;
	private static final int FILE_ATTRIBUTE_ARCHIVE = 0x20;

	SevenZArchiveFileAttributes(URI archiveIdentifier, SevenZArchiveEntry entry, @Nullable Object fileKey) {
		super("7z", archiveIdentifier, entry, fileKey);
	}

	@Override
	protected SevenZArchiveEntry entry() {
		return (SevenZArchiveEntry) super.entry();
	}

	@Override
	public FileTime lastModifiedTime() {
		if (entry().getHasLastModifiedDate()) {
			return toFileTime(entry().getLastModifiedDate());
		} else {
			// A missing date yields the epoch, not null; the same holds for access and creation
			// times.
			return FileTime.fromMillis(0);
		}
	}

	@Override
	public FileTime lastAccessTime() {
		if (entry().getHasAccessDate()) {
			return toFileTime(entry().getAccessDate());
		} else {
			return FileTime.fromMillis(0);
		}
	}

	@Override
	public FileTime creationTime() {
		if (entry().getHasCreationDate()) {
			return toFileTime(entry().getCreationDate());
		} else {
			return FileTime.fromMillis(0);
		}
	}

	@Override
	public boolean isReadOnly() {
		if (entry().getHasWindowsAttributes()) {
			// Example: attributes 0x21 make isReadOnly and isArchive true and isHidden false.
			return (entry().getWindowsAttributes() & FILE_ATTRIBUTE_READONLY) == FILE_ATTRIBUTE_READONLY;
		} else {
			// Without Windows attributes every DOS flag reports false.
			return false;
		}
	}

	@Override
	public boolean isHidden() {
		if (entry().getHasWindowsAttributes()) {
			return (entry().getWindowsAttributes() & FILE_ATTRIBUTE_HIDDEN) == FILE_ATTRIBUTE_HIDDEN;
		} else {
			return false;
		}
	}

	@Override
	public boolean isArchive() {
		if (entry().getHasWindowsAttributes()) {
			return (entry().getWindowsAttributes() & FILE_ATTRIBUTE_ARCHIVE) == FILE_ATTRIBUTE_ARCHIVE;
		} else {
			return false;
		}
	}

	@Override
	public boolean isSystem() {
		if (entry().getHasWindowsAttributes()) {
			return (entry().getWindowsAttributes() & FILE_ATTRIBUTE_SYSTEM) == FILE_ATTRIBUTE_SYSTEM;
		} else {
			return false;
		}
	}
}
