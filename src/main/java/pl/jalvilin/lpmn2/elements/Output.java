/*
 * Collects chain results. plans records the expected names. Each process call removes its name and
 * appends an object holding name and fileID, with the home path hidden, to the array returned by
 * getResults. A next activity, when present, is planned, given each file and peeked right away.
 */
package pl.jalvilin.lpmn2.elements;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.jalvilin.ws.NLPUtils;

public class Output extends Activity{
	private String name;
	private class FileData {
		public String  name;
		public String  fileID;
		private FileData(String fileID, String file) {
			this.name = file;
			this.fileID= fileID;
		}
	}
	
	public Output(Activity nextStep, String name, Steps s) {
		super(s);
		// A null or empty name falls back to "dane".
		if (name == null || name.isEmpty())
			name ="dane";
		this.name = name;
		nextActivity = nextStep;

	}
	
	public  String getName() {
		return name;
	}
	
	 private List<String> files = new ArrayList<String>();
	 private  List<FileData> finished = new ArrayList<FileData>();
	 private JSONArray resultJSONArray  =new JSONArray(); 
	 public JSONArray getResults() {
		 return resultJSONArray;
	 }

	
	@Override
	public void  plans(List<String> files)   {
		 this.files.addAll(files);
		if (nextActivity != null) {
			nextActivity.plans(files);
		}
	}
	
	@Override
	public void process(String fileID, String file) throws Exception  {
		    // remove drops only the first matching name, so duplicate names need one call each.
		    files.remove(file);  
		    JSONObject result = new JSONObject();
	    	  
		    resultJSONArray.put(result);
	    	 result.put("name", file);
	    	 result.put("fileID", NLPUtils.hideHomePath(fileID));
	    	 if (nextActivity != null) {
	    	 nextActivity.process(fileID, file);
	   	     nextActivity.peekAll();}
	    	 if (files.isEmpty())
	    		 return;

	}

}
