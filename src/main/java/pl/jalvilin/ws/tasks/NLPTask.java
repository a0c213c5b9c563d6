package pl.jalvilin.ws.tasks;

import java.util.UUID;

import org.json.JSONObject;

/**
 * One LPMN task waiting for LpmnClient: its notation, who asked for it, and the id under which
 * it is recorded in the database.
 */
public class NLPTask {

	String id;
	String task;
	String ip;
	String user;

	public NLPTask(String notation, String ip, String user) {
		this.id = UUID.randomUUID().toString();
		this.task = notation;
		this.ip = ip;
		this.user = user;
	}

	public String getID() {
		return id;
	}

	/**
	 * The message read by LpmnWorker from the queue nlp_lpmn.
	 */
	public String toJSON() {
		JSONObject json = new JSONObject();
		json.put("notation", task);
		json.put("id", id);
		return json.toString();
	}
}
