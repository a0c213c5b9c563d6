/*
 * Runs one pipeline notation and records its outcome as a task. Tokens separated by | are turned
 * into a chain of activities from right to left, so each one is created holding the activity after
 * it. The chain ends in a default Output named result. The leftmost token must name an input
 * block, which is only constructed here, with no further call on it. Middle tokens become Dir,
 * named Output or Tool steps; the tools share one RabbitMQ connection. The task is started before
 * parsing and finished with either the collected outputs or the error text.
 */
package pl.jalvilin.lpmn2;

import com.rabbitmq.client.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import pl.jalvilin.dbase.NLPTasksBase;
import pl.jalvilin.lpmn2.elements.Activity;
import pl.jalvilin.lpmn2.elements.DSpaceZIP;
import pl.jalvilin.lpmn2.elements.Dir;
import pl.jalvilin.lpmn2.elements.File;
import pl.jalvilin.lpmn2.elements.Files;
import pl.jalvilin.lpmn2.elements.Filezip;
import pl.jalvilin.lpmn2.elements.Output;
import pl.jalvilin.lpmn2.elements.Steps;
import pl.jalvilin.lpmn2.elements.Tool;
import pl.jalvilin.lpmn2.elements.Urlzip;

public class Lpmn {
	
	 private pl.jalvilin.lpmnservice.IniFile ini;

	 Connection connection;
	    NLPTasksBase base;
	 public Lpmn(Connection connection, 	pl.jalvilin.lpmnservice.IniFile init, NLPTasksBase b ) {
		 this.connection = connection;
		 this.ini = init;
		 this.base = b;
	 }
	
	/**
	 * Uses a random UUID as the task id and discards the returned JSON.
	 */
	public void processNotation(String notation) {
		processNotation(notation, UUID.randomUUID().toString());
		
	}

	public JSONObject processNotation(String notation, String id ) {
		 long start = System.currentTimeMillis();
		    long stop = start;
		JSONObject results = new JSONObject();
		Steps step = new Steps(base, id);
		org.apache.log4j.Logger.getLogger(getClass().getName()).log(org.apache.log4j.Level.INFO, "Start NLPM: " + notation);
		List<Tool> tools = new ArrayList<>();
		List<Output> outputs = new ArrayList<>();


		base.startTask(id, notation);
		
	         
	
		Pattern pattern = Pattern.compile("\\|");
		// Splits on every |, and String.split drops trailing empty tokens.
		String[] tokens = pattern.split(notation);
		Activity nextTool= new Output(null, "result", step);
		outputs.add((Output) nextTool);
		
		try {
            // Example: file(x)|any2txt|out(a) gives an Output a chained to result, then a Tool
            // any2txt chained to it, then a File block with value x feeding the tool.
            for (int ind = tokens.length - 1; ind >= 0 ; ind--) {
				String token= tokens[ind];
			    String value = "";
			    String toolName = token;
			    try {
			         // The value is the text between the first ( and the next ), e.g. dir(abc)
			         // gives name dir and value abc. With no match, group throws
			         // IllegalStateException, so the whole token stays the name and the value
			         // stays empty.
			         Pattern p = Pattern.compile("\\((.*?)\\)");
			         Matcher m = p.matcher(token);
			         m.find();
			         value = m.group(1);
			         toolName= toolName.substring(0,  toolName.indexOf('('));
			         }
			    catch (IllegalStateException e) {}
			    
				// Only index 0 may be an input block. An unknown name there throws, which ends the
				// task with an error in the catch below.
				if (ind==0) {
					if (toolName.equals("urlzip"))
					  new Urlzip(value, nextTool, ini, step);
					else if (toolName.equals("file"))
					  new File(value, nextTool, ini, step);
					else if (toolName.equals("files"))
					  new Files(value, nextTool, ini, step);
					else if (toolName.equals("filezip")) 
					  new Filezip(value, nextTool, ini, step);
					else if (toolName.equals("dspacezip")) 
					  new DSpaceZIP(value, nextTool, ini, step);
					else
						throw new Exception("Unknown name of input block: " + toolName);
				} else {
					if (toolName.equals("dir")) {					
						nextTool  = new Dir(nextTool, value, step);
					} else if (toolName.equals("out")) {
							Output out = new Output(nextTool, value, step);
							outputs.add(out);
							nextTool = out;							
					} else {
					     // The Tool constructor throws IOException when the tool's request queue
					     // does not exist, which also ends the run with an error.
					     Tool tool = new Tool(toolName, value, nextTool, connection, step);
					     tools.add(tool);
					     nextTool = tool;
					}
				}
			}
	        
            //Collect the results in one JSON
          putresults(outputs, results);            
			
			
			// The file key is always set by putresults just above.
			base.finishTask(id, results.get("file").toString() );
            stop = System.currentTimeMillis();
	         org.apache.log4j.Logger.getLogger(getClass().getName()).log(org.apache.log4j.Level.INFO, "Finished  NLPM in " + (stop - start) / 1000.0 + "s.");
	         results.put("error", "");
			} catch (Exception e) {
	        	// Some exceptions carry no message, so toString supplies the error text.
	        	String error = e.getMessage() == null ? e.toString() : e.getMessage();
	            stop = System.currentTimeMillis();
	            org.apache.log4j.Logger.getLogger(getClass().getName()).log(org.apache.log4j.Level.INFO,
	            		"Error: "+ e.getMessage()+ "in processing NLPM after " + (stop - start) / 1000.0 + "s.", e);
	            // The stored error text is cut to 255 characters, e.g. a 300-character message
	            // keeps its first 255.
	            base.finishTaskwithError(id, error.substring(0, Math.min(255, error.length())));
	            
	            results.put("error", error);
	            // Outputs gathered before the failure are still reported, next to the error.
	            putresults(outputs, results);
			}
			
	        results.put("runingTime", (stop - start) / 1000.0);
			System.out.println("!! " + results.toString());
			
			// Every Tool owns a channel, closed here on both the success path and the error path.
			for (Tool tool: tools) {
				tool.close();
			}
			tools.clear();
		return results;
	}

	private void putresults(List<Output> outputs, JSONObject results) {
		// A single output is always the default result, and its results go directly under file.
		// With more outputs, each is keyed by its name. Two outputs with the same name keep only
		// the one added last.
		if (outputs.size() == 1) // only one output
        {             
        	results.put("file", outputs.get(0).getResults());
        } else  { // if more outputs then name them
          JSONObject jsonouts = new JSONObject();
          for (Output out: outputs) {
        	  jsonouts.put(out.getName(), out.getResults());
          }
          results.put("file", jsonouts);                	  
        }
	}
	
	
}
