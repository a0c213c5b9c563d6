/*
 * Recognizes spatial relations in documents as a worker. static_init reads the tool paths into
 * static fields, init builds the wordnet, parser and recognizer from them, and each process call
 * streams documents from a "tei:gz" reader through the recognizer into a "json-frames" writer.
 */
package pl.jalvilin.spatial;

import g419.corpus.io.reader.AbstractDocumentReader;
import g419.corpus.io.reader.ReaderFactory;
import g419.corpus.io.writer.AbstractDocumentWriter;
import g419.corpus.io.writer.WriterFactory;
import g419.corpus.structure.Document;
import g419.liner2.api.tools.parser.MaltParser;
import g419.spatial.tools.SpatialRelationRecognizer;
import g419.toolbox.wordnet.Wordnet3;

import org.json.JSONObject;

import pl.jalvilin.lpmnservice.IniFile;
import pl.jalvilin.ws.worker.Service;
import pl.jalvilin.ws.worker.Worker;

public class Spatial extends Worker {

	/**
	 * Shared by all instances and read by init, so static_init must run before init.
	 */
	private static String wordnetPath;
	private static String maltparserModel;

	private Wordnet3 wordnet;
	private MaltParser malt;
	private SpatialRelationRecognizer recognizer;

	public static void main(final String[] args) {
		new Service(Spatial.class);
	}

	@Override
	public void static_init(final IniFile ini) throws Exception {
		// A missing key yields the literal path "error" here instead of an exception.
		wordnetPath = ini.getString("tool", "wordnet", "error");
		maltparserModel = ini.getString("tool", "maltparser", "error");
	}

	@Override
	public void init() throws Exception {
		wordnet = new Wordnet3(wordnetPath);
		malt = new MaltParser(maltparserModel);
		recognizer = new SpatialRelationRecognizer(malt, wordnet);
	}

	@Override
	public void process(final String fileIn, final String fileOut, final JSONObject options) throws Exception {
		AbstractDocumentReader reader = ReaderFactory.get().getStreamReader(fileIn, "tei:gz");
		AbstractDocumentWriter writer = null;
		try {
			writer = WriterFactory.get().getStreamWriter(fileOut, "json-frames");

			Document document = null;
			// Each document is annotated in place and written before the next is read.
			while ((document = reader.nextDocument()) != null) {
				recognizer.recognizeInPlace(document);
				writer.writeDocument(document);
			}
		} finally {
			// The writer stays null if opening it failed, yet the reader is still closed.
			if (writer != null) {
				writer.close();
			}
			reader.close();
		}
	}
}
