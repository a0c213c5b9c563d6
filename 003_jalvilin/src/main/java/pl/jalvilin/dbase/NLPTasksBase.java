package pl.jalvilin.dbase;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.json.JSONArray;
import org.json.JSONObject;

public class NLPTasksBase {


	EntityManager entityManager;
	public NLPTasksBase() {

		EntityManagerFactory emf = new JPAResourceBean().getEMF();
		entityManager = emf.createEntityManager();		
	}
	public void close() {
		entityManager.close();
	}

	public String getStatus(String id) {
		JSONObject input = new JSONObject();
		Task task;
		synchronized (entityManager) {
			entityManager.getTransaction().begin();

			task = entityManager.find(Task.class, id);
			if (task != null)
				entityManager.refresh(task);
			entityManager.getTransaction().commit();
		}
		if (task == null) {
			input.put("status", "NOTEXISTING");
			input.put("value", 0.0);
		} else {
			input.put("status", task.getStatus());

			if (task.getStatus().equals("DONE")) {
				input.put("value", new JSONArray(task.getValue()));
			} else if (task.getStatus().equals("ERROR")) {
				input.put("value", task.getValue());
			} else {
				input.put("value", 1.1);
			}
		}

		return input.toString();
	}

	public void startTask(String id, String not) {
		long start = System.currentTimeMillis();
		long stop = start;
		// Start transaction
		entityManager.getTransaction().begin();

		Task task = null;
		try {
			task = entityManager.find(Task.class, id);
		} catch (PersistenceException e) {
			entityManager = new JPAResourceBean().getEMF().createEntityManager();
			entityManager.getTransaction().begin();
			task = entityManager.find(Task.class, id);
		}
		stop = System.currentTimeMillis();
		if (task == null) {
			try {
				task = new Task(id, not, InetAddress.getLocalHost().getHostAddress(), "internal");
			} catch (UnknownHostException ex) {
				task = new Task(id, not, "internal", "internal");
			}
			task.setProcessing();
			start = System.currentTimeMillis();
			entityManager.persist(task);

			stop = System.currentTimeMillis();
		} else {
			task.setProcessing();
			entityManager.merge(task);
		}

		entityManager.getTransaction().commit();

	}

	public void createNew(String Id, String not, String ip, String user) {
		try {
			// Start transaction
			entityManager.getTransaction().begin();
			Task task = new Task(Id, not, ip, user);
			entityManager.persist(task);

			// End transaction
			entityManager.getTransaction().commit();
		} catch (javax.persistence.RollbackException e) {
			org.apache.log4j.Logger.getLogger(getClass().getName()).log(org.apache.log4j.Level.DEBUG,
					"Problems with entityManager ", e);
		}
	}

	public void finishTaskwithError(String id, String error) {
		// Start transaction
		entityManager.getTransaction().begin();
		Task task = entityManager.find(Task.class, id);
		task.setError(error);
		entityManager.merge(task);
		// End transaction
		entityManager.getTransaction().commit();
	}

	public void finishTask(String id, String value) {
		// Start transaction
		entityManager.getTransaction().begin();
		long start = System.currentTimeMillis();
		long stop = start;
		Task task = entityManager.find(Task.class, id);
		task.setDone(value);
		entityManager.merge(task);
		stop = System.currentTimeMillis();
		org.apache.log4j.Logger.getLogger(getClass().getName()).log(org.apache.log4j.Level.DEBUG,
				"Finished  finishTask in " + (stop - start) / 1000.0 + "s.");
		// End transaction
		entityManager.getTransaction().commit();
	}

	public void updateProgress(String id, double v) {
		// Start transaction
		entityManager.getTransaction().begin();
		Task task = entityManager.find(Task.class, id);
		task.updateProgress(v);
		entityManager.merge(task);
		// End transaction
		entityManager.getTransaction().commit();
	}
}
