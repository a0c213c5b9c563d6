/*
 * Plain stand-in for the spatial relation recognizer of the g419 (Liner2) library, which no
 * registry serves. It records a frame for each preposition (ctag prep...) followed in its sentence
 * by a noun (ctag subst...): the sentence id and the base forms of both.
 */
package g419.spatial.tools;

import g419.corpus.structure.Document;
import g419.corpus.structure.Sentence;
import g419.corpus.structure.Token;
import g419.liner2.api.tools.parser.MaltParser;
import g419.toolbox.wordnet.Wordnet3;

import java.util.List;

import org.json.JSONObject;

public class SpatialRelationRecognizer {

	public SpatialRelationRecognizer(MaltParser malt, Wordnet3 wordnet) {
	}

	public void recognizeInPlace(Document document) {
		for (Sentence sentence : document.getSentences()) {
			List<Token> tokens = sentence.getTokens();
			for (int i = 0; i < tokens.size(); i++) {
				if (!tokens.get(i).getAttributeValue(2).startsWith("prep")) {
					continue;
				}
				for (int j = i + 1; j < tokens.size(); j++) {
					if (tokens.get(j).getAttributeValue(2).startsWith("subst")) {
						JSONObject frame = new JSONObject();
						frame.put("sentence", sentence.getId());
						frame.put("preposition", tokens.get(i).getAttributeValue(1));
						frame.put("noun", tokens.get(j).getAttributeValue(1));
						document.getFrames().add(frame);
						break;
					}
				}
			}
		}
	}
}
