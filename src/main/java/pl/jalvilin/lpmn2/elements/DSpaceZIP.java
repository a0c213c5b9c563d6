/*
 * Feeds a chain from a corpus archive in the DSpace directory. The constructor checks for a next
 * activity, reads the tool home from the ini file and runs everything at once. The archive is
 * unzipped into a fresh UUID folder under that home; the next activity then gets plans for all
 * names, one process call per entry and a final peekAll.
 */
package pl.jalvilin.lpmn2.elements;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import pl.jalvilin.lpmnservice.IniFile;
import pl.jalvilin.ws.NLPUtils;

public class DSpaceZIP  extends Activity {
     private  final String corpusid;
     
    
    private String path;
    
    public DSpaceZIP (String id, Activity nextStep, IniFile init, 	Steps s) throws Exception {
    	super(s);
    	corpusid=  id;
    	nextActivity = nextStep;
    	
    	// A next activity is required because start calls it without a null check.
    	if (nextActivity==null) {
			throw new Exception("No tool after dspacezip.");
		}
    	
    	path = init.getString("tool","home", "error");
    	
    	start();
    }
	
    private void start() throws Exception {
		Date startDate = new Date();
        Path base = Paths.get(NLPUtils.dspaceNSF);
        String resultPath= NLPUtils.dspaceNSF+corpusid+"wlw_ccl.zip";
        // Normalizing resolves ".." segments, so an id whose path climbs out of the DSpace
        // directory is rejected before any file access.
        if (!Paths.get(resultPath).normalize().startsWith(base)) {
            throw new Exception("Wrong corpus id: " + corpusid);
        }
        if (! java.nio.file.Files.notExists(Paths.get(resultPath))) {
                    String id = UUID.randomUUID().toString();
                    ArrayList<String> fileIDs= new ArrayList<String>();
                    ArrayList<String> fileNames= new ArrayList<String>();
                    NLPUtils.unzipFile(
        	    		resultPath,  path+id, fileIDs, fileNames); 
                    Date finishDate = new Date();
                    double diff = (finishDate.getTime() - startDate.getTime()) / 1000d;
                    org.apache.log4j.Logger.getLogger(Tool.class.getName()).log(org.apache.log4j.Level.DEBUG, "Unziped " + resultPath  + "  in: " + diff + "s.");
                   
                   
                    // Planning all names before the first process call puts the full count into
                    // the Steps total before any step is reported finished.
                    nextActivity.plans(fileNames);
                    for (int i = 0; i<fileIDs.size(); ++i)
                      {
                    	String filePath = NLPUtils.converPath(fileIDs.get(i));
                    	nextActivity.process(filePath, fileNames.get(i));
                    }

                    nextActivity.peekAll();
               }else { 
            	org.apache.log4j.Logger.getLogger(Tool.class.getName()).log(org.apache.log4j.Level.ERROR, "No " + resultPath  + " file");
            	throw new Exception("Corpus " + corpusid + " is not processed in DSpace");
        }
	}
    
}
