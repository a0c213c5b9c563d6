/*
 * Makes a synchronous call to a tool that listens on a Rabbit queue. The constructor opens its own
 * channel on the given connection, declares a server-named reply queue and consumes it with
 * auto-acknowledge. process publishes a JSON request carrying a fresh correlation id and that
 * reply queue, then blocks for the next delivery. close releases the channel and logs a failure
 * instead of throwing.
 */
package pl.jalvilin.ws.nlprest;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Tool {

	/**
	 * time out on waiting for the reply, in seconds
	 */
	long timeout = 10;

	protected String toolName;
	private Channel channel;
	private String requestQueueName;
	private String replyQueueName;
	private QueueingConsumer consumer;


	public Tool(String name, Connection connection) throws IOException {
		toolName = name;
		// The name must match the queue a Service declares, "nlp_" + tool, so "any2txt" gives
		// "nlp_any2txt".
		requestQueueName = "nlp_" + toolName;
		init_rabbit(connection);
	}

	private void init_rabbit(Connection connection) throws IOException {
		channel = connection.createChannel();

		// queueDeclare without arguments gives a server-named queue, so only this channel's
		// consumer receives the replies.
		replyQueueName = channel.queueDeclare().getQueue();
		consumer = new QueueingConsumer(channel);
		channel.basicConsume(replyQueueName, true, consumer);

	}

	public String process(String fileinID) throws Exception {
		String corrId = UUID.randomUUID().toString();
		String options = "{}";
		AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
				.correlationId(corrId).replyTo(replyQueueName).build();
		String message = "{\"tool\":\"" + toolName + "\"" + ",\"file\":\""
				+ fileinID + "\"," + "\"options\":" + options + "}";
		channel.basicPublish("", requestQueueName, props, message.getBytes("UTF-8"));

		// With the default timeout of 10 this waits 10000 ms. A null delivery means no reply
		// arrived.
		QueueingConsumer.Delivery delivery = consumer.nextDelivery(timeout * 1000);
		if (delivery == null) {
			throw new Exception("No reply from " + toolName + " in " + timeout + " s.");
		}
		// Only the next delivery is examined. A reply with another id ends this call with "Wrong
		// ID" and does not wait further.
		if (corrId.equals(delivery.getProperties().getCorrelationId())) {
			String response = new String(delivery.getBody(),"UTF-8");
			JSONObject jsondata = new JSONObject(response);
			String fileID = jsondata.getString("file");
			// Service always puts "error" in its reply, empty on success.
			String error = jsondata.getString("error");
			if (error.isEmpty()) {
				return fileID;
			} else {
				throw new Exception(error);
			}

		}
		Logger.getLogger(Tool.class.getName()).log(Level.INFO,
				"Received wrong response. With id: " + corrId);

		throw new Exception("Wrong ID");
	}

	public void close() {
		try {
			channel.close();
		} catch (IOException ex) {
			Logger.getLogger(Tool.class.getName()).log(Level.SEVERE,
					"problems in cahnnel closing", ex);
		} catch (TimeoutException ex) {
			Logger.getLogger(Tool.class.getName()).log(Level.SEVERE,
					"problems in cahnnel closing", ex);
		}
	}


}
