package pl.jalvilin;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import pl.jalvilin.dbase.NLPTasksBase;
import pl.jalvilin.ws.NLPUtils;
import pl.jalvilin.ws.tasks.LpmnClient;
import pl.jalvilin.ws.tasks.NLPTask;

/**
 * Test helper: starts the programs with the README's command line, once for all tests, and
 * hands notations to the LPMN worker through LpmnClient, as the web service does.
 */
public class Programs {

    private static final Map<String, Process> started = new HashMap<>();
    private static Connection connection;
    private static NLPTasksBase base;
    private static BlockingQueue<NLPTask> tasks;

    static {
        System.setProperty("rabbit_host", "localhost");
        System.setProperty("rabbit_user", "guest");
        System.setProperty("rabbit_password", "guest");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> started.values().forEach(Process::destroy)));
    }

    public static synchronized Connection connection() throws Exception {
        if (connection == null) {
            connection = new ConnectionFactory().newConnection();
        }
        return connection;
    }

    /**
     * java -cp target/classes:$(cat target/classpath.txt) mainClass args, in folder.
     */
    public static Process exec(File folder, String mainClass, String... args) throws Exception {
        String cp = new File("target/classes").getAbsolutePath() + ":"
                + new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim();
        List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", cp, mainClass));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
    }

    /**
     * Starts the worker of folder, unless it runs already, and waits until it consumes queue.
     */
    public static synchronized void start(String folder, String mainClass, String queue) throws Exception {
        if (!started.containsKey(folder)) {
            Process process = exec(new File(folder), mainClass);
            // drains its output
            new Thread(() -> {
                try {
                    process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
                } catch (Exception e) {
                }
            }).start();
            started.put(folder, process);
        }
        Channel channel = connection().createChannel();
        until(() -> channel.queueDeclare(queue, false, false, false, null).getConsumerCount() > 0);
        channel.close();
    }

    public static synchronized NLPTasksBase base() {
        if (base == null) {
            base = new NLPTasksBase();
        }
        return base;
    }

    /**
     * Hands the notation to LpmnClient and returns getStatus once the task has ended.
     */
    public static JSONObject run(String notation) throws Exception {
        synchronized (Programs.class) {
            if (tasks == null) {
                tasks = new ArrayBlockingQueue<>(50);
                new LpmnClient(tasks, new NLPTasksBase()).start();
            }
        }
        NLPTask task = new NLPTask(notation, "127.0.0.1", "test");
        tasks.add(task);
        JSONObject[] status = new JSONObject[1];
        until(() -> {
            status[0] = new JSONObject(base().getStatus(task.getID()));
            return status[0].getString("status").matches("DONE|ERROR");
        });
        return status[0];
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i > 1200) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(100);
        }
    }

    public static byte[] resource(String name) throws Exception {
        return Programs.class.getResourceAsStream(name).readAllBytes();
    }

    /**
     * Saves the resource as an upload, and returns its id.
     */
    public static String upload(String name) throws Exception {
        return NLPUtils.saveBinary(resource(name));
    }

    /**
     * The text of a file, given by its id under /samba.
     */
    public static String read(String id) throws Exception {
        return new String(Files.readAllBytes(Paths.get(NLPUtils.homePath + id)), StandardCharsets.UTF_8);
    }
}
