/*
 * Stand-in for the document writer of the g419 (Liner2) corpus library, which no registry serves.
 */
package g419.corpus.io.writer;

import g419.corpus.structure.Document;

public abstract class AbstractDocumentWriter {

	public abstract void writeDocument(Document document) throws Exception;

	public abstract void close() throws Exception;
}
