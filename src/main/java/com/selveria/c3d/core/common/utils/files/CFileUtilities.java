/*
 * Static helpers for copying a stream, extracting a zip archive into a directory and deleting a
 * file tree. unzip reads entries in archive order and keeps only those whose canonical path lies
 * under the destination. It creates a directory for each kept directory entry and hands each kept
 * file entry to extractFile, which copies that entry's bytes through a buffer. deleteTempDir
 * removes a tree depth-first through the IFile abstraction.
 */
package com.selveria.c3d.core.common.utils.files;

import com.selveria.c3d.core.resource.IFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CFileUtilities {

    private static final int BUFFER_SIZE = 4096;

    public static void copyFile(OutputStream out, InputStream in) throws IOException {

        // Copies one byte per read call until the end of the stream.
        int aRead = in.read();

        while (aRead != -1) {
            out.write(aRead);
            aRead = in.read();
        }

        // Both streams are closed here, so neither can be used after the copy returns.
        in.close();
        out.close();

    }

    public static void unzip(String zipFilePath, String destDirectory) throws IOException {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdir();
        }
        // The trailing separator keeps a sibling such as /tmp/out2 from passing the prefix check
        // for /tmp/out.
        String destPath = destDir.getCanonicalPath() + File.separator;
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
        try {
            ZipEntry entry = zipIn.getNextEntry();

            while (entry != null) {
                String filePath = destDirectory + File.separator + entry.getName();
                // entries that would land outside the destination directory are skipped
                boolean inside = new File(filePath).getCanonicalPath().startsWith(destPath);
                if (inside && !entry.isDirectory())
                    extractFile(zipIn, filePath);
                else if (inside) {
                    File dir = new File(filePath);
                    dir.mkdir();
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        } finally {
            zipIn.close();
        }
    }

    private static void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
        try {
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read = 0;
            // Each read returns at most BUFFER_SIZE bytes of the current entry and -1 at its end,
            // so only the count actually read is written.
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        } finally {
            bos.close();
        }
    }

    public static void deleteTempDir(IFile file) throws Exception {

        if (file.isDirectory()) {
            IFile children[] = file.list();
            // A directory whose list is null or empty skips the loop and is deleted directly.
            if (children != null && (children.length > 0)) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i].isDirectory()) {
                        deleteTempDir(children[i]);
                    } else {
                        children[i].delete();
                    }
                }
            }
        }

        // The directory or file is now empty so delete it
        file.delete();
    }

}
