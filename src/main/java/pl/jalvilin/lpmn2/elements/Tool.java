package pl.jalvilin.lpmn2.elements;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Tool extends Activity {

    /**
     * time out on messaging
     */
    long timeout = 10;

    /**
     * Name of a tool
     */
    protected String toolName;

    /**
     * options of the tool in JSON
     */
    protected String options;

    /**
     * Connection with Rabbit
     */
    private Channel channel;

    /**
     * name of the queue to send messages
     */
    private String requestQueueName;

    /**
     * name of the queue to read replays
     */
    private String replyQueueName;

    /**
     * object to consume
     */
    private QueueingConsumer consumer;

    /**
     * table with task in process
     */
    private Hashtable<String, String> inprocess = new Hashtable<>();

    /**
     * time when task was started
     */
    private Hashtable<String, Date> startTimes = new Hashtable<>();

    /**
     * Initialize tool
     *
     * @param tn
     * @param op
     * @param nextStep
     * @param connection
     * @param s
     * @throws IOException
     */
    public Tool(String tn, String op, Activity nextStep, Connection connection, Steps s) throws IOException {
        super(s);
        toolName = tn;
        if (op.isEmpty()) {
            op = "{}";
        }
        options = op;

        nextActivity = nextStep;

        requestQueueName = "nlp_" + toolName;//can't be empty
        init_rabbit(connection);
        Logger.getLogger(Tool.class.getName()).log(Level.DEBUG, toolName + " started ");
    }

    /**
     * Init rabbit queue structure
     *
     * @param connection
     * @throws IOException
     */
    private void init_rabbit(Connection connection) throws IOException {
        channel = connection.createChannel();
        //a tool without its queue would never reply
        try {
            channel.queueDeclarePassive(requestQueueName);
        } catch (IOException e) {
            throw new IOException("Unknown tool: " + toolName, e);
        }

        //tymczasowa kolejka do ktorej beda odsylane wyniki
        replyQueueName = channel.queueDeclare().getQueue();
        consumer = new QueueingConsumer(channel);
        channel.basicConsume(replyQueueName, true, consumer);
    }

    /**
     * collect and process all results. Print out time messages.
     *
     * @throws Exception
     */
    @Override
    public void peekAll() throws Exception {
        while (!inprocess.isEmpty()) {
            peek();
        }
        if (nextActivity != null) {
            nextActivity.peekAll();
        }
    }

    /**
     * collect and process one results. Print out time messages.
     *
     * @throws Exception
     */
    @Override
    public void peek() throws Exception {
        peek(timeout);
    }

    /**
     * collect and process one results. Print out time messages.
     *
     * @param timeout
     * @throws Exception
     */
    private void peek(long timeout) throws Exception {
        if (!inprocess.isEmpty()) {
            QueueingConsumer.Delivery delivery = consumer.nextDelivery(timeout);
            String fileID;

            if (delivery != null) {
                String corrId = delivery.getProperties().getCorrelationId();
                if (inprocess.containsKey(corrId)) {
                    String response = new String(delivery.getBody(), "UTF-8");
                    JSONObject jsondata = new JSONObject(response);

                    String fileName;//used in error messages
                    fileID = jsondata.getString("file");
                    String error = jsondata.getString("error");
                    fileName = inprocess.get(corrId);
                    Date startDate = startTimes.get(corrId);
                    Date finishDate = new Date();
                    double diff = (finishDate.getTime() - startDate.getTime()) / 1000d;
                    inprocess.remove(corrId);
                    startTimes.remove(corrId);
                    steps.oneFinihed();

                    String time = "??";
                    try {
                        time = jsondata.getString("time");
                    } catch (JSONException e) {
                        try {
                            time = "" + jsondata.getDouble("time");
                        } catch (JSONException e2) {
                        }
                    }

                    Logger.getLogger(Tool.class.getName()).log(Level.DEBUG, toolName + " received response in: " + diff + " (" + time + ") s.  for  " + fileName);
                    if (!error.isEmpty()) {
                        Logger.getLogger(Tool.class.getName()).log(Level.DEBUG, toolName + " received error " + error);
                        throw new Exception(error);
                    }
                    if (nextActivity != null) {
                        nextActivity.process(fileID, fileName);
                    }
                } else {
                    Logger.getLogger(Tool.class.getName()).log(Level.FATAL, "received wrong response. With id: " + corrId);
                }
            }
        }
        if (nextActivity != null ) {
            nextActivity.peek();
        }
    }

    /**
     * Put task in the inprocess queue.
     *
     * @param fileID
     * @param fileName
     * @throws Exception
     */
    @Override
    public void process(String fileID, String fileName) throws Exception {
        Logger.getLogger(Tool.class.getName()).log(Level.DEBUG, toolName + " start process.");

        Date startProcessDate = new Date();
        String corrId = UUID.randomUUID().toString();

        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                .correlationId(corrId)
                .replyTo(replyQueueName)
                .build();

        String message = new JSONObject().put("tool", toolName).put("file", fileID).put("options", new JSONObject(options)).toString();
        this.inprocess.put(corrId, fileName);
        this.startTimes.put(corrId, startProcessDate);
        channel.basicPublish("", requestQueueName, props, message.getBytes("UTF-8"));
        Logger.getLogger(Tool.class.getName()).log(Level.DEBUG, toolName + " put task in the queue.");

    }

    /**
     * close rabbit connection after finished task
     */
    public void close() {
        try {
            channel.close();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(Tool.class.getName()).log(java.util.logging.Level.SEVERE, "problems in cahnnel closing", ex);
        } catch (TimeoutException ex) {
            java.util.logging.Logger.getLogger(Tool.class.getName()).log(java.util.logging.Level.SEVERE, "problems in cahnnel closing", ex);
        }
    }
}
