/*
 * Packs a list of files into one zip archive and extracts archive contents to a single file path.
 * The constructor supplies the archive path and file list used by zip, while unzipSingleFile is
 * static and stands alone. Both return false instead of throwing, and they close their streams in
 * finally through closeQuietly.
 */
package de.pelralia.xtdroid.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    private String[] files;
    private String zipFile;

    public ZipUtil(String zipFile, String[] files) {
        this.files = files;
        this.zipFile = zipFile;
    }

    public static boolean unzipSingleFile(String strZipFile, String DestinationFile)
    {
        FileInputStream fis = null;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {

            fis = new FileInputStream(strZipFile);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            // Every file entry is written to the same DestinationFile, and each new entry
            // truncates it, so the last file entry in the archive is what remains.
            while ((ze = zis.getNextEntry()) != null) {
                // A directory entry creates directories at the DestinationFile path itself.
                if (ze.isDirectory()) {
                    File fmd = new File(DestinationFile);
                    fmd.mkdirs();
                    continue;
                }
                fout = new FileOutputStream(DestinationFile);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }
                fout.close();
                zis.closeEntry();
            }
            zis.close();
            return true;
        } catch (IOException e1) {
            String ss = e1.getLocalizedMessage();
            return false;

        } finally {
            closeQuietly(fout);
            closeQuietly(zis);
            closeQuietly(fis);
        }

    }

    public boolean zip() {
        BufferedInputStream origin = null;
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        try  {
            dest = new FileOutputStream(this.zipFile);
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[2048];

            // Entries are named after the last slash, e.g. /sdcard/a/log.txt becomes log.txt, so
            // equal base names from different folders give duplicate entry names, which
            // ZipOutputStream rejects by throwing.
            for (int i = 0; i < this.files.length; i++) {
                FileInputStream fi = new FileInputStream(this.files[i]);
                origin = new BufferedInputStream(fi, 2048);
                ZipEntry entry = new ZipEntry(files[i].substring(files[i]
                        .lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }

                origin.close();
            }

            out.close();
            dest.close();
            return true;
        } catch (Exception e) {
            String ww = e.getLocalizedMessage();
            return false;

        } finally {
            // origin refers to the most recently opened input, so an input left open by an
            // exception in the loop is closed here.
            closeQuietly(origin);
            closeQuietly(out);
            closeQuietly(dest);
        }
    }

    /**
     * Skips null and swallows IOException, so the finally blocks may pass streams that were never
     * opened or are already closed.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
