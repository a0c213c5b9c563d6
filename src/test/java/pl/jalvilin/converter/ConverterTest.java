/*
 * Checks the converter and spatial workers in three ways: through LPMN notations run by the lpmn
 * worker, directly through Tool, and through the converter package's command-line mains. LOC and
 * CHRONAM are the expected CSV outputs for the shared sample CCL resource. result runs a notation,
 * requires DONE and reads the first result file. The last two cases show how Tool reports a
 * worker's exception and a tool with no worker.
 */
package pl.jalvilin.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.jalvilin.Programs;
import pl.jalvilin.ws.NLPUtils;
import pl.jalvilin.ws.nlprest.Tool;

public class ConverterTest {

    static final String LOC = "s1\tBielsko-Biała\ns2\tPolska\tNiemcy\tnowy Jork\n";
    /**
     * One line per sentence and name type, tab separated, starting with the sentence id.
     */
    static final String CHRONAM = "s1\tnam\tJan\ns1\tnam_loc_gpe_city\tBielsko-Biała\n"
            + "s2\tnam_loc_gpe_city\tnowy Jork\ns2\tnam_loc_gpe_country\tPolska\tNiemcy\n";

    @BeforeClass
    public static void startWorkers() throws Exception {
        // Each start waits until its queue has a consumer, so the cases run only once all three
        // workers listen.
        Programs.start("lpmn", "pl.jalvilin.lpmnservice.LpmnWorker", "nlp_lpmn");
        Programs.start("converter", "pl.jalvilin.converter.Converter", "nlp_converter");
        Programs.start("spatial", "pl.jalvilin.spatial.Spatial", "nlp_spatial");
    }

    private static String result(String notation) throws Exception {
        JSONObject status = Programs.run(notation);
        assertEquals(status.toString(), "DONE", status.getString("status"));
        // The status value is an array of results. Only the first result's fileID is read, as a
        // path under the home folder.
        return Programs.read(status.getJSONArray("value").getJSONObject(0).getString("fileID"));
    }

    @Test
    public void chronamGivesALinePerSentenceAndType() throws Exception {
        String ccl = Programs.upload("/converter/sample.ccl");
        assertEquals(CHRONAM, result("file(" + ccl + ")|converter({\"type\":\"ccl2chronam\"})"));
    }

    @Test
    public void noTypeOrAnotherTypeGivesTheLocations() throws Exception {
        String ccl = Programs.upload("/converter/sample.ccl");
        // A missing type and an unknown type both fall back to the location lines.
        assertEquals(LOC, result("file(" + ccl + ")|converter"));
        assertEquals(LOC, result("file(" + ccl + ")|converter({\"type\":\"other\"})"));
    }

    @Test
    public void mainsTurn1CclIntoOutCsv() throws Exception {
        for (String main : new String[] {"Ccl2Loc", "Ccl2Chronam"}) {
            // Each main runs in its own temp folder, reads 1.ccl there and writes out.csv. Exit
            // code 0 is required before the file is compared.
            File folder = Files.createTempDirectory("ccl").toFile();
            Files.write(new File(folder, "1.ccl").toPath(), Programs.resource("/converter/sample.ccl"));
            assertEquals(0, Programs.exec(folder, "pl.jalvilin.converter." + main).waitFor());
            assertEquals(main.equals("Ccl2Loc") ? LOC : CHRONAM,
                    new String(Files.readAllBytes(new File(folder, "out.csv").toPath()), "UTF-8"));
        }
    }

    @Test
    public void spatialWritesTheFramesOfATeiGzDocument() throws Exception {
        // The id from booking names a file under the home path, which is written gzip-compressed
        // so that spatial gets compressed input.
        String id = NLPUtils.booking();
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(NLPUtils.homePath + id))) {
            out.write(Programs.resource("/converter/sample.ccl"));
        }
        // Both sides are parsed and printed again, so layout differences in the worker's output do
        // not matter.
        assertEquals(new JSONArray("[{\"sentence\":\"s1\",\"preposition\":\"w\",\"noun\":\"Bielsko\"},"
                + "{\"sentence\":\"s2\",\"preposition\":\"z\",\"noun\":\"Jork\"}]").toString(),
                new JSONArray(result("file(" + id + ")|spatial")).toString());
    }

    @Test
    public void aWorkerThatThrowsRepliesWithTheMessage() throws Exception {
        Tool converter = new Tool("converter", Programs.connection());
        try {
            // Parsing "not CCL" as XML fails in the worker. Service puts the exception message
            // into the reply's error field, and Tool throws it as its own message.
            converter.process(NLPUtils.addHomePath(NLPUtils.saveText("not CCL")));
            fail();
        } catch (Exception e) {
            assertEquals("Content is not allowed in prolog.", e.getMessage());
        } finally {
            converter.close();
        }
    }

    /**
     * Nothing consumes nlp_nosuch, so process waits the full 10 s. The 60 s limit bounds the test.
     */
    @Test(timeout = 60000)
    public void aToolWithoutAWorkerGivesUpAfterItsTimeout() throws Exception {
        Tool nosuch = new Tool("nosuch", Programs.connection());
        try {
            nosuch.process(NLPUtils.addHomePath(NLPUtils.saveText("x")));
            fail();
        } catch (Exception e) {
            assertEquals("No reply from nosuch in 10 s.", e.getMessage());
        } finally {
            nosuch.close();
        }
    }
}
