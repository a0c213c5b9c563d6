package pl.jalvilin.dbase;

import java.util.HashMap;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class JPAResourceBean {

    protected EntityManagerFactory emf;

    /**
     * Creates the "jpa-local" factory lazily on first call; every bean instance builds its own.
     */
    public EntityManagerFactory getEMF() {
        if (emf == null) {
            emf = Persistence.createEntityManagerFactory("jpa-local", new HashMap());
        }
        return
                emf;
    }

}
