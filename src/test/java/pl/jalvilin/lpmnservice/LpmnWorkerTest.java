/*
 * Runs LPMN notations through the lpmn worker. It uses real any2txt and converter workers, and
 * CopyWorker stubs for the wcrft2 and liner2 queues. The cases check each input block, the out and
 * dir steps, error messages, replies to a replyTo queue, and the -test mode. The zip built once in
 * startWorkers holds the sample CCL under four names and is the corpus for every zip-based input.
 * done runs a notation and requires DONE; names checks that each result file is non-empty and
 * collects the result names in order.
 */
package pl.jalvilin.lpmnservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.QueueingConsumer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.jalvilin.Programs;
import pl.jalvilin.ws.NLPUtils;

public class LpmnWorkerTest {

    static byte[] zip;

    @BeforeClass
    public static void startWorkers() throws Exception {
        Programs.start("lpmn", "pl.jalvilin.lpmnservice.LpmnWorker", "nlp_lpmn");
        Programs.start("any2txt", "pl.jalvilin.any2txt.Converter", "nlp_any2txt");
        Programs.start("converter", "pl.jalvilin.converter.Converter", "nlp_converter");
        // The same CopyWorker class serves each stub queue from its own folder.
        Programs.start("stubs/wcrft2", "pl.jalvilin.stubs.CopyWorker", "nlp_wcrft2");
        Programs.start("stubs/liner2", "pl.jalvilin.stubs.CopyWorker", "nlp_liner2");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // inner.zip holds CCL bytes, not a zip, and the expected names below lack it. The
            // entry sub/c.ccl is expected back as sub%c.ccl.
            for (String name : new String[] {"a.ccl", "b.ccl", "inner.zip", "sub/c.ccl"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(Programs.resource("/converter/sample.ccl"));
            }
        }
        zip = bytes.toByteArray();
    }

    /**
     * The names of the results, after checking that each result file holds something.
     */
    private static List<String> names(JSONArray results) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            assertTrue(Programs.read(results.getJSONObject(i).getString("fileID")).length() > 0);
            names.add(results.getJSONObject(i).getString("name"));
        }
        return names;
    }

    private static JSONObject done(String notation) throws Exception {
        JSONObject status = Programs.run(notation);
        assertEquals(status.toString(), "DONE", status.getString("status"));
        return status;
    }

    @Test
    public void eachInputBlockFeedsAny2txtAndTheConverter() throws Exception {
        String ccl = Programs.upload("/converter/sample.ccl");
        String zipId = NLPUtils.saveBinary(zip);
        // The file name contains double quotes, so the files() notation below escapes them inside
        // its JSON string.
        String quoted = NLPUtils.home + UUID.randomUUID() + "\"q\".ccl";
        Files.write(Paths.get(NLPUtils.homePath + quoted), Programs.resource("/converter/sample.ccl"));
        // dspacezip(corpus) is expected to read wlw_ccl.zip from this random folder under
        // dspaceNSF.
        String corpus = "/" + UUID.randomUUID() + "/";
        Files.createDirectories(Paths.get(NLPUtils.dspaceNSF + corpus));
        Files.write(Paths.get(NLPUtils.dspaceNSF + corpus + "wlw_ccl.zip"), zip);
        // Port 0 lets the system choose a free port, which is read back for the urlzip URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/corpus.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        server.start();
        // Each pair is an input block and its expected result names. file gives one result named
        // file, files uses the given names, and all three zip sources give the entries of zip.
        String[][] inputs = {
            {"file(" + ccl + ")", "[file]"},
            {"files([{\"id\":\"" + ccl + "\",\"name\":\"a.ccl\"},{\"id\":\"" + ccl + "\",\"name\":\"b.ccl\"}])", "[a.ccl, b.ccl]"},
            {"files([{\"id\":\"" + quoted.replace("\"", "\\\"") + "\",\"name\":\"q.ccl\"}])", "[q.ccl]"},
            {"filezip(" + zipId + ")", "[a.ccl, b.ccl, sub%c.ccl]"},
            {"urlzip(http://localhost:" + server.getAddress().getPort() + "/corpus.zip)", "[a.ccl, b.ccl, sub%c.ccl]"},
            {"dspacezip(" + corpus + ")", "[a.ccl, b.ccl, sub%c.ccl]"}};
        try {
            for (String[] input : inputs) {
                // Each input is run once per tool, and both runs must give the same names.
                for (String tool : new String[] {"any2txt", "converter"}) {
                    assertEquals(input[1], names(done(input[0] + "|" + tool).getJSONArray("value")).toString());
                }
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void outNamesTheResultsAndDirGathersTheFiles() throws Exception {
        // The results marked by out(zipped) appear under the key zipped, and the final ones under
        // result. The dir step gives one result named texts, whose fileID is a folder holding one
        // file per entry.
        JSONObject value = done("filezip(" + NLPUtils.saveBinary(zip) + ")|out(zipped)|any2txt|dir(texts)").getJSONObject("value");
        assertEquals("[a.ccl, b.ccl, sub%c.ccl]", names(value.getJSONArray("zipped")).toString());
        JSONObject dir = value.getJSONArray("result").getJSONObject(0);
        assertEquals("texts", dir.getString("name"));
        assertTrue(Programs.read(dir.getString("fileID") + "/a.ccl").contains("Bielsku"));
        assertTrue(Programs.read(dir.getString("fileID") + "/b.ccl").contains("Bielsku"));
    }

    @Test
    public void errorsEndTheTaskWithTheirMessage() throws Exception {
        String text = NLPUtils.saveText("not CCL");
        // Each pair is a failing notation and the exact status value expected for it. The cases
        // are an unknown block, an unknown tool, a worker exception, a file that is not a zip, and
        // a missing DSpace corpus.
        String[][] errors = {
            {"nosuch(" + text + ")|any2txt", "Unknown name of input block: nosuch"},
            {"file(" + text + ")|nosuch", "Unknown tool: nosuch"},
            {"file(" + text + ")|converter", "Content is not allowed in prolog."},
            {"filezip(" + text + ")|any2txt", "zip END header not found"},
            {"dspacezip(/nosuch/)|any2txt", "Corpus /nosuch/ is not processed in DSpace"}};
        for (String[] error : errors) {
            JSONObject status = Programs.run(error[0]);
            assertEquals("ERROR", status.getString("status"));
            assertEquals(error[1], status.getString("value"));
        }
    }

    @Test
    public void aMessageWithReplyToGetsTheResults() throws Exception {
        // The message is published straight to nlp_lpmn with a replyTo queue. The answer must
        // carry the same correlation id, c1.
        Channel channel = Programs.connection().createChannel();
        String replyTo = channel.queueDeclare().getQueue();
        QueueingConsumer consumer = new QueueingConsumer(channel);
        channel.basicConsume(replyTo, true, consumer);
        JSONObject message = new JSONObject().put("id", UUID.randomUUID().toString())
                .put("notation", "file(" + Programs.upload("/converter/sample.ccl") + ")|converter");
        channel.basicPublish("", "nlp_lpmn", new AMQP.BasicProperties.Builder().correlationId("c1").replyTo(replyTo).build(),
                message.toString().getBytes("UTF-8"));
        QueueingConsumer.Delivery delivery = consumer.nextDelivery(60000);
        assertEquals("c1", delivery.getProperties().getCorrelationId());
        JSONObject result = new JSONObject(new String(delivery.getBody(), "UTF-8"));
        assertEquals("", result.getString("error"));
        // The reply's file field holds the list of results. The run time is checked by the exact
        // key runingTime.
        assertEquals("[file]", names(result.getJSONArray("file")).toString());
        assertTrue(result.has("runingTime"));
        channel.close();
    }

    @Test
    public void testOptionRunsTheBuiltInNotations() throws Exception {
        // With -test the worker reads this fixed file in homeDefault. Splitting the output on each
        // result line that starts with "!!", has a result named file and an empty error gives one
        // more part than there are matches. Four matches give five parts, hence the minus one.
        Files.write(Paths.get(NLPUtils.homeDefault + "52f838dc-ea63-4f6d-b1a9-e6447a8d234e"), "Ala ma kota.".getBytes());
        Process process = Programs.exec(new File("lpmn"), "pl.jalvilin.lpmnservice.LpmnWorker", "-test");
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(0, process.waitFor());
        assertEquals(output, 4, output.split("\n!! \\{\"file\":\\[\\{\"name\":\"file\".*\"error\":\"\"}").length - 1);
    }
}
