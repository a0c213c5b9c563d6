/*
 * JPA entity for one queued job: id, requested task, client ip, user, status text, result value
 * and progress. The four-argument constructor starts it as QUEUE. setProcessing and then setDone
 * or setError move it on and stamp startRuning or finishTime. Equality and hashing depend on id
 * alone.
 */
package pl.jalvilin.dbase;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Task implements Serializable {
    private static final long serialVersionUID = 2L;
    @Id
    private String id;

    /**
     * All three timestamps start at object creation, so a task has times even before any status
     * change.
     */
    java.sql.Timestamp  startTime = new Timestamp((new java.util.Date()).getTime());
    
    java.sql.Timestamp startRuning =  new Timestamp((new java.util.Date()).getTime());
    java.sql.Timestamp finishTime =  new Timestamp((new java.util.Date()).getTime());
    private String task="empty";
    
    private String status ="";
    /**
     * MEDIUMTEXT column so long results or error texts fit; it starts as the text of an empty JSON
     * array.
     */
    @Column(columnDefinition="MEDIUMTEXT")
    private String value ="[]";
    private String fullStatus =" ";
    private String ip="1";
    private String user="default";
    private double progress=0.0;
    public void updateProgress(double p) {
    	progress =p;
    }

    public double getProgress() {
    	return progress;
    }

	public String getStatus() {
		return status;
	}
	
	public String getValue() {
		return value;
	}

	public Task() {
    }


    public Task(String _id,String _task, String _ip, String _us) {
    	 startTime =  new Timestamp((new java.util.Date()).getTime());   
    	 task =_task;
    	 ip= _ip;
    	 id= _id;
    	 user=_us;
    	 status = "QUEUE";
    	 
    }

    

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

  

    @Override
    public int hashCode() {
        int hash = 0;
        // A null id hashes to 0, consistent with equals treating two null ids as equal.
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Task)) {
            return false;
        }
        Task other = (Task) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "pl.jalvilin.dbase.Task[ id=" + id + " ]";
    }


	/**
	 * The error message is stored in value, where results would otherwise go, so readers have to
	 * check status to tell the two apart.
	 */
	void setError(String er) {
    	 status = "ERROR";
    	 value=  er;
	     finishTime =  new Timestamp((new java.util.Date()).getTime());
		
	}
	void setProcessing() {
    	 status = "PROCESSING";
    	 startRuning =  new Timestamp((new java.util.Date()).getTime());
	}
	
	void setDone(String v) {
		status = "DONE";
		value =v;
		finishTime =  new Timestamp((new java.util.Date()).getTime());
	}
}
