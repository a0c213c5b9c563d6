/*
 * Stand-in for the document reader of the g419 (Liner2) corpus library, which no registry serves.
 */
package g419.corpus.io.reader;

import g419.corpus.structure.Document;

public abstract class AbstractDocumentReader {

	/**
	 * The next document, or null at the end.
	 */
	public abstract Document nextDocument() throws Exception;

	public abstract void close() throws Exception;
}
