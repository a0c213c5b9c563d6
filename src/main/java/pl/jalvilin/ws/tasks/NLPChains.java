/*
 * Maps each tool name to a fixed pipeline of steps joined by | and builds task notation by putting
 * a file(...) source step in front.
 */
package pl.jalvilin.ws.tasks;

import java.util.HashMap;

public class NLPChains {

	HashMap<String, String> tools = new HashMap<String, String>();
	
	public void init(){
		tools.put("wcrft2","any2txt|wcrft2");
		tools.put("iobber", "any2txt|wcrft2|iobber");
		tools.put("spejd", "any2txt|wcrft2|liner2({\"model\":\"names\",\"output\":\"tei:gz\"})|spejd");
		tools.put("spatial", "any2txt|wcrft2|iobber|liner2({\"model\":\"n82\",\"output\":\"tei:gz\"})|spejd|spatial");
		tools.put("liner2", "any2txt|wcrft2|liner2");
	}
	
	public NLPChains() {
		init();
	}

	public String getTaskForFile(String tool, String fileId) {
		String notation = tools.get(tool);
		if (notation == null)
			return null;
		fileId=fileId.replace("c:\\samba\\users\\default", "/samba/users/default");
		notation = "file(" + fileId + ")|" + notation;
		return notation;

	}

	/**
	 * Options go in parentheses after the last step: tool liner2, file abc and options {} give
	 * file(abc)|any2txt|wcrft2|liner2({}). An unknown tool gives null, and a Windows share prefix
	 * in the file ID is rewritten to its Unix form.
	 */
	public String getTaskForFile(String tool, String fileId, String options) {
		String notation = tools.get(tool);
		if (notation == null)
			return null;
		fileId=fileId.replace("c:\\samba\\users\\default", "/samba/users/default");
		notation = "file(" + fileId + ")|" + notation + "(" + options + ")";
		return notation;
	}

}
