/*
 * Copies bytes into a destination file, either from another file or from an app asset. The two
 * stream copies always write dst, while copyFile refuses to overwrite and deletes a partial
 * destination if the copy fails.
 */
package uk.co.mivavan.music.strumpypro;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileUtilities {

    /**
     * Reads in 1024-byte chunks until read returns -1; FileOutputStream creates or truncates dst
     * before the first write.
     */
    static public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Returns false without writing if destFile already exists; otherwise it creates the file,
     * copies the whole source through file channels and returns true.
     */
    static public Boolean copyFile(File sourceFile, File destFile) throws IOException {
        if(!destFile.exists()) {
            destFile.createNewFile();
        }
        else
            return false;

        FileChannel source= null;
        FileChannel destination= null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        catch (IOException e) {
            // The destination was made above, so a failed copy removes it again.
            destFile.delete();
            throw e;
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
        return true;
    }

    static public void copy(AssetManager as, String src, File dst) throws IOException {
        // src is a path inside the app's assets, opened through the given AssetManager; dst is
        // created or truncated.
        InputStream in = as.open(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

}
