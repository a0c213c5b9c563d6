package pl.jalvilin.ws.worker;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.File;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import pl.jalvilin.lpmnservice.IniFile;
import pl.jalvilin.lpmnservice.LpmnWorker;

/**
 * Service taking requests of one tool from the Rabbit queue "nlp_" + tool and processing them
 * with a Worker. Runs until its connection with Rabbit closes.
 */
public class Service {

    /**
     * name of the represented tool
     */
    private String toolname;

    /**
     * folder where results are written
     */
    private String root;

    /**
     * worker processing the requests
     */
    private Worker worker;

    /**
     * communication channel with Rabbit
     */
    private Channel channel;

    /**
     * Starts the service of the tool with the settings of config.ini in the working folder
     *
     * @param workerClass class of the worker
     */
    public Service(Class<? extends Worker> workerClass) {
        try {
            IniFile init = new IniFile("config.ini");
            LpmnWorker.initlogging();
            toolname = init.getString("service", "tool", "error");
            root = init.getString("service", "root", "/mnt/request/") + toolname;

            worker = workerClass.getDeclaredConstructor().newInstance();
            worker.static_init(init);
            worker.init();
            new File(root).mkdirs();

            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(init.getString("service", "rabbit_host", "error"));
            factory.setUsername(init.getString("service", "rabbit_user", "error"));
            factory.setPassword(init.getString("service", "rabbit_password", "error"));
            Connection connection = factory.newConnection();
            channel = connection.createChannel();
            String requestQueueName = "nlp_" + toolname;
            channel.queueDeclare(requestQueueName, false, false, false, null);
            channel.basicQos(1);
            QueueingConsumer consumer = new QueueingConsumer(channel);
            channel.basicConsume(requestQueueName, false, consumer);
            Logger.getLogger(Service.class.getName()).log(Level.INFO, "Starting worker for tool: " + toolname);

            while (true) {
                QueueingConsumer.Delivery delivery = consumer.nextDelivery();
                JSONObject resultJSON = process(new String(delivery.getBody(), "UTF-8"));
                AMQP.BasicProperties props = delivery.getProperties();
                if (props.getReplyTo() != null) {
                    AMQP.BasicProperties replyProps = new AMQP.BasicProperties.Builder()
                            .correlationId(props.getCorrelationId()).build();
                    channel.basicPublish("", props.getReplyTo(), replyProps, resultJSON.toString().getBytes("UTF-8"));
                }
                channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
            }
        } catch (ShutdownSignalException e) {
            Logger.getLogger(Service.class.getName()).log(Level.INFO, "Finishing worker for tool: " + toolname);
        } catch (Exception ex) {
            Logger.getLogger(Service.class.getName()).log(Level.FATAL, "Problems in the service of tool: " + toolname, ex);
        }
    }

    /**
     * Processes one request {"tool", "file", "options"} into a new file of the root folder
     *
     * @param message the request
     * @return {"file", "error", "time"}
     */
    private JSONObject process(String message) {
        long start = System.currentTimeMillis();
        JSONObject resultJSON = new JSONObject();
        String fileOut = root + "/" + UUID.randomUUID().toString();
        try {
            JSONObject inputJSON = new JSONObject(message);
            Logger.getLogger(Service.class.getName()).log(Level.DEBUG, "Get task from queue: " + message);
            worker.process(inputJSON.getString("file"), fileOut, inputJSON.getJSONObject("options"));
            resultJSON.put("file", fileOut);
            resultJSON.put("error", "");
        } catch (Exception ex) {
            Logger.getLogger(Service.class.getName()).log(Level.ERROR, "Problems in task execution for :" + message, ex);
            resultJSON.put("file", "");
            resultJSON.put("error", ex.getMessage() == null ? ex.toString() : ex.getMessage());
        }
        resultJSON.put("time", (System.currentTimeMillis() - start) / 1000.0);
        return resultJSON;
    }
}
