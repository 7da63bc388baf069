/*
 * Copies the entries of a zip stream into files in a destination folder, reusing one 8192-byte
 * buffer for every entry. Folders are created as needed. Any folder that cannot be made stops the
 * extraction with an IOException, and files already written stay where they are.
 */
package com.ixdavex.mobilingua.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip stream into a folder.
 */
public class UnzipUtility {

    private static final int BUFFER_SIZE = 8192;

    private UnzipUtility() {
    }

    /**
     * Creates destDir when missing and writes every entry below it, making the folders entries
     * need. The input stream is closed at the end.
     */
    public static void unzip(InputStream inputStream, String destDir) throws IOException {
        File destFolder = new File(destDir);
        // exists() is checked first because mkdirs() returns false for a folder that is already
        // there, which would otherwise raise the error.
        if (!destFolder.exists() && !destFolder.mkdirs()) {
            throw new IOException("Cannot create " + destDir);
        }

        ZipInputStream zipIn = new ZipInputStream(inputStream);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            // getNextEntry moves the stream to the start of each entry's data, so the read loop
            // below gets -1 at the end of that entry, not at the end of the archive.
            while ((entry = zipIn.getNextEntry()) != null) {
                File file = new File(destFolder, entry.getName());
                if (entry.isDirectory()) {
                    if (!file.isDirectory() && !file.mkdirs()) {
                        throw new IOException("Cannot create " + file);
                    }
                } else {
                    // An archive need not hold a folder entry before the files inside it, so each
                    // file's parent folder is made here as well.
                    File parent = file.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Cannot create " + parent);
                    }
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                    try {
                        int read;
                        while ((read = zipIn.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        out.close();
                    }
                }
                zipIn.closeEntry();
            }
        } finally {
            // Closing the ZipInputStream also closes the stream passed in, and the finally block
            // does this even when an entry fails.
            zipIn.close();
        }
    }
}
