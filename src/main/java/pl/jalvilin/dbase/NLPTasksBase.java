/*
 * Manages Task rows through one shared JPA EntityManager. startTask or createNew registers a task,
 * updateProgress records progress, and finishTask or finishTaskwithError ends it. getStatus reads
 * the task back as a JSON string. Each method runs its work in its own transaction. When certain
 * lookups or persists throw PersistenceException, the manager is closed and replaced by a new one
 * from the factory, so the field changes over the object's life and close() releases whichever
 * manager is current.
 */
package pl.jalvilin.dbase;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.persistence.RollbackException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NLPTasksBase {

    /**
     * Shared by every method and reassigned on each recovery path.
     */
    EntityManager entityManager;

    public NLPTasksBase() {
        EntityManagerFactory emf = new JPAResourceBean().getEMF();
        entityManager = emf.createEntityManager();
    }

    public void close() {
        entityManager.close();
    }

    /**
     * Builds a JSON string with status and value. An unknown id gives NOTEXISTING with 0.0. DONE
     * gives the stored value parsed as JSON. ERROR gives the raw stored text. Any other status
     * gives the progress.
     */
    public String getStatus(String id) {
        Task task;
        JSONObject input = new JSONObject();
        synchronized (entityManager) {
            entityManager.getTransaction().begin();
            try {
                task = entityManager.find(Task.class, id);
                if (task != null) {
                    // refresh reloads the row from the database, so a status written through
                    // another manager replaces a cached copy.
                    entityManager.refresh(task);
                }
            } catch (PersistenceException e) {
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "EntityManager redstarting ", e);
                entityManager.close();
                entityManager = new JPAResourceBean().getEMF().createEntityManager();
                entityManager.getTransaction().begin();
                task = entityManager.find(Task.class, id);
            }
            if (task != null) {
                entityManager.refresh(task);
            }
            entityManager.getTransaction().commit();
        }
        if (task == null) {
            input.put("status", "NOTEXISTING");
            input.put("value", 0.0);
        } else {
            input.put("status", task.getStatus());
            if (task.getStatus().equals("DONE")) {
                // A DONE value is parsed first as an array, e.g. ["a"], then as an object. Text
                // that is neither makes the object parse throw JSONException out of this method.
                try {
                    input.put("value", new JSONArray(task.getValue()));
                } catch (JSONException e) {
                    input.put("value", new JSONObject(task.getValue()));
                }
            } else if (task.getStatus().equals("ERROR")) {
                input.put("value", task.getValue());
            } else {
                input.put("value", task.getProgress());
            }
        }
        return input.toString();
    }

    /**
     * Marks a task as processing. An unknown id first creates the task, recording the local host
     * address, or "internal" when the address cannot be resolved.
     */
    public void startTask(String id, String not) {
        entityManager.getTransaction().begin();
        Task task = null;
        try {
            task = entityManager.find(Task.class, id);
        } catch (PersistenceException e) {
            entityManager.close();
            entityManager = new JPAResourceBean().getEMF().createEntityManager();
            entityManager.getTransaction().begin();
            task = entityManager.find(Task.class, id);
        }
        if (task == null) {
            try {
                task = new Task(id, not, InetAddress.getLocalHost().getHostAddress(), "internal");
            } catch (UnknownHostException ex) {
                task = new Task(id, not, "internal", "internal");
            }
            task.setProcessing();
            entityManager.persist(task);
        } else {
            task.setProcessing();
            entityManager.merge(task);
        }
        entityManager.getTransaction().commit();
    }

    /**
     * Persists a new task. A failing persist is retried once on a fresh manager. A
     * RollbackException at commit rebuilds the manager and persists a new Task object in a new
     * transaction.
     */
    public void createNew(String Id, String not, String ip, String user) {
        try {
            entityManager.getTransaction().begin();
            Task task = new Task(Id, not, ip, user);
            try {
                entityManager.persist(task);
            } catch (PersistenceException e) {
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "EntityManager redstarting ", e);
                entityManager.close();
                entityManager = new JPAResourceBean().getEMF().createEntityManager();
                entityManager.getTransaction().begin();
                entityManager.persist(task);
            }
            entityManager.getTransaction().commit();
        } catch (RollbackException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Problems with entityManager ", e);
            entityManager.close();
            entityManager = new JPAResourceBean().getEMF().createEntityManager();
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "New entityManager created ");
            entityManager.getTransaction().begin();
            Task task = new Task(Id, not, ip, user);
            entityManager.persist(task);
            entityManager.getTransaction().commit();
        }
    }

    /**
     * The task must already exist: find returns null for an unknown id, and setError would then be
     * called on null.
     */
    public void finishTaskwithError(String id, String error) {
        entityManager.getTransaction().begin();
        Task task = entityManager.find(Task.class, id);
        task.setError(error);
        entityManager.merge(task);
        entityManager.getTransaction().commit();
    }

    public void finishTask(String id, String value) {

        entityManager.getTransaction().begin();

        Task task = entityManager.find(Task.class, id);
        task.setDone(value);
        entityManager.merge(task);

        entityManager.getTransaction().commit();

    }

    /**
     * Passes v on to Task.updateProgress unchanged. Its range is checked there, if at all.
     */
    public void updateProgress(String id, double v) {
        entityManager.getTransaction().begin();
        Task task = entityManager.find(Task.class, id);
        task.updateProgress(v);
        entityManager.merge(task);
        entityManager.getTransaction().commit();
    }
}
