/*
 * Stand-in for the Document class of the g419 (Liner2) corpus library, which no registry serves.
 * The frames are what the SpatialRelationRecognizer stand-in finds.
 */
package g419.corpus.structure;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Document {

	private final List<Sentence> sentences = new ArrayList<>();
	private final List<JSONObject> frames = new ArrayList<>();

	public List<Sentence> getSentences() {
		return sentences;
	}

	public List<JSONObject> getFrames() {
		return frames;
	}
}
