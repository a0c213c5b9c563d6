/*
 * Reads the first document of a CCL file and appends one tab-separated line per sentence holding
 * any nam_loc chunk: the sentence id, then each chunk's text built from token attribute 1, with
 * spaces set by the no-space-after flag.
 */
package pl.jalvilin.converter;

import g419.corpus.io.reader.AbstractDocumentReader;
import g419.corpus.io.reader.ReaderFactory;
import g419.corpus.structure.Annotation;
import g419.corpus.structure.Document;
import g419.corpus.structure.Sentence;
import g419.corpus.structure.Token;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashSet;

import org.json.JSONObject;

public class Ccl2Loc {

	public void process(String fileIn, String fileOut, JSONObject options) throws Exception {

		PrintStream out = new PrintStream (new FileOutputStream(fileOut, true));
		try {
			AbstractDocumentReader reader = ReaderFactory.get().getStreamReader(fileIn, "ccl");
			Document ps;
			try {
				ps = reader.nextDocument();
			} finally {
				reader.close();
			}
			for (Sentence  sent : ps.getSentences()) {
				// Reset for each sentence; the id is printed only before the first match and the
				// newline only when there was one, so sentences without nam_loc produce no line.
				int id=0;
				LinkedHashSet<Annotation> anlist = sent.getChunks();
				for (Annotation anot : anlist) {
					if (anot.getType().equals("nam_loc")) {
						if (id==0){
							out.print(sent.getId());
						}
						out.print("\t");
						boolean space_before = false;
						// Begin and end are inclusive token indices into the chunk's sentence.
						for (int i=anot.getBegin();i<=anot.getEnd();i++){
							Token t = anot.getSentence().getTokens().get(i);
							if (space_before) out.print(" ");
							out.print(t.getAttributeValue(1));
							space_before = !(t.getNoSpaceAfter());
						}
						id++;
					}
				}
				if (id >= 1){
					out.print("\n");
				}
			}
			out.flush();
		} finally {
			out.close();
		}

	}

	public static void main(String[] args) throws Exception {
		new Ccl2Loc().process("1.ccl", "out.csv", new JSONObject());
	}

}
