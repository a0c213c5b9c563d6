/*
 * Stand-in for the Token class of the g419 (Liner2) corpus library, which no registry serves.
 * Attributes: 0 is orth, 1 is base, 2 is ctag.
 */
package g419.corpus.structure;

import java.util.Arrays;
import java.util.List;

public class Token {

	private final List<String> attributes;
	private boolean noSpaceAfter = false;

	public Token(String orth, String base, String ctag) {
		attributes = Arrays.asList(orth, base, ctag);
	}

	public String getAttributeValue(int index) {
		return attributes.get(index);
	}

	public boolean getNoSpaceAfter() {
		return noSpaceAfter;
	}

	public void setNoSpaceAfter(boolean noSpaceAfter) {
		this.noSpaceAfter = noSpaceAfter;
	}
}
