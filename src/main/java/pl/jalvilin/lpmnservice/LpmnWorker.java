/*
 * Consumes LPMN task messages from a RabbitMQ queue named after the configured tool and runs each
 * notation through Lpmn. When a message carries a reply-to queue, the JSON result is published
 * back with the same correlation id. The first constructor loads config.ini, logging, the output
 * directory and one static connection. Each worker thread opens its own channel on that
 * connection. The static counters readyInstances and instances let a busy worker start another
 * thread, so tasks run in parallel up to maxInstances. The last worker to finish closes the shared
 * connection.
 */
package pl.jalvilin.lpmnservice;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.json.JSONException;
import org.json.JSONObject;

import pl.jalvilin.dbase.NLPTasksBase;
import pl.jalvilin.lpmn2.Lpmn;

/**
 * Worker taking LPMN tasks from the Rabbit queue and processing them
 */
public class LpmnWorker extends Thread {

    /**
     * name of the represented tool
     */
    protected static String toolname;

    /**
     * name of queue from which tasks are taken
     */
    private static String requestQueueName;

    /**
     * initialization data
     */
    private static IniFile init = null;

    /**
     * Database used for monitoring
     */
    private NLPTasksBase base;

    /**
     * flag to stop the thread
     */
    private boolean isStopped = false;

    /**
     * connection to Rabbit
     */
    protected static Connection connection;

    /**
     * communication channel with Rabbit
     */
    protected Channel channel;

    /**
     * object used to consume requests
     */
    private QueueingConsumer consumer;

    /**
     * number of instances which are ready to work
     */
    private static int readyInstances = 1;

    /**
     * total number of instances
     */
    private static int instances = 0;

    /**
     * max numbers on instances
     */
    private static int max_instances = 20;

    /**
     * Starts the instance
     */
    private static synchronized void startProcessing() {
        // A worker taking a task uses up one ready slot. Example: first worker, readyInstances 1
        // becomes 0, instances 1 < 20, so a new worker starts and readyInstances returns to 1.
        readyInstances--;
        if (readyInstances <= 0 && instances < max_instances) {//add parallel
            Logger.getLogger(LpmnWorker.class.getName()).log(Level.INFO, "Will start a new instance");
            LpmnWorker w = new LpmnWorker();
            // The newly started thread is counted as the ready one, waiting on the queue.
            readyInstances++;
            w.start();

            Logger.getLogger(LpmnWorker.class.getName()).log(Level.INFO, "New instance created");
        } else {
            Logger.getLogger(LpmnWorker.class.getName()).log(Level.WARN, "Max instances aproached !");
        }

    }

    
    /**
     *  Stops the instance
     */
    private static synchronized void stopProcessing() {
        // Called after the task is acknowledged, this only returns the slot; no thread is stopped
        // here.
        readyInstances++;
        Logger.getLogger(LpmnWorker.class.getName()).log(Level.INFO, "Number of ready instances " + readyInstances);
    }

    /**
     * init static variables
     */
    private static synchronized void static_init() {
        // Only the first call loads the configuration, and later constructors reuse the static
        // state. On an ini read failure it returns with init still null, so a later call tries
        // again.
        if (init == null) {
            //wczytanie pliku ini
            try {
                init = new IniFile("config.ini");
            } catch (IOException ex) {
                Logger.getLogger(LpmnWorker.class.getName()).log(Level.FATAL, "Problems with init file", ex);
                return;
            }

            initlogging();
            // Keeps 20 when the config has no maxInstances key.
            max_instances = init.getInt("tool", "maxInstances", max_instances);
            toolname = init.getString("service", "tool", "error");
            // Example: tool "wcrft2" gives queue "nlp_wcrft2".
            requestQueueName = "nlp_" + toolname;

            // The root and tool name are joined as-is, e.g. "/mnt/request/" + "wcrft2" gives
            // "/mnt/request/wcrft2".
            output_dir(init.getString("service", "root", "/mnt/request/") + toolname);
            
            initRabbitFactory();
        
        }

    }
 
    
       /**
     * Creates the instance
     */
    public LpmnWorker() {
        static_init();
        // Counts constructed workers; run decrements it when a worker ends, to decide who closes
        // the connection.
        instances++;
            Logger.getLogger(LpmnWorker.class.getName()).log(Level.INFO, "Starting tool: " + init.getString("service", "tool", "error"));
        base = new NLPTasksBase();
    }

    /**
     * Created static connection factory with Rabbit
     */
    public static void initRabbitFactory() {
        String host = init.getString("service", "rabbit_host", "error");
        String rabbit_user = init.getString("service", "rabbit_user", "error");
        String rabbit_password = init.getString("service", "rabbit_password", "error");

      
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPassword(rabbit_password);
        factory.setUsername(rabbit_user);

        try {
            // If this fails, the connection stays null and the error goes to java.util.logging
            // rather than log4j.
            connection = factory.newConnection();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(LpmnWorker.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (TimeoutException ex) {
            java.util.logging.Logger.getLogger(LpmnWorker.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

    }

    /**
     * Creates communication channel and consumer used for consume messages
     *
     * @throws IOException
     * @throws TimeoutException
     */
    protected void initRabbit() throws IOException, TimeoutException {

        channel = connection.createChannel();
        // A non-durable, non-exclusive, non-auto-delete queue. Redeclaring it with the same
        // arguments is harmless, so every worker does it.
        channel.queueDeclare(requestQueueName, false, false, false, null);
        // Prefetch of one: the broker gives this channel a single unacknowledged message at a
        // time, leaving the rest for other workers.
        channel.basicQos(1);
        consumer = new QueueingConsumer(channel);
        // Manual acknowledgement: a message is acked only after its result is handled, so one left
        // unacked when the channel closes is requeued by the broker.
        channel.basicConsume(requestQueueName, false, consumer);
    }

    /**
     * process tasks until stopped
     */
    @Override
    public final void run() {
        try {
            Logger.getLogger(LpmnWorker.class.getName()).log(Level.INFO, "Starting worker for tool: " + toolname);

            initRabbit();

            while (!isStopped()) {
                try {
                    QueueingConsumer.Delivery delivery = consumer.nextDelivery();
                    Logger.getLogger(LpmnWorker.class.getName()).log(Level.DEBUG, "Get task from queue: " + new String(delivery.getBody(), "UTF-8"));
                    long deliveryTag = delivery.getEnvelope().getDeliveryTag();
                    startProcessing();

                    AMQP.BasicProperties props = delivery.getProperties();
//odpowiedz
                    String message = new String(delivery.getBody(), "UTF-8");
                    
                    // Placeholder result that stays if decoding or processing throws, so the
                    // requester still gets a reply.
                    JSONObject resultJSON = new JSONObject();
                    resultJSON.put("error", "Not properly processed");
                    try {
                        //dekoduj JSON wejsiowy
                        JSONObject inputJSON = new JSONObject(message);
                        Logger.getLogger(LpmnWorker.class.getName()).log(Level.DEBUG, "Decoded JSON: ");

                        //przeprocesuj
                        Lpmn lpmn = new Lpmn(connection, init, base);
                        // The input must hold string fields "notation" and "id"; a missing key
                        // throws and is caught below, leaving the error result.
                        resultJSON = lpmn.processNotation(inputJSON.getString("notation"), inputJSON.getString("id"));
                    } catch (Exception ex) {
                        Logger.getLogger(LpmnWorker.class.getName()).log(Level.ERROR, "Problems in task execution for :" + message, ex);

                    }
                    // With no reply-to, the result is dropped but the message is still
                    // acknowledged.
                    if (props.getReplyTo() == null) {//no result expected
                        channel.basicAck(deliveryTag, false);
                    } else {
                        AMQP.BasicProperties replyProps = new AMQP.BasicProperties.Builder()
                                .correlationId(props.getCorrelationId()).build();
                        // The default exchange "" routes straight to the queue named by reply-to.
                        channel.basicPublish("", props.getReplyTo(), replyProps, resultJSON.toString().getBytes("UTF-8"));
                        channel.basicAck(deliveryTag, false);
                    }
                    stopProcessing();
                } catch (InterruptedException | ShutdownSignalException | ConsumerCancelledException | JSONException | IOException e) {
                    Logger.getLogger(LpmnWorker.class.getName()).log(Level.FATAL, "Problems with communication with Rabbit", e);
                    break;
                }

            }
            if (connection != null) {
                try {
                    // The channel belongs to this worker alone, so it is always closed here.
                    channel.close();
                    //the connection is shared by all instances: the last one closes it
                    synchronized (LpmnWorker.class) {
                        // Decrement and test run under the class lock that the static counter
                        // methods also use, so exactly one worker sees zero.
                        if (--instances == 0) {
                            connection.close();
                        }
                    }

                } catch (Exception ignore) {
                }
            }
            Logger.getLogger(LpmnWorker.class.getName()).log(Level.INFO, "Finishing worker for tool: " + toolname);
        } catch (IOException | TimeoutException ex) {
            Logger.getLogger(LpmnWorker.class.getName()).log(Level.FATAL, "Problems with initialization of communication with Rabbit", ex);
        }

    }

    /**
     * stop processing requests from the queue
     */
    public synchronized void doStop() {
        // The flag is read only between deliveries, and nextDelivery blocks, so a stop takes
        // effect after the next message arrives.
        this.isStopped = true;
    }

    /**
     * is stopped
     *
     * @return true if stopped
     */
    public synchronized boolean isStopped() {
        return isStopped;
    }

    
    /**
     * simple way to check if directory exists and create it
     * @param path 
     */
    private static void output_dir(String path) {
        File f = new File(path);
        // mkdir creates only the last path level and its result is ignored, so an existing
        // directory is fine.
        f.mkdir();
    }

    /**
     * Init logging into consol and file
     */
    public static void initlogging() {
        // Both appenders go on the root logger, so every logger writes DEBUG and above to the
        // console and to service.log.
        ConsoleAppender console = new ConsoleAppender(); //create appender
//configure the appender
        String PATTERN = "%d [%p|%c|%C{1}] %m%n";
        console.setLayout(new PatternLayout(PATTERN));
        console.setThreshold(Level.DEBUG);
        console.activateOptions();
//add appender to any Logger (here is root)
        org.apache.log4j.Logger.getRootLogger().addAppender(console);

        FileAppender fa = new FileAppender();
        fa.setName("FileLogger");
        fa.setFile("service.log");
        fa.setLayout(new PatternLayout("%d %-5p [%c{1}] %m%n"));
        fa.setThreshold(Level.DEBUG);
        fa.setAppend(true);
        fa.activateOptions();
        Logger.getRootLogger().addAppender(fa);

        // Hibernate messages below FATAL are suppressed.
        Logger.getLogger("org.hibernate").setLevel(Level.FATAL);
        Logger.getLogger("com.mchange.v2").setLevel(Level.INFO);

    }

    
    /**
     * tests
     */
    private void inittest() {
        //test
        try {
            // Runs a single-tool notation three times, then a chained two-tool notation, all on
            // one Lpmn instance.
            initRabbit();
            Lpmn lpmn = new Lpmn(connection, init, base);
            for (int i=0; i<3; i++)
            {
            lpmn.processNotation("file(/users/default/52f838dc-ea63-4f6d-b1a9-e6447a8d234e)|wcrft2");
            }
            lpmn.processNotation("file(/users/default/52f838dc-ea63-4f6d-b1a9-e6447a8d234e)|wcrft2|liner2");
           
        } catch (Exception ex) {
            Logger.getLogger(Lpmn.class.getName()).log(Level.FATAL, "Problems ", ex);
        }

    }

    /**
     * main function
     * @param args 
     */
    public static void main(String[] args) {
                // "-test" runs the sample notations and exits. Otherwise the main thread runs the
                // worker loop directly, and extra workers are started as threads by
                // startProcessing.
                if (args.length > 0 && args[0].equals("-test")) {
            LpmnWorker w = new LpmnWorker();
            w.inittest();
            System.exit(0);
        }
        //tworzy nowego pracownika i czeka na zadania
        LpmnWorker w = new LpmnWorker();
        w.run();
    }


}
