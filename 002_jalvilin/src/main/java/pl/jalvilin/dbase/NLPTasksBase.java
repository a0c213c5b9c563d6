package pl.jalvilin.dbase;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.persistence.RollbackException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class NLPTasksBase {

    EntityManager entityManager;

    public NLPTasksBase() {
        EntityManagerFactory emf = new JPAResourceBean().getEMF();
        entityManager =  
                emf.createEntityManager();
    }

     public void close() {
        entityManager.close();
    }

    public String getStatus(String id) {
        JSONObject input = new JSONObject();
        Task task;
        // Only this method locks on the entity manager, so concurrent status polls don't
        // interleave their transactions.
        synchronized (entityManager) {
         
            entityManager.getTransaction().begin();
            task = entityManager.find(Task.class, id);
            if (task != null) {
                // Reloads the row from the database so that changes committed through another
                // entity manager are seen instead of the cached copy.
                entityManager.refresh(task);
            }
            entityManager.getTransaction().commit();

        }
        // An unknown id reports NOTEXISTING with value 0.0. DONE returns the stored value as a
        // JSON array, ERROR returns the stored message, and any other status returns 1.1.
        if (task == null) {
            input.put("status", "NOTEXISTING");
            input.put("value", 0.0);
        } else {
            input.put("status", task.getStatus());
            if (task.getStatus().equals("DONE")) {
                // The stored value must be JSON array text, or the JSONArray constructor throws.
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

        long start = System.currentTimeMillis(), stop = start;

        entityManager.getTransaction().begin();

        Task task = null;
        // If find fails, a fresh entity manager replaces this one and the transaction is begun
        // again on it.
        try {
            task = entityManager.find(Task.class, id);
        } catch (PersistenceException e) {
            entityManager =  new JPAResourceBean().getEMF().createEntityManager();
            entityManager.getTransaction().begin();
            task = entityManager.find(Task.class, id);
        }

        stop = System.currentTimeMillis();
        // For an unknown id the task is created with the local host address, or with "internal" if
        // that address can't be resolved.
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
            // An existing task is only marked as processing again.
            task.setProcessing();
            entityManager.merge(task);
        }
        entityManager.getTransaction().commit();
    }

    public void createNew(String Id, String not, String ip, String user) {
        try {
            entityManager.getTransaction().begin();
            Task task = new Task(Id, not, ip, user);
            entityManager.persist(task);
            entityManager.getTransaction().commit();
        } catch (RollbackException e) {
            Logger.getLogger(getClass().getName()).log(Level.DEBUG, "Problems with entityManager ", e);
        }
    }

    /**
     * Precondition: a task with this id must exist, because find returns null otherwise.
     */
    public void finishTaskwithError(String id, String error) {
        entityManager.getTransaction().begin();
        Task task = entityManager.find(Task.class, id);
        task.setError(error);
        entityManager.merge(task);
        entityManager.getTransaction().commit();
    }

    /**
     * Precondition: a task with this id must exist.
     */
    public void finishTask(String id, String value) {
        entityManager.getTransaction().begin();
        long start = System.currentTimeMillis(), stop = start;
        Task task = entityManager.find(Task.class, id);
        task.setDone(value);
        entityManager.merge(task);

        stop = System.currentTimeMillis();
        Logger.getLogger(getClass().getName()).log(Level.DEBUG, "Finished  finishTask in " + (stop - start) / 1000.0 + "s.");
        entityManager.getTransaction().commit();

    }

    /**
     * Precondition: a task with this id must exist.
     */
    public void updateProgress(String id, double v) {
        entityManager.getTransaction().begin();
        Task task = entityManager.find(Task.class, id);
        task.updateProgress(v);
        entityManager.merge(task);
        entityManager.getTransaction().commit();
    }
}
