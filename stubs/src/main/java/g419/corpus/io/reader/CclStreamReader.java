/*
 * Stand-in for the CCL reader of the g419 (Liner2) corpus library, which no registry serves.
 * A file is one document: its sentences, their tokens (orth, base, ctag of the disamb lex) and,
 * for each channel, one annotation for each run of tokens with the same non-zero number.
 */
package g419.corpus.io.reader;

import g419.corpus.structure.Annotation;
import g419.corpus.structure.Document;
import g419.corpus.structure.Sentence;
import g419.corpus.structure.Token;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CclStreamReader extends AbstractDocumentReader {

	private final InputStream input;
	private boolean read = false;

	public CclStreamReader(InputStream input) {
		this.input = input;
	}

	@Override
	public Document nextDocument() throws Exception {
		if (read) {
			return null;
		}
		read = true;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// ccl.dtd named by the DOCTYPE is not at hand
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		NodeList sentences = factory.newDocumentBuilder().parse(input).getElementsByTagName("sentence");
		Document document = new Document();
		for (int s = 0; s < sentences.getLength(); s++) {
			document.getSentences().add(readSentence((Element) sentences.item(s)));
		}
		return document;
	}

	private Sentence readSentence(Element element) {
		Sentence sentence = new Sentence(element.getAttribute("id"));
		List<Token> tokens = sentence.getTokens();
		// channel -> token index -> number
		Map<String, Map<Integer, Integer>> channels = new LinkedHashMap<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals("ns") && !tokens.isEmpty()) {
				tokens.get(tokens.size() - 1).setNoSpaceAfter(true);
			} else if (node.getNodeName().equals("tok")) {
				Element tok = (Element) node;
				NodeList lexes = tok.getElementsByTagName("lex");
				Element lex = lexes.getLength() > 0 ? (Element) lexes.item(0) : tok;
				for (int i = 0; i < lexes.getLength(); i++) {
					if (((Element) lexes.item(i)).getAttribute("disamb").equals("1")) {
						lex = (Element) lexes.item(i);
					}
				}
				NodeList anns = tok.getElementsByTagName("ann");
				for (int i = 0; i < anns.getLength(); i++) {
					Element ann = (Element) anns.item(i);
					channels.computeIfAbsent(ann.getAttribute("chan"), k -> new HashMap<>())
							.put(tokens.size(), Integer.parseInt(ann.getTextContent().trim()));
				}
				tokens.add(new Token(text(tok, "orth"), text(lex, "base"), text(lex, "ctag")));
			}
		}
		List<Annotation> annotations = new ArrayList<>();
		for (Map.Entry<String, Map<Integer, Integer>> channel : channels.entrySet()) {
			int begin = 0;
			for (int i = 1; i <= tokens.size(); i++) {
				int previous = channel.getValue().getOrDefault(i - 1, 0);
				if (i == tokens.size() || channel.getValue().getOrDefault(i, 0) != previous) {
					if (previous != 0) {
						annotations.add(new Annotation(channel.getKey(), begin, i - 1, sentence));
					}
					begin = i;
				}
			}
		}
		annotations.sort(Comparator.comparingInt(Annotation::getBegin));
		sentence.getChunks().addAll(annotations);
		return sentence;
	}

	private static String text(Element element, String name) {
		NodeList list = element.getElementsByTagName(name);
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
	}

	@Override
	public void close() throws Exception {
		input.close();
	}
}
