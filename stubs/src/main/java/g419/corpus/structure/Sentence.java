/*
 * Stand-in for the Sentence class of the g419 (Liner2) corpus library, which no registry serves.
 */
package g419.corpus.structure;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class Sentence {

	private final String id;
	private final List<Token> tokens = new ArrayList<>();
	private final LinkedHashSet<Annotation> chunks = new LinkedHashSet<>();

	public Sentence(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public List<Token> getTokens() {
		return tokens;
	}

	public LinkedHashSet<Annotation> getChunks() {
		return chunks;
	}
}
