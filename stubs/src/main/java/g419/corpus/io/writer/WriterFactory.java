/*
 * Stand-in for the writer factory of the g419 (Liner2) corpus library, which no registry serves.
 * "json-frames" writes the frames of each document as one JSON array a line.
 */
package g419.corpus.io.writer;

import g419.corpus.structure.Document;

import java.io.FileOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;

public class WriterFactory {

	private static final WriterFactory factory = new WriterFactory();

	public static WriterFactory get() {
		return factory;
	}

	public AbstractDocumentWriter getStreamWriter(String path, String format) throws Exception {
		if (!format.equals("json-frames")) {
			throw new Exception("Unknown output format: " + format);
		}
		PrintStream out = new PrintStream(new FileOutputStream(path), false, "UTF-8");
		return new AbstractDocumentWriter() {
			@Override
			public void writeDocument(Document document) {
				out.println(new JSONArray(document.getFrames()));
			}

			@Override
			public void close() {
				out.close();
			}
		};
	}
}
