package pl.jalvilin.ws.worker;

import org.json.JSONObject;

import pl.jalvilin.lpmnservice.IniFile;

/**
 * A tool served by Service: the tool reads fileIn and writes its result to fileOut.
 */
public abstract class Worker {

    /**
     * Prepares this instance, after static_init.
     */
    public abstract void init() throws Exception;

    /**
     * Reads the settings of the tool from config.ini.
     */
    public abstract void static_init(IniFile init) throws Exception;

    /**
     * Processes one request; param holds the options of the request.
     */
    public abstract void process(String fileIn, String fileOut, JSONObject param) throws Exception;
}
