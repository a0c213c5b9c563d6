/*
 * Runs a chain on a single file. The path gets the home path added, and the next activity is
 * planned for one entry named "file". It then receives one process call with that path, followed
 * by peekAll.
 */
package pl.jalvilin.lpmn2.elements;

import java.util.ArrayList;

import pl.jalvilin.lpmnservice.IniFile;
import pl.jalvilin.ws.NLPUtils;

public class File  extends Activity {
     
    private  final String filePath;
    private final String name="file";
    private String path;
    
    public File (String fileP, Activity nextStep, IniFile init, 	Steps s) throws Exception {
    	super(s);
    	filePath=  NLPUtils.addHomePath(fileP);
    	nextActivity = nextStep;
    	
    	if (nextActivity==null) {
			throw new Exception("No tool after file.");
		}
    	
    	path = init.getString("tool","home", "error");
    	
    	start();
    }
    
    
	
    private void start() throws Exception {
                    ArrayList<String> fileNames= new ArrayList<String>();
                    // The fixed name "file" serves as both the planned entry and the process name,
                    // so an Output stage can match and remove it.
                    fileNames.add(name);
                    nextActivity.plans(fileNames);
                    nextActivity.process(filePath, name);
                    nextActivity.peekAll();
                 
	}
    
}
