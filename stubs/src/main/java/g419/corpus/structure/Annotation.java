/*
 * Stand-in for the Annotation class of the g419 (Liner2) corpus library, which no registry
 * serves: a run of tokens of one sentence, begin and end inclusive, with the channel as its type.
 */
package g419.corpus.structure;

public class Annotation {

	private final String type;
	private final int begin;
	private final int end;
	private final Sentence sentence;

	public Annotation(String type, int begin, int end, Sentence sentence) {
		this.type = type;
		this.begin = begin;
		this.end = end;
		this.sentence = sentence;
	}

	public String getType() {
		return type;
	}

	public int getBegin() {
		return begin;
	}

	public int getEnd() {
		return end;
	}

	public Sentence getSentence() {
		return sentence;
	}
}
