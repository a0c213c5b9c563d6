/*
 * Base link of an activity chain: plans adds the file count to the shared Steps and passes the
 * list on, while the other hooks do nothing here.
 */
package pl.jalvilin.lpmn2.elements;

import java.util.List;

public class Activity  {

	protected Activity nextActivity=null;
	protected Steps steps;
	public Activity( Steps s) {
		steps=s;
	}
	
	public void  plans(List<String> files)   {
		steps.addPlanned(files.size());
		if (nextActivity != null) {
			nextActivity.plans(files);
		}
	}

	public void peek() throws Exception   {
		
	}
	public void peekAll() throws Exception   {
		
	}
	public void process(String fileID, String file) throws Exception  {
		
	}
}
