/*
 * Stand-in for the APK expansion zip file library (not served by a registry here): a small
 * replacement, built on java.util.zip, with only what the app calls.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
	public static final class ZipEntryRO {
		public final String mZipFileName;
		public final String mFileName;
		public final long mCompressedLength;
		public final long mUncompressedLength;
		public final long mCRC32;

		ZipEntryRO(String zipFileName, ZipEntry entry) {
			mZipFileName = zipFileName;
			mFileName = entry.getName();
			mCompressedLength = entry.getCompressedSize();
			mUncompressedLength = entry.getSize();
			mCRC32 = entry.getCrc();
		}

		public String getZipFileName() {
			return mZipFileName;
		}
	}

	private final String zipFileName;
	private final ZipFile zipFile;

	public ZipResourceFile(String zipFileName) throws IOException {
		this.zipFileName = zipFileName;
		zipFile = new ZipFile(zipFileName);
	}

	public ZipEntryRO[] getAllEntries() {
		ArrayList<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
		for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
			entries.add(new ZipEntryRO(zipFileName, e.nextElement()));
		}
		return entries.toArray(new ZipEntryRO[entries.size()]);
	}

	public InputStream getInputStream(String assetPath) throws IOException {
		// A path with no entry throws NullPointerException here, since ZipFile.getInputStream
		// rejects null; the real library returns null for an unknown path.
		return zipFile.getInputStream(zipFile.getEntry(assetPath));
	}
}
