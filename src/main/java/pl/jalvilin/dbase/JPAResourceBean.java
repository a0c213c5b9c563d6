/*
 * Lazily builds one JPA EntityManagerFactory for the "jpa-local" persistence unit and returns that
 * same instance on every later call.
 */
package pl.jalvilin.dbase;

import java.util.HashMap;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class JPAResourceBean {

    protected EntityManagerFactory emf;

    public EntityManagerFactory getEMF() {
        if (emf == null) {
            emf = Persistence.createEntityManagerFactory("jpa-local", new HashMap());
        }

        return emf;
    }
}
