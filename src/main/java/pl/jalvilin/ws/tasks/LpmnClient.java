/*
 * Runs a thread that moves NLPTask objects from a shared bounded queue to the broker queue
 * nlp_lpmn. The constructor connects and declares the queue. run records each task it takes
 * through NLPTasksBase and then publishes the task's JSON. stopRuning ends the loop, after which
 * run closes the connection.
 */
package pl.jalvilin.ws.tasks;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.jalvilin.dbase.NLPTasksBase;

public final class LpmnClient extends Thread {

	protected Connection connection;
	private Channel channel;
	private final String requestQueueName = "nlp_lpmn";
	/**
	 * Host and credentials come from system properties, with fixed defaults when they are unset.
	 */
	private final String host=System.getProperty("rabbit_host", "10.17.0.85");
	private final String rabbit_user=System.getProperty("rabbit_user", "RABBIT_USER");
	private final String rabbit_password=System.getProperty("rabbit_password", "RABBIT_PASSWORD");
	private final BlockingQueue<NLPTask> blockingQueue;
	private boolean stopFlag = false;
	private Thread thisThread;
	private NLPTasksBase base;

	/**
	 * The flag alone would leave run blocked in take; the interrupt wakes it so that the loop sees
	 * the flag and exits.
	 */
	public void stopRuning() {
		stopFlag = true;
		thisThread.interrupt();

	}

	protected void init() throws IOException, TimeoutException {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(host);
		factory.setPassword(rabbit_password);
		factory.setUsername(rabbit_user);
		connection = factory.newConnection();

		channel = connection.createChannel();

		// Declares the queue non-durable, non-exclusive and not auto-deleted; basicQos(1) limits
		// unacknowledged deliveries on this channel to one.
		channel.queueDeclare(requestQueueName, false, false, false, null);
		channel.basicQos(1);
	}

	public LpmnClient(BlockingQueue<NLPTask> queue,NLPTasksBase b) throws IOException, TimeoutException {
		base=b;
		blockingQueue = queue;
		init();
	}

	protected void close() throws IOException {
		connection.close();
	}

	@Override
	public void run() {

		thisThread = currentThread();
		while (!stopFlag) {
			NLPTask nlptask = null;
			try {
				nlptask = blockingQueue.take();
				Logger.getLogger(getName()).log(Level.INFO,
						"Getting (" + blockingQueue.size() + ") task: "+nlptask.task);
				
				//INSERT TO DB NEW TASK
				base.createNew(nlptask.id,nlptask.task,nlptask.ip,nlptask.user);

				String message = nlptask.toJSON();
				// The empty exchange name selects the default exchange, which routes by queue
				// name.
				channel.basicPublish("", requestQueueName, null,
						message.getBytes("UTF-8"));

			} catch (IOException | AlreadyClosedException ex) {
				Logger.getLogger(LpmnClient.class.getName()).log(Level.SEVERE,
						null, ex);
				// the task is recorded already: it ends with the error
				base.finishTaskwithError(nlptask.id, "Problems with sending the task: " + ex.getMessage());
			} catch (InterruptedException e) {
			}

		}
		try {
			close();
			Logger.getLogger(LpmnClient.class.getName()).log(Level.INFO,
					"Finishing LPMNClient");

		} catch (IOException ex) {
			Logger.getLogger(LpmnClient.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	public Connection getConnection() {
		return connection;
	}

}
