/*
 * Plain stand-in for the NLP tools wcrft2, iobber, liner2 and spejd: other programs on the queue
 * bus, not part of this project. Started through Service from stubs/<tool>, whose config.ini
 * names the tool, it copies its input file to its output.
 */
package pl.jalvilin.stubs;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

import pl.jalvilin.lpmnservice.IniFile;
import pl.jalvilin.ws.worker.Service;
import pl.jalvilin.ws.worker.Worker;

public class CopyWorker extends Worker {

	public static void main(String[] args) {
		new Service(CopyWorker.class);
	}

	@Override
	public void init() throws Exception {
	}

	@Override
	public void static_init(IniFile init) throws Exception {
	}

	@Override
	public void process(String fileIn, String fileOut, JSONObject param) throws Exception {
		Files.copy(Paths.get(fileIn), Paths.get(fileOut), StandardCopyOption.REPLACE_EXISTING);
	}
}
