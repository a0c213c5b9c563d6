/*
 * Runs a chain on the files listed in a JSON array of objects with "id" and "name". Each id gets
 * the home path added. All names are planned first, then each pair is processed in array order,
 * then peekAll is called once.
 */
package pl.jalvilin.lpmn2.elements;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.jalvilin.lpmnservice.IniFile;
import pl.jalvilin.ws.NLPUtils;

public class Files  extends Activity {
     
    private  final JSONArray files;
    
    
    public Files (String filesJSONString, Activity nextStep, IniFile init, 	Steps s) throws Exception {
    	super(s);
    	try { 		
    	files= new JSONArray(filesJSONString);
    	} catch(JSONException e) {
    		// Malformed JSON becomes a plain Exception quoting the input; a missing "id" or "name"
    		// key throws JSONException later, from start.
    		throw new Exception("Error in input parameter for files: " + filesJSONString);
    	}
    	nextActivity = nextStep;
    	
    	if (nextActivity==null) {
			throw new Exception("No tool after files.");
		}
    	

    	start();
    }
	
    private void start() throws Exception {
    	ArrayList<String> fileNames= new ArrayList<String>();
    	ArrayList<String> fileIDs= new ArrayList<String>();
    	for (int i = 0; i < files.length(); i++) {
    		   JSONObject file = files.getJSONObject(i);
    		   fileIDs.add(NLPUtils.addHomePath(file.getString("id")));
    		   fileNames.add(file.getString("name"));
    	}
    	nextActivity.plans(fileNames);
    	for (int i = 0; i<fileIDs.size(); ++i) {
    		System.out.println(fileIDs.get(i) +  "||" + fileNames.get(i));
    		nextActivity.process(fileIDs.get(i), fileNames.get(i));
    	}
	nextActivity.peekAll();
                 
     }

	
   
}
