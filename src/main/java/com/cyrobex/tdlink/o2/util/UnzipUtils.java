package com.cyrobex.tdlink.o2.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtils {
    private static final int BUFFER_SIZE = 4096;

    /**
     * Extracts a zip file to a directory.
     * @param zipFilePath
     * @param destDirectory
     * @throws IOException
     */
    public void unzip(String zipFilePath, String destDirectory) throws IOException {
        File destFolder = new File(destDirectory);
        if (!destFolder.exists()) {
            // mkdir creates only the last level, so the parent of destDirectory must already
            // exist.
            destFolder.mkdir();
        }
        // The trailing separator stops a sibling such as "/dest2" from passing a check for
        // "/dest".
        String destCanonical = destFolder.getCanonicalPath() + File.separator;

        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath));
        ZipEntry zipEntry = zipInputStream.getNextEntry();

        while (zipEntry != null) {
            String filePath = destDirectory + File.separator + zipEntry.getName();

            // reject entries that would resolve outside the destination directory
            if (!new File(filePath).getCanonicalPath().startsWith(destCanonical)) {
                zipInputStream.close();
                throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
            }

            if (!zipEntry.isDirectory()) {
                // if the entry is a file, extracts it
                extractFile(zipInputStream, filePath);
            } else {
                // if the entry is a directory, make the directory
                File folder = new File(filePath);
                // Only one level is created, and extractFile makes no parent folders. A file's
                // directory entry must therefore come before the file in the archive.
                folder.mkdir();
            }
            zipInputStream.closeEntry();
            zipEntry = zipInputStream.getNextEntry();
        }
        zipInputStream.close();
    }

    /**
     * Extracts a zip entry to a directory.
     * @param zipInputStream
     * @param filePath
     * @throws IOException
     */
    private void extractFile(ZipInputStream zipInputStream, String filePath) throws IOException {
        // An existing file at this path is overwritten. Data is copied in BUFFER_SIZE chunks of
        // 4096 bytes.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
        byte[] bytesIn = new byte[BUFFER_SIZE];
        int read;
        while ((read = zipInputStream.read(bytesIn)) != -1) {
            bos.write(bytesIn, 0, read);
        }
        bos.close();
    }
}
