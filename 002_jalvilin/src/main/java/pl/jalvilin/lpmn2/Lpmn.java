package pl.jalvilin.lpmn2;

import com.rabbitmq.client.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import pl.jalvilin.dbase.NLPTasksBase;
import pl.jalvilin.lpmn2.elements.Activity;
import pl.jalvilin.lpmn2.elements.Dir;
import pl.jalvilin.lpmn2.elements.File;
import pl.jalvilin.lpmn2.elements.Filezip;
import pl.jalvilin.lpmn2.elements.Output;
import pl.jalvilin.lpmn2.elements.Steps;
import pl.jalvilin.lpmn2.elements.Tool;
import pl.jalvilin.lpmn2.elements.Urlzip;
import pl.jalvilin.lpmnservice.IniFile;

/**
 * Parses a pipe-separated notation into a chain of activities, runs it, and records the outcome in
 * the task base.
 */
public class Lpmn {

    private IniFile ini;
    Connection connection;
    NLPTasksBase base;

    public Lpmn(Connection connection, IniFile init, NLPTasksBase b) {
        this.connection = connection;
        ini = init;
        base = b;
    }

    public void processNotation(String notation) {
        processNotation(notation, UUID.randomUUID().toString());
    }

    /**
     * Returns JSON with "file", "error" and "runingTime" in seconds. The task is always finished,
     * either as done or with an error.
     */
    public JSONObject processNotation(String notation, String id) {
        long start = System.currentTimeMillis(),
                stop = start;
        JSONObject results = new JSONObject();
        Steps step = new Steps(base, id);
        Logger.getLogger(getClass().getName()).log(Level.INFO, "Start NLPM: " + notation);

        List<Tool> tools = new ArrayList<>();
        List<Output> outputs = new ArrayList<>();

        base.startTask(id, notation);
        Pattern pattern = Pattern.compile("\\|");
        String[] tokens = pattern.split(notation);
        // The implicit "result" output is always the final sink, so outputs is never empty.
        Output output = new Output(null, "result", step);
        outputs.add(output);
        Activity nextTool = output;
        try {
            // Tokens are processed right to left so that each block is built with its successor
            // already known. For example, "file(a)|tok|out(x)" builds out(x), then tok feeding it,
            // then file(a) feeding tok.
            for (int ind = tokens.length - 1; ind >= 0; ind--) {
                String token = tokens[ind];
                String value = "";
                String toolName = token;
                try {
                    // For a token without parentheses, group(1) throws IllegalStateException. The
                    // value then stays empty and the whole token is the name.
                    Pattern p = Pattern.compile("\\((.*?)\\)");
                    Matcher m = p.matcher(token);
                    m.find();
                    value = m.group(1);
                    toolName = toolName.substring(0, toolName.indexOf('('));
                } catch (IllegalStateException e) {
                }
                // Only the first token may be an input block (urlzip, file or filezip). Any other
                // name there aborts the run.
                if (ind == 0) {
                    if (toolName.equals("urlzip")) {
                        new Urlzip(value, nextTool, ini, step);
                    } else {
                        if (toolName.equals("file")) {
                            new File(value, nextTool, ini, step);
                        } else if (toolName.equals("filezip")) {
                            new Filezip(value, nextTool, ini, step);
                        } else {
                            throw new Exception("Unknown name of input block: " + toolName);
                        }
                    }
                } else {
                    if (toolName.equals("dir")) {
                        nextTool = new Dir(nextTool, value, step);
                    } else {
                        if (toolName.equals("out")) {
                            Output out = new Output(nextTool, value, step);
                            outputs.add(out);
                            nextTool = out;
                        } else {

                            // Any name that is not dir or out is treated as a Tool name.
                            Tool tool = new Tool(toolName, value, nextTool, connection, step);
                            tools.add(tool);
                            nextTool = tool;
                        }
                    }
                }
            }
            putresults(outputs, results);
            // "file" is stored as the task value.
            base.finishTask(id, results.get("file").toString());
            stop = System.currentTimeMillis();
            Logger.getLogger(getClass().getName()).log(Level.INFO, "Finished  NLPM in " + (stop - start) / 1000.0 + "s.");
            results.put("error", "");
        } catch (Exception e) {
            stop = System.currentTimeMillis();
            Logger.getLogger(getClass().getName()).log(Level.INFO, "Error: " + e.getMessage() + "in processing NLPM after " + (stop - start) / 1000.0 + "s.", e);
            // The stored error text is cut to at most 255 characters.
            base.finishTaskwithError(id, e.getMessage().substring(0, Math.min(255, e.getMessage().length())));
            results.put("error", e.getMessage());
            putresults(outputs, results);
        }
        results.put("runingTime", (stop - start) / 1000.0);
        System.out.println("!! " + results.toString());
        // Tools are closed on both success and failure.
        for (Tool tool : tools) {
            tool.close();
        }
        tools.clear();

        return results;
    }

    private void putresults(List<Output> outputs, JSONObject results) {
        // With only the implicit output, "file" holds its results directly. Extra out blocks turn
        // "file" into an object keyed by output name.
        if (outputs.size() == 1) {
            results.put("file", outputs.get(0).getResults());
        } else {
            JSONObject jsonouts = new JSONObject();
            for (Output out : outputs) {
                jsonouts.put(out.getName(), out.getResults());
            }
            results.put("file", jsonouts);
        }
    }

}
