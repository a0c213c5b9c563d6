/*
 * Reads the first document of a CCL file and appends, per sentence, one tab-separated line for
 * each of three chunk types that occurs: the sentence id, the type, then each matching chunk's
 * text.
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

public class Ccl2Chronam {

	/**
	 * Prints nothing for a type with no match; id counts matches, so the prefix is written once
	 * before the first match and the newline only after at least one.
	 */
	private void add(String an, PrintStream out, LinkedHashSet<Annotation> anlist, Sentence sent){
		int id=0;
		for (Annotation anot : anlist) {
			if (anot.getType().equals(an)) {
				if (id==0){
					out.print(sent.getId()+"\t"+an);
				}
				out.print("\t");
				boolean space_before = false;
				for (int i=anot.getBegin();i<=anot.getEnd();i++){
					Token t = anot.getSentence().getTokens().get(i);
					if (space_before) out.print(" ");
					out.print(t.getAttributeValue(1));
					// A space goes before the next token unless this token is flagged as having no
					// space after.
					space_before = !(t.getNoSpaceAfter());
				}
				id++;
			}
		}
		if (id >= 1){
			out.print("\n");
		}

	}

	public void process(String fileIn, String fileOut, JSONObject options) throws Exception {

		// Opened in append mode, so repeated runs add lines to an existing file.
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
				LinkedHashSet<Annotation> anlist = sent.getChunks();
				add("nam", out, anlist, sent);
				add("nam_loc_gpe_city", out, anlist, sent);
				add("nam_loc_gpe_country", out, anlist, sent);
			}
			out.flush();
		} finally {
			out.close();
		}
	}


	public static void main(String[] args) throws Exception {
		new Ccl2Chronam().process("1.ccl", "out.csv", new JSONObject());
	}

}
