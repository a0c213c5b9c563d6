/*
 * Checks the any2txt worker end to end. The worker is started once per class. Each case uploads a
 * document, sends its path through Tool, and reads the text file named in the reply.
 */
package pl.jalvilin.any2txt;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.jalvilin.Programs;
import pl.jalvilin.ws.NLPUtils;
import pl.jalvilin.ws.nlprest.Tool;

public class ConverterTest {

    @BeforeClass
    public static void startWorker() throws Exception {
        Programs.start("any2txt", "pl.jalvilin.any2txt.Converter", "nlp_any2txt");
    }

    private static String any2txt(String id) throws Exception {
        Tool any2txt = new Tool("any2txt", Programs.connection());
        // Tool needs a full path, so the upload id gets the home path. The reply is the output
        // file's path, which is read directly.
        String result = any2txt.process(NLPUtils.addHomePath(id));
        any2txt.close();
        return new String(Files.readAllBytes(Paths.get(result)), "UTF-8").trim();
    }

    @Test
    public void eachDocumentGivesBackItsText() throws Exception {
        assertEquals("Text from a PDF file.", any2txt(Programs.upload("/any2txt/sample.pdf")));
        assertEquals("Text from a DOCX file.", any2txt(Programs.upload("/any2txt/sample.docx")));
        assertEquals("Text from an ODT file.", any2txt(Programs.upload("/any2txt/sample.odt")));
        assertEquals("Text from an HTML page.", any2txt(Programs.upload("/any2txt/sample.html")));
    }

    @Test
    public void formatAndPrivateUseCharactersAreStripped() throws Exception {
        // A soft hyphen, a zero width space and a private use character are spliced in. The
        // expected text is without them and trimmed, because the repeated text ends with a space.
        String text = "Plain text with a soft hyphen, a zero width space and a private use character. ".repeat(2);
        assertEquals(text.trim(), any2txt(NLPUtils.saveText(text.replace("Plain", "Pla\u00adin")
                .replace("with", "wi\u200bth").replace("use", "use\ue000"))));
    }
}
