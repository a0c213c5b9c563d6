/*
 * Tests the HTTP service under /base/ by running the webapp in an embedded Jetty on a free port.
 * The lpmn, any2txt and wcrft2 workers are started through Programs. send issues a GET, or a POST
 * when a body is given. ok requires 200 and returns the body. task posts to startTask, polls
 * getStatus until DONE or ERROR, and adds the task id to the final status. The cases cover upload
 * forms, empty data, uploadurl, downloads including path checks, task failures, tool shortcuts,
 * every status state, convert and test.
 */
package pl.jalvilin.ws.nlprest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.jalvilin.Programs;
import pl.jalvilin.dbase.NLPTasksBase;
import pl.jalvilin.ws.NLPUtils;
import pl.jalvilin.ws.tasks.LpmnClient;
import pl.jalvilin.ws.tasks.NLPTask;

public class BaseResourceTest {

    static Server server;
    static String base;
    static HttpClient http = HttpClient.newHttpClient();

    @BeforeClass
    public static void startService() throws Exception {
        Programs.start("lpmn", "pl.jalvilin.lpmnservice.LpmnWorker", "nlp_lpmn");
        Programs.start("any2txt", "pl.jalvilin.any2txt.Converter", "nlp_any2txt");
        Programs.start("stubs/wcrft2", "pl.jalvilin.stubs.CopyWorker", "nlp_wcrft2");
        server = serve();
        // The base URL uses the port Jetty actually bound, because Server(0) takes any free port.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/base/";
    }

    static Server serve() throws Exception {
        Server server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // With parent loader priority, classes present on the test classpath are loaded from there
        // rather than from the webapp.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        return server;
    }

    @AfterClass
    public static void stopService() throws Exception {
        server.stop();
    }

    /**
     * A null body sends a GET and ignores type. Otherwise the request is a POST with that
     * Content-Type.
     */
    static HttpResponse<String> send(String path, String type, byte[] body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (body != null) {
            request.header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofByteArray(body));
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String ok(HttpResponse<String> response) {
        // The body serves as the assertion message, so a wrong status shows the server's answer.
        assertEquals(response.body(), 200, response.statusCode());
        return response.body();
    }

    static JSONObject task(String json) throws Exception {
        String id = ok(send("startTask", "application/json", json.getBytes("UTF-8")));
        JSONObject[] status = new JSONObject[1];
        // The array hands the last polled status out of the lambda. Programs.until retries every
        // 100 ms for about 120 s before failing.
        Programs.until(() -> (status[0] = new JSONObject(ok(send("getStatus/" + id, null, null))))
                .getString("status").matches("DONE|ERROR"));
        // The id returned by startTask is added so that later cases can look the task up in the
        // database.
        return status[0].put("id", id);
    }

    @Test
    public void uploadKeepsWhatWasSentInEachForm() throws Exception {
        // Each upload answers with an id that Programs.read resolves under the home path. In the
        // urlencoded body the + becomes a space, the multipart part is taken by its name file, and
        // upload/got stores the path segment itself.
        assertEquals("plain", Programs.read(ok(send("upload", "text/plain", "plain".getBytes()))));
        assertEquals("form field", Programs.read(ok(send("upload", "application/x-www-form-urlencoded", "file=form+field".getBytes()))));
        String multipart = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nmultipart\r\n--b--\r\n";
        assertEquals("multipart", Programs.read(ok(send("upload", "multipart/form-data; boundary=b", multipart.getBytes()))));
        assertEquals("raw", Programs.read(ok(send("upload", "application/octet-stream", "raw".getBytes()))));
        assertEquals("got", Programs.read(ok(send("upload/got", null, null))));
    }

    @Test
    public void anEmptyUploadAnswers400() throws Exception {
        // Every one of these types, and convert as well, must answer 400 "Empty data" to an empty
        // body.
        for (String type : new String[] {"text/plain", "application/octet-stream", "application/x-www-form-urlencoded"}) {
            HttpResponse<String> response = send("upload", type, new byte[0]);
            assertEquals(400, response.statusCode());
            assertEquals("Empty data", response.body());
        }
        HttpResponse<String> response = send("convert", "application/octet-stream", new byte[0]);
        assertEquals(400, response.statusCode());
        assertEquals("Empty data", response.body());
    }

    @Test
    public void uploadurlSavesThePage() throws Exception {
        HttpServer pages = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        pages.createContext("/page.html", exchange -> {
            // A length of 0 makes the JDK server send the page chunked, without a declared length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<p>page</p>".getBytes());
            exchange.close();
        });
        pages.start();
        String url = "http://localhost:" + pages.getAddress().getPort();
        try {
            assertEquals("<p>page</p>", Programs.read(ok(send("uploadurl", "application/json", ("{\"url\":\"" + url + "/page.html\"}").getBytes()))));
            // The page server has no context for /none and answers 404, which uploadurl must turn
            // into 500.
            assertEquals(500, send("uploadurl", "application/json", ("{\"url\":\"" + url + "/none\"}").getBytes()).statusCode());
        } finally {
            pages.stop(0);
        }
    }

    @Test
    public void startTaskRunsANotationAndDownloadGivesItsResults() throws Exception {
        String id = ok(send("upload", "text/plain", "Ala ma kota.".getBytes()));
        // Ids begin with a slash, so they are appended to download directly.
        assertEquals("Ala ma kota.", ok(send("download" + id, null, null)));
        JSONObject status = task("{\"lpmn\":\"file(" + id + ")|any2txt|dir(texts)\"}");
        // The dir result is a folder, and the file for the single input inside it is named file.
        String dir = status.getJSONArray("value").getJSONObject(0).getString("fileID");
        assertEquals("Ala ma kota.", ok(send("download" + dir + "/file", null, null)).trim());
        // Encoded ../ segments must be refused with 400 instead of reaching files outside the home
        // folder.
        assertEquals(400, send("download/users/..%2F..%2F../etc%2Fpasswd", null, null).statusCode());
        assertEquals(400, send("download/requests/dir/..%2F..%2F..%2Fetc/passwd", null, null).statusCode());
        // The % is encoded before the space, so the %20 is not encoded twice. The name must come
        // back unchanged.
        String spaced = NLPUtils.home + UUID.randomUUID() + " 100%.txt";
        Files.write(Paths.get(NLPUtils.homePath + spaced), "spaced".getBytes());
        assertEquals("spaced", ok(send("download" + spaced.replace("%", "%25").replace(" ", "%20"), null, null)));
    }

    @Test
    public void aTaskThatCannotBeSentEndsInError() throws Exception {
        // The client's connection is closed right after start, so sending the queued task fails.
        // Its status must then become ERROR with the sending message.
        ArrayBlockingQueue<NLPTask> queue = new ArrayBlockingQueue<>(1);
        LpmnClient client = new LpmnClient(queue, new NLPTasksBase());
        client.start();
        client.getConnection().close();
        NLPTask task = new NLPTask("file(x)|any2txt", "127.0.0.1", "test");
        queue.add(task);
        JSONObject[] status = new JSONObject[1];
        Programs.until(() -> (status[0] = new JSONObject(Programs.base().getStatus(task.getID()))).getString("status").equals("ERROR"));
        assertTrue(status[0].getString("value").startsWith("Problems with sending the task: "));
    }

    @Test
    public void withoutTheQueueServerStartTaskAndConvertAnswer503() throws Exception {
        String up = base;
        // A second webapp is started after rabbit_host points to an address with no queue server.
        // startTask and convert on it must answer 503. finally restores base and the property for
        // the other cases.
        System.setProperty("rabbit_host", "127.0.0.2");
        Server down = serve();
        base = "http://localhost:" + ((ServerConnector) down.getConnectors()[0]).getLocalPort() + "/base/";
        try {
            assertEquals(503, send("startTask", "application/json", "{\"lpmn\":\"file(x)|any2txt\"}".getBytes()).statusCode());
            assertEquals(503, send("convert", "application/octet-stream", "x".getBytes()).statusCode());
        } finally {
            base = up;
            System.setProperty("rabbit_host", "localhost");
            down.stop();
        }
    }

    @Test
    public void startTaskRunsAToolOnTextOrOnAFileForItsUser() throws Exception {
        // Given text, the tool runs on that text, and the result lies under /requests/wcrft2/.
        JSONObject status = task("{\"tool\":\"wcrft2\",\"text\":\"Ala ma kota.\"}");
        assertEquals("DONE", status.getString("status"));
        String fileID = status.getJSONArray("value").getJSONObject(0).getString("fileID");
        assertTrue(fileID.startsWith("/requests/wcrft2/"));
        assertEquals("Ala ma kota.", ok(send("download" + fileID, null, null)).trim());
        String id = ok(send("upload", "text/plain", "Ala.".getBytes()));
        // Given a file, options and a user, the Task row must store the user jan and the notation
        // file(id)|any2txt|wcrft2(options), read straight from MariaDB.
        status = task("{\"tool\":\"wcrft2\",\"file\":\"" + id + "\",\"options\":{\"a\":1},\"user\":\"jan\"}");
        assertEquals("DONE", status.getString("status"));
        try (Connection db = DriverManager.getConnection("jdbc:mariadb://localhost:3306/nlprest", "root", "");
                PreparedStatement query = db.prepareStatement("select user, task from Task where id = ?")) {
            query.setString(1, status.getString("id"));
            ResultSet row = query.executeQuery();
            assertTrue(row.next());
            assertEquals("jan", row.getString(1));
            assertEquals("file(" + id + ")|any2txt|wcrft2({\"a\":1})", row.getString(2));
        }
        // An unknown tool name must be answered with 500.
        assertEquals(500, send("startTask", "application/json", "{\"tool\":\"nosuch\",\"text\":\"x\"}".getBytes()).statusCode());
    }

    @Test
    public void getStatusAnswersEachState() throws Exception {
        // An unknown id gives NOTEXISTING with value 0. A row from createNew gives QUEUE. After
        // startTask and updateProgress(0.5), the status is PROCESSING with value 0.5.
        assertEquals("{\"value\":0,\"status\":\"NOTEXISTING\"}", ok(send("getStatus/" + UUID.randomUUID(), null, null)));
        String id = UUID.randomUUID().toString();
        Programs.base().createNew(id, "file(x)|any2txt", "127.0.0.1", "test");
        assertEquals("{\"value\":0,\"status\":\"QUEUE\"}", ok(send("getStatus/" + id, null, null)));
        Programs.base().startTask(id, "file(x)|any2txt");
        Programs.base().updateProgress(id, 0.5);
        assertEquals("{\"value\":0.5,\"status\":\"PROCESSING\"}", ok(send("getStatus/" + id, null, null)));
        JSONObject status = task("{\"lpmn\":\"nosuch(x)|any2txt\"}");
        assertEquals("ERROR", status.getString("status"));
        assertEquals("Unknown name of input block: nosuch", status.getString("value"));
        String text = ok(send("upload", "text/plain", "Ala.".getBytes()));
        // out(raw), placed right after file, records the uploaded id itself as the raw result,
        // while the final result is named file.
        status = task("{\"lpmn\":\"file(" + text + ")|out(raw)|any2txt\"}");
        assertEquals("DONE", status.getString("status"));
        assertEquals(text, status.getJSONObject("value").getJSONArray("raw").getJSONObject(0).getString("fileID"));
        assertEquals("file", status.getJSONObject("value").getJSONArray("result").getJSONObject(0).getString("name"));
    }

    @Test
    public void convertGivesTheTextOfADocument() throws Exception {
        assertEquals("Text from a PDF file.", ok(send("convert", "application/octet-stream", Programs.resource("/any2txt/sample.pdf"))).trim());
        assertEquals("Text from a DOCX file.", ok(send("convert", "application/octet-stream", Programs.resource("/any2txt/sample.docx"))).trim());
        assertEquals("Text from an HTML page.", ok(send("convert", "application/octet-stream", Programs.resource("/any2txt/sample.html"))).trim());
    }

    @Test
    public void testAnswersSeconds() throws Exception {
        // The test endpoint must answer with a number, or parseDouble throws and the case fails.
        Double.parseDouble(ok(send("test", null, null)));
    }
}
