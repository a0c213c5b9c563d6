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


  /**
   * Prefixes homePath, normalizes, and rejects results outside it. For example, "/../etc"
   * normalizes to "/etc" and throws.
   */
  public static String addHomePath(String inpath) throws Exception {
    String path = homePath + inpath;
    String normalized;
    try {
      normalized = new URI(path).normalize().getPath();
      if (!normalized.startsWith(homePath)) {
        throw new Exception("Wrong path: " + inpath);
      }
    } catch (URISyntaxException ex) {
      Logger.getLogger(NLPUtils.class.getName()).log(Level.SEVERE, "Wrong path " + inpath, ex);
      throw new Exception("Wrong path: " + inpath);
    }
    path = normalized;
    return path;
  }
  
  /**
   * Inverse of addHomePath. Throws if the path does not start with homePath.
   */
  public static String hideHomePath(String inpath) throws Exception {
    if(inpath.startsWith(homePath)){
    return inpath.substring(homePath.length());
    }
    throw new Exception("Wrong path: " + inpath);
  }

  public static String converPath(String filePath) {
    // Maps the Windows default users share onto its Unix path, then turns every backslash into a
    // slash.
    filePath = filePath.replace("c:\\samba\\users\\default\\", "/samba/users/default/");
    filePath = filePath.replace('\\', '/');
    return filePath;
  }

  /**
   * Makes up to 4 attempts. A malformed URL fails at once, while IO errors are retried. A null
   * filePath does nothing.
   */
  public static void saveURL(String url, String filePath) throws Exception {
    Date start = new Date();
    int maxcount = 4;
    int count = maxcount;
    if (filePath != null) {
      while (count > 0) {
        try {
          URL website = new URL(url);
          ReadableByteChannel rbc = Channels.newChannel(website.openStream());
          FileOutputStream fos = new FileOutputStream(filePath);
          try {
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
          } finally {
            fos.close();
            rbc.close();
          }
          count = 0;
        } catch (MalformedURLException ex) {
          org.apache.log4j.Logger.getLogger(NLPUtils.class.getName()).log(org.apache.log4j.Level.WARN, "Wrong URL", ex);
          throw new Exception("Wrong URL " + url);
        } catch (IOException ex) {
          org.apache.log4j.Logger.getLogger(NLPUtils.class.getName()).log(org.apache.log4j.Level.WARN, "URL saving problem: " + url + ", attempt " + (maxcount - count + 1), ex);
          count--;
          // all attempts used up
          if (count <= 0) {
            throw new Exception("Problems with saving data from: " + url);
          }
          try {
            // Randomized backoff that grows with each attempt. After the first failure the factor
            // is 2, giving 200–1200 ms. After the third it is 4, giving 200–2200 ms. An interrupt
            // is logged and retrying continues.
            Thread.sleep((int) (Math.random() * 500. * (maxcount - count + 1)) + 200);
          } catch (InterruptedException ex1) {
            org.apache.log4j.Logger.getLogger(NLPUtils.class.getName()).log(org.apache.log4j.Level.FATAL, null, ex1);
          }
        }
      }
    }
  }

  /**
   * Appends each extracted path and its entry name to fileIDs and fileNames at the same position.
   * Entries ending in .zip are not extracted; like directory entries, a directory is created at
   * their path instead.
   */
  public static void unzipFile(String inputfileID, String destDirectory, List<String> fileIDs, List<String> fileNames) throws Exception {
    // create output directory if it doesn't exist
    File fd = new File(destDirectory);
    fd.mkdirs();

    // CP437 is the zip format's default encoding for entry names that lack the UTF-8 flag.
    Charset charset = Charset.forName("CP437");
    ZipFile file = new ZipFile(inputfileID, charset);
    try {
      String destCanonical = fd.getCanonicalPath() + File.separator;
      Enumeration<? extends ZipEntry> entries = file.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();

        String filePath = destDirectory + File.separator + entry.getName();
        // reject entries that would land outside the destination directory
        if (!new File(filePath).getCanonicalPath().startsWith(destCanonical)) {
          throw new Exception("Wrong entry: " + entry.getName());
        }
        String extension = "";
        int i = entry.getName().lastIndexOf('.');
        if (i > 0) {
          extension = entry.getName().substring(i + 1);
        }
        if (!entry.isDirectory() & !extension.equals("zip")) {
          extractFile(file.getInputStream(entry), filePath);

          fileIDs.add(filePath);
          // File separators in the entry name become "%".
          String name = entry.getName().replace(File.separator, "%");
          fileNames.add(name);
        } else {
          File dir = new File(filePath);
          dir.mkdirs();
        }
      }
    } catch (Exception e) {
      // Any failure, including an entry that escapes the destination, is rethrown with a generic
      // message. Files already extracted are left in place.
      org.apache.log4j.Logger.getLogger(NLPUtils.class
              .getName()).log(org.apache.log4j.Level.FATAL, "Problems in unziping:" + inputfileID, e);
      throw new Exception("Problems in unziping");
    } finally {
      // close the ZipFile
      file.close();
    }

  }

  /**
   * Closes both streams, so the caller must not reuse is.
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
    is.close();
  }

  public static boolean isDir(String filePath) {
    return new File(filePath).isDirectory();
  }
}
