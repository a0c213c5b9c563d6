/*
 * Runs a chain on a zip file. The archive path gets the home path added, and the archive is
 * unzipped into a new UUID folder under the tool home from the ini file. Each extracted entry is
 * planned, processed in order and finally covered by one peekAll.
 */
package pl.jalvilin.lpmn2.elements;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import pl.jalvilin.lpmnservice.IniFile;
import pl.jalvilin.ws.NLPUtils;

public class Filezip  extends Activity {
     
    private  final String fileName;
    private String path;
    
    public Filezip (String path, Activity nextStep, IniFile init, 	Steps s) throws Exception {
    	super(s);
    	
    	this.fileName =  NLPUtils.addHomePath(path);
    	nextActivity = nextStep;
    	
    	if (nextActivity==null) {
			throw new Exception("No tool after filezip.");
		}
    	
    	this.path = init.getString("tool","home", "error");
    	
    	start();
    }
	
    private void start() throws Exception {
		Date startDate = new Date();
           String id = UUID.randomUUID().toString();
           ArrayList<String> fileIDs= new ArrayList<String>();
           ArrayList<String> fileNames= new ArrayList<String>();
            // The loop below pairs fileIDs and fileNames by index, so entry i of both lists
            // describes the same extracted file.
            NLPUtils.unzipFile(fileName,  path+id, fileIDs, fileNames); 
            Date finishDate = new Date();
            // Elapsed time in seconds, for example 1500 ms gives 1.5, logged at DEBUG.
            double diff = (finishDate.getTime() - startDate.getTime()) / 1000d;
            	org.apache.log4j.Logger.getLogger(Tool.class.getName()).log(org.apache.log4j.Level.DEBUG, "Unziped " + fileName  + "  in: " + diff + "s.");
                   
            nextActivity.plans(fileNames);
            for (int i = 0; i<fileIDs.size(); ++i)   {
            	String filePath = NLPUtils.converPath(fileIDs.get(i));
            	nextActivity.process(filePath, fileNames.get(i));
            }
          nextActivity.peekAll();
                 
     }

	
    
}
