package pl.jalvilin.ws.nlprest;

public class NLPToolException extends java.lang.Exception {

    /**
     * Creates a new instance of <code>NLPToolException</code> without detail
     * message.
     */
    public NLPToolException() {
    }

    /**
     * Constructs an instance of <code>NLPToolException</code> with the specified detail message.
     * @param txt the detail message.
     */
    public NLPToolException(String txt) {
        super(txt);
    }
}
