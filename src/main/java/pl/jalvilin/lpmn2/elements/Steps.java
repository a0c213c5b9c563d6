/*
 * Counts the planned and finished steps of one task and pushes the ratio to NLPTasksBase,
 * throttled.
 */
package pl.jalvilin.lpmn2.elements;

import pl.jalvilin.dbase.NLPTasksBase;

public class Steps {

	protected int stepsTotal =0;
	protected int stepsFinished =0;
	protected long lastupdate =0;
	protected double lastprogress =0;
	private final NLPTasksBase base;
	private final String taskID;
	public Steps(NLPTasksBase base, String id) {
		this.base = base;
		this.taskID = id;
	}
	private void selfUpdate() {
		double f = getFinished();
		long t = System.currentTimeMillis() -lastupdate;
		// Pushes when over 500 ms have passed, at about 100%, on the first nonzero value, or after
		// a jump above 0.1; for example, going from 0.3 to 0.45 within 100 ms still pushes.
		if ((t >500) || (f>= 0.999)||  (lastprogress ==0.0 && f>0.0) ||  (f- lastprogress > 0.1)) {
			lastupdate = System.currentTimeMillis();
			base.updateProgress(taskID, f);
			lastprogress = f;
		}
	} 
	public double getFinished() {
		if (stepsTotal  > 0) {
	    	return 1.0*this.stepsFinished/this.stepsTotal;
		} else {
			return 0.0;
		}
	}
	public void addPlanned(int i) {
		this.stepsTotal+=i;
		selfUpdate();
	}
	public void oneFinihed() {
		this.stepsFinished++;
		selfUpdate();
	}
}
