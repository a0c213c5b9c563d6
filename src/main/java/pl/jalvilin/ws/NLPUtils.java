/*
 * Provides static file helpers for one storage root. New files get a random id under the home
 * directory. Ids are paths relative to homePath, e.g. /users/default/ followed by a UUID, and
 * become real paths once homePath is prefixed. Content can be written from text, bytes, streams,
 * URLs or zip archives. saveURL, unzipFile and readFileBinary take real paths rather than ids. The
 * mutable static fields are shared by every caller in the JVM.
 */
package pl.jalvilin.ws;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pl.jalvilin.ws.nlprest.NLPToolException;

public class NLPUtils {

    public final static long MAX_Length = Long.MAX_VALUE;
    public static String homePath = "/samba";
    public static String home = "/users/default/";
    /**
     * Computed once, at class initialization; assigning homePath or home later does not change it.
     */
    public static String homeDefault = homePath + home;
    public static final String dspaceNSF = "/public-dspace";

    /**
     * Returns a new id only; no file is created here.
     */
    public static String booking() {
        return home + bookingID();
    }

    public static String bookingID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Writes text in the platform default charset to homePath plus a new id, and returns the id.
     * An IO failure is logged and rethrown as NLPToolException.
     */
    public static String saveText(String txt) throws NLPToolException {
        String fileID = booking();
        if (fileID != null) {
            File file = new File(homePath + fileID);
            try (FileWriter fileWriter = new FileWriter(file);
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                bufferedWriter.write(txt);
            } catch (IOException ex) {
                Logger.getLogger(NLPUtils.class.getName())
                        .log(Level.SEVERE, "Problems in file writing: " + fileID, ex);
                throw new NLPToolException();
            }
        }
        return fileID;
    }

    public static String saveBinary(byte[] data) throws NLPToolException {
        String fileID = booking();
        if (fileID != null) {
            File file = new File(homePath + fileID);
            try (FileOutputStream fileWriter = new FileOutputStream(file)) {
                fileWriter.write(data);
            } catch (IOException ex) {
                Logger.getLogger(NLPUtils.class.getName())
                        .log(Level.SEVERE, "file: " + fileID, ex);
                throw new NLPToolException();
            }
        }
        return fileID;
    }

    /**
     * Copies the stream in 1024-byte chunks until end of stream. The input stream is not closed
     * here, so the caller keeps ownership of it.
     */
    public static String saveBinary(InputStream stream) throws NLPToolException {
        String fileID = booking();
        if (fileID != null) {
            File file = new File(homePath + fileID);
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] bytes = new byte[1024];
                int read;
                while ((read = stream.read(bytes)) != -1) {
                    out.write(bytes, 0, read);
                }
                out.flush();
                out.close();
            } catch (IOException ex) {
                Logger.getLogger(NLPUtils.class.getName())
                        .log(Level.SEVERE, "file " + fileID, ex);
                throw new NLPToolException();
            }
        }
        return fileID;
    }

    /**
     * Resolves the id through addHomePath and returns every line followed by \n, so a last line
     * without a newline gains one. Any failure, including a path outside home, is logged and ends
     * in a new NLPToolException.
     */
    public static StringBuilder readFile(String fileID) throws NLPToolException {
        StringBuilder st = new StringBuilder();
        try {
            File file = new File(addHomePath(fileID));
            FileReader fileReader = new FileReader(file);
            try (BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    st.append(line).append('\n');
                }
                return st;
            } catch (IOException ex) {
                Logger.getLogger(NLPUtils.class.getName())
                        .log(Level.SEVERE, null, ex.getMessage());
                throw new NLPToolException();
            }
        } catch (Exception ex) {
            Logger.getLogger(NLPUtils.class.getName())
                    .log(Level.SEVERE, fileID + "not found", ex.getMessage());
        }
        throw new NLPToolException();
    }

    /**
     * Reads the path as given, without prefixing homePath.
     */
    public static byte[] readFileBinary(String fileID) throws NLPToolException {
        try {
            return Files.readAllBytes(Paths.get(fileID));
        } catch (Exception ex) {
            Logger.getLogger(NLPUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        throw new NLPToolException("Problem with reading file");
    }

    /**
     * Joins homePath and the id, then normalizes . and .. segments. The result must be homePath or
     * lie below it, e.g. /../etc becomes /etc and throws.
     */
    public static String addHomePath(String inpath) throws Exception {
        String path = homePath + inpath;
        String normalized;
        try {
            normalized = Paths.get(path).normalize().toString();
            // the result must stay inside the home directory itself, not a sibling sharing its prefix
            if (!(normalized.equals(homePath) || normalized.startsWith(homePath + "/"))) {
                throw new Exception("Wrong path: " + inpath);
            }
        } catch (InvalidPathException ex) {
            Logger.getLogger(NLPUtils.class.getName()).
                    log(Level.SEVERE, "Wrong path " + inpath, ex);
            throw new Exception("Wrong path: " + inpath);
        }
        return normalized;
    }

    /**
     * Reverses addHomePath for paths starting with homePath, e.g. /samba/users/x gives /users/x.
     * Any other path throws.
     */
    public static String hideHomePath(String inpath) throws Exception {
        if (inpath.startsWith(homePath)) {
            return inpath.substring(homePath.length());
        }
        throw new Exception("Wrong path: " + inpath);
    }

    /**
     * Maps the fixed Windows root to the Unix one, then turns every remaining backslash into a
     * slash, e.g. a\b becomes a/b.
     */
    public static String converPath(String filePath) {
        filePath = filePath.replace("c:\\samba\\users\\default\\", "/samba/users/default/");
        filePath = filePath.replace('\\', '/');
        return filePath;
    }

    /**
     * Downloads url into filePath, trying up to four times; a null filePath does nothing. A
     * malformed URL fails at once. An IO error waits a random time and retries, and the fourth IO
     * error throws.
     */
    public static void saveURL(String url, String filePath) throws Exception {
        int maxcount = 4;
        int count = maxcount;
        if (filePath != null) {
            while (count > 0) {
                try {
                    URL website = new URL(url);
                    try (ReadableByteChannel rbc = Channels.newChannel(website.openStream());
                            FileOutputStream fos = new FileOutputStream(filePath)) {
                        fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                    }
                    // Setting count to 0 ends the loop after a successful download.
                    count = 0;
                } catch (MalformedURLException ex) {
                    org.apache.log4j.Logger.getLogger(NLPUtils.class.getName())
                            .log(org.apache.log4j.Level.WARN, "Wrong URL", ex);
                    throw new Exception("Wrong URL " + url);
                } catch (IOException ex) {
                    org.apache.log4j.Logger.getLogger(NLPUtils.class.getName())
                            .log(org.apache.log4j.Level.WARN,
                                    "URL saving problem: " + url + ", attempt "
                                    + (maxcount - count + 1),
                                    ex);
                    if (--count <= 0) {
                        throw new Exception("Problems with saving data from: " + url);
                    }
                    try {
                        // The wait grows with each attempt: after the first failure count is 3,
                        // giving 200 to 1199 ms; after the second, 200 to 1699 ms; after the
                        // third, 200 to 2199 ms.
                        Thread.sleep((int) (Math.random() * 500.0 * (maxcount - count + 1)) + 200);
                    } catch (InterruptedException ex1) {
                        org.apache.log4j.Logger.getLogger(NLPUtils.class.getName())
                                .log(org.apache.log4j.Level.FATAL, null, ex1);
                    }
                }
            }
        }
    }

    /**
     * Extracts every file entry into destDirectory. Each extracted path is appended to fileIDs and
     * its entry name to fileNames, so the two lists stay index-aligned.
     */
    public static void unzipFile(String inputfileID, String destDirectory, List<String> fileIDs, List<String> fileNames) throws Exception {
        File destDir = new File(destDirectory);
        destDir.mkdirs();

        // Entry names without the UTF-8 flag are decoded as CP437, the zip format's legacy name
        // encoding.
        Charset charset = Charset.forName("CP437");
        ZipFile file = new ZipFile(inputfileID, charset);
        try {
            String canonicalDest = destDir.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String filePath = destDirectory + File.separator + entry.getName();
                // reject entries that would land outside the destination directory
                if (!new File(filePath).getCanonicalPath().startsWith(canonicalDest)) {
                    throw new Exception("Entry outside of destination: " + entry.getName());
                }
                String extension = "";
                // The extension is the text after the last dot, unless the dot comes first:
                // a.b.zip gives zip, while .zip gives none.
                int i = entry.getName().lastIndexOf('.');
                if (i > 0) {
                    extension = entry.getName().substring(i + 1);
                }
                if (!entry.isDirectory() & !extension.equals("zip")) {
                    // Parent directories are made here because an archive may list files without
                    // separate directory entries.
                    new File(filePath).getParentFile().mkdirs();
                    extractFile(file.getInputStream(entry), filePath);
                    fileIDs.add(filePath);
                    // On Unix the separator is /, so a/b.txt is listed as a%b.txt.
                    String name = entry.getName().replace(File.separator, "%");
                    fileNames.add(name);
                } else {
                    // directories and nested zip archives get a directory at their path
                    File dir = new File(filePath);
                    dir.mkdirs();
                }
            }
        } catch (Exception e) {
            // Any failure, including an entry outside the destination, is logged and replaced by a
            // generic exception. Files already extracted stay on disk and in both lists.
            org.apache.log4j.Logger.getLogger(NLPUtils.class.getName())
                    .log(org.apache.log4j.Level.FATAL, "Problems in unziping:" + inputfileID, e);
            throw new Exception("Problems in unziping");
        } finally {
            // Closes the archive on success and failure alike.
            file.close();
        }
    }

    private static void extractFile(InputStream is, String filePath) throws IOException {
        int BUFFER_SIZE = 4096;
        // The resource list closes the passed entry stream as well as the output file.
        try (is; BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(filePath))) {
            int r;
            byte[] buf = new byte[BUFFER_SIZE];
            while ((r = is.read(buf)) != -1) {
                os.write(buf, 0, r);
            }
            os.flush();
        }
    }

    /**
     * Takes a real path, not an id.
     */
    public static boolean isDir(String filePath) {
        return new File(filePath).isDirectory();
    }
}
