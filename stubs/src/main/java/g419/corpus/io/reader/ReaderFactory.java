/*
 * Stand-in for the reader factory of the g419 (Liner2) corpus library, which no registry serves.
 * "ccl" reads a CCL file. "tei:gz" is a plain stand-in: it reads a gzip-compressed document in
 * the same token XML as CCL, not TEI.
 */
package g419.corpus.io.reader;

import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

public class ReaderFactory {

	private static final ReaderFactory factory = new ReaderFactory();

	public static ReaderFactory get() {
		return factory;
	}

	public AbstractDocumentReader getStreamReader(String path, String format) throws Exception {
		if (format.equals("ccl")) {
			return new CclStreamReader(new FileInputStream(path));
		} else if (format.equals("tei:gz")) {
			return new CclStreamReader(new GZIPInputStream(new FileInputStream(path)));
		}
		throw new Exception("Unknown input format: " + format);
	}
}
