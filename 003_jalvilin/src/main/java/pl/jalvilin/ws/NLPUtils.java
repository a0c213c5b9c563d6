package pl.jalvilin.ws;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NLPUtils {

    public static final long MAX_Length = Long.MAX_VALUE;
    public static String homePath = "/samba";
    public static final String dspaceNSF = "/public-dspace";


    public static String addHomePath(String inpath) throws Exception {
        String path = homePath + inpath;
        try {
            // Normalizing removes "." and ".." segments, so "/users/../x" becomes "/samba/x",
            // while "/../etc" becomes "/etc" and fails the prefix check below.
            path = new URI(path).normalize().getPath();
            if (!path.startsWith(homePath))
                throw new Exception("Wrong path: " + inpath);
        } catch (URISyntaxException ex) {
            Logger.getLogger(NLPUtils.class.getName()).log(Level.SEVERE, "Wrong path " + inpath, ex);
            throw new Exception("Wrong path: " + inpath);
        }
        return path;
    }

    /**
     * Reverses addHomePath: "/samba/users/a" returns "/users/a"; any path outside homePath throws.
     */
    public static String hideHomePath(String inpath) throws Exception {
        if (inpath.startsWith(homePath)) {
            return inpath.substring(homePath.length());
        } else {
            throw new Exception("Wrong path: " + inpath);
        }
    }

    public static String converPath(String filePath) {
        // This must run before the backslash replace, because it matches the backslash form of the
        // prefix.
        filePath = filePath.replace("c:\\samba\\users\\default\\", "/samba/users/default/");
        filePath = filePath.replace('\\', '/');
        return filePath;
    }

    public static void saveURL(String url, String filePath) throws Exception {
        Date startReading = new Date();
        int maxcount = 4;
        // Allows up to four attempts; a malformed URL throws at once without retrying, and a null
        // filePath does nothing.
        int count = maxcount;
        if (filePath != null) {
            while (count > 0) {
                try {
                    URL website = new URL(url);
                    ReadableByteChannel rbc = Channels.newChannel(website.openStream());
                    FileOutputStream fos = new FileOutputStream(filePath);
                    fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                    // Setting the counter to zero is what ends the loop after a successful
                    // transfer.
                    count = 0;
                } catch (MalformedURLException ex) {
                    org.apache.log4j.Logger.getLogger(NLPUtils.class.getName()).log(org.apache.log4j.Level.WARN, "Wrong URL", ex);
                    throw new Exception("Wrong URL " + url);
                } catch (IOException ex) {
                    org.apache.log4j.Logger.getLogger(NLPUtils.class.getName()).log(org.apache.log4j.Level.WARN, "URL saving problem: " + url + ", attempt " + (maxcount - count + 1), ex);
                    count--;
                    if(count<=0)
                        throw new Exception("Problems with saving data from: " + url);
                    try {
                        // Random backoff grows with each failure: 200 to 1199 ms after the first,
                        // up to 2199 ms after the third; the fourth failure throws instead.
                        Thread.sleep( 200 + (int)(Math.random() *  500 * ( maxcount - count + 1)) );
                    } catch (InterruptedException ex1) {
                        org.apache.log4j.Logger.getLogger(NLPUtils.class.getName()).log(org.apache.log4j.Level.FATAL, null, ex1);
                    }
                }
            }
        }
    }

    public static void unzipFile(String inputfileID, String destDirectory, List<String> fileIDs, List<String> fileNames) throws Exception {
        new File(destDirectory).mkdirs();
        // Entry names are decoded as CP437 unless an entry sets the ZIP UTF-8 flag.
        Charset charset = Charset.forName("CP437");
        ZipFile file = new ZipFile(inputfileID, charset);
        try {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String filePath = destDirectory + File.separator + entry.getName();
                // reject entries that would land outside the target directory
                if (!new File(filePath).getCanonicalPath().startsWith(new File(destDirectory).getCanonicalPath() + File.separator))
                    throw new IOException("Entry outside target directory: " + entry.getName());
                String extension = "";
                int i = entry.getName().lastIndexOf('.');
                // A name whose only dot is at index 0 has no extension.
                if (i > 0)
                    extension = entry.getName().substring(i + 1);
                // Nested .zip entries are not written out. fileIDs and fileNames grow together, so
                // equal indexes describe the same entry.
                if (!entry.isDirectory() & !extension.equals("zip")) {
                    // if the entry is a file, extracts it
                    extractFile(file.getInputStream(entry), filePath);
                    fileIDs.add(filePath);
                    String name = entry.getName().replace(File.separator, "%");
                    fileNames.add(name);
                } else {
                    // directories and nested zip archives get a directory at their path
                    File dir = new File(filePath);
                    dir.mkdirs();
                }
            }
        } catch (Exception e) {
            org.apache.log4j.Logger.getLogger(NLPUtils.class.getName()).log(org.apache.log4j.Level.FATAL, "Problems in unziping:" + inputfileID, e);
            // The original cause is only logged, so callers see a generic message.
            throw new Exception("Problems in unziping");
        } finally {
            file.close();
        }
    }

    /**
     * Extracts a zip entry (file entry)
     *
     * @param is
     * @param filePath
     * @throws IOException
     */
    private static void extractFile(InputStream is, String filePath) throws IOException {
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(filePath));
        byte[] buf = new byte[4096];
        int r;
        while ((r = is.read(buf)) != -1) {
            os.write(buf, 0, r);
        }
        os.flush();
        os.close();
        // Also closes the stream passed in, so callers must not reuse it.
        is.close();
    }

    public static boolean isDir(String filePath) {
        return new File(filePath).isDirectory();
    }

}
