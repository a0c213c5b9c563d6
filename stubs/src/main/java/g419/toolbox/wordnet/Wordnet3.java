/*
 * Plain stand-in for the Wordnet3 reader of the g419 (Liner2) library, which no registry serves:
 * it keeps the path it is given and reads nothing.
 */
package g419.toolbox.wordnet;

public class Wordnet3 {

	private final String path;

	public Wordnet3(String path) {
		this.path = path;
	}
}
