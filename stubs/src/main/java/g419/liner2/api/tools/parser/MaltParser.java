/*
 * Plain stand-in for the MaltParser wrapper of the g419 (Liner2) library, which no registry
 * serves: it keeps the path of its model and parses nothing.
 */
package g419.liner2.api.tools.parser;

public class MaltParser {

	private final String model;

	public MaltParser(String model) {
		this.model = model;
	}
}
