/*
 * Dispatches one conversion job to a converter chosen by the type option and passes on the same
 * input path, output path and options. main starts it as a worker through Service.
 */
package pl.jalvilin.converter;

import org.json.JSONObject;

import pl.jalvilin.lpmnservice.IniFile;
import pl.jalvilin.ws.worker.Service;
import pl.jalvilin.ws.worker.Worker;

public class Converter extends Worker {

	public static void main(String[] args) {
		new Service(Converter.class);
	}

	/**
	 * options must not be null, since has() is called on it before anything else.
	 */
	public void process(String fileIn, String fileOut, JSONObject options) throws Exception {
		
		String type="ccl2loc";
		// Without a type option ccl2loc is used; any value other than ccl2chronam also runs
		// Ccl2Loc.
		if (options.has("type")) type = options.getString("type");
		
		// Each call builds a new converter instance, so no converter state carries over between
		// jobs.
		if (type.equals("ccl2chronam")) new Ccl2Chronam().process(fileIn, fileOut, options);
		else new Ccl2Loc().process(fileIn, fileOut, options);
		
	}

	public void static_init(IniFile i) throws Exception {
	}

	public void init() throws Exception {
	}

}
