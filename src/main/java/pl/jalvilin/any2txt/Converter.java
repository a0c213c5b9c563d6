package pl.jalvilin.any2txt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.json.JSONObject;

import pl.jalvilin.lpmnservice.IniFile;
import pl.jalvilin.ws.worker.Service;
import pl.jalvilin.ws.worker.Worker;

/**
 * This is simple converter that uses Apache Tika capabilities to extract text
 * from "any" file.
 *
 * Input file is given as the first parameter of the 'process' method.
 * Output is written to the file given as the second parameter.
 * The third parameter is json description of the parameters of the service.
 * Note: may be null.
 */
public class Converter extends Worker {

    @Override
    public void init() throws Exception {
    }

    /**
     * Since we are not going to use special parameters we just ignore the
     * call and do nothing.
     * @param init
     * @throws java.lang.Exception
     */
    @Override
    public void static_init(final IniFile init) throws Exception {
    }


    /**
     * Method will process one particular document. Any exception generated
     * will be logged.
     *
     * @param fileIn is a full path to input file
     * @param fileOut is file into which output should be written
     * @param param is parameter for the service - ignored.
     */
    @Override
    public void process(final String fileIn,
            final String fileOut,
            final JSONObject param) {
        final File file = new File(fileIn);
        try {
            final Metadata metadata = new Metadata();
            // Given to Tika as a charset hint for input that declares no encoding of its own.
            metadata.set("Content-Encoding", "CP1250");
            final TikaInputStream inS = TikaInputStream.get(file, metadata);
            final Tika tika = new Tika();
            // 0xA00000 is 10,485,760 characters, not bytes; longer extracted text is cut off at
            // that length.
            tika.setMaxStringLength(0xA00000); //10MB
            String txt = tika.parseToString(inS, metadata);
            // Strips format, private-use, surrogate and unassigned characters, plus control codes
            // 0x00-0x09 and 0x11-0x1F; codes 0x0A-0x10, including line feed and carriage return,
            // are kept.
            final Pattern p = Pattern.compile("[\\p{Cf}\\p{Co}\\p{Cs}\\p{Cn}\\x00-\\x09\\x11-\\x1f]");
            txt = p.matcher(txt).replaceAll("");
            try {
                // FileWriter writes in the platform default charset, so output encoding follows
                // the JVM running it.
                final FileWriter fileWriter = new FileWriter(fileOut);
                try (final BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                    bufferedWriter.write(txt);
                }
                fileWriter.close();
            } catch (final IOException exception) {
                Logger.getLogger(Converter.class.getName()).log(Level.SEVERE,
                        "Problems with writing: " + fileOut, exception);
            }
        } catch (final FileNotFoundException ex) {
            // Must stay ahead of the IOException catch, since FileNotFoundException is a subclass
            // of it.
            Logger.getLogger(Converter.class.getName()).log(Level.WARNING,
                    "File not found", ex.getMessage());
        } catch (final IOException | TikaException ex) {
            Logger.getLogger(Converter.class.getName()).log(Level.WARNING,
                    "Porblems in Tika processing", ex.getMessage());
        }
    }

    public static void main(final String[] args) {
        new Service(Converter.class);
    }

}
