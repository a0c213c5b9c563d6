/*
 * Downloads a zip archive from a URL into a temporary file, unpacks it into a new directory under
 * the configured tool home, and passes each extracted file to the next activity. The constructor
 * does all the work, so creating the object runs the whole step. The next activity first gets
 * every file name through plans, then one process call per file, then peekAll.
 */
package pl.jalvilin.lpmn2.elements;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import pl.jalvilin.lpmnservice.IniFile;
import pl.jalvilin.ws.NLPUtils;

public class Urlzip extends Activity {

    private final String url;

    private String path;

    public Urlzip(String url, Activity nextStep, IniFile init, Steps s) throws Exception {
        super(s);
        this.url = url;
        nextActivity = nextStep;
        // The next activity receives every extracted file, so without one the step has nowhere to
        // send its output.
        if (nextActivity == null) {
            throw new Exception("No tool after urlzip.");
        }
        path = init.getString("tool", "home", "error");
        start();
    }

    private void start() throws Exception {
        Date startDate = new Date();
        File tempFile = File.createTempFile("Lpmn2_urlzip", ".tmp");
        String id = UUID.randomUUID().toString();
        ArrayList<String> fileIDs = new ArrayList<>();
        ArrayList<String> fileNames = new ArrayList<>();
        try {
            NLPUtils.saveURL(url, tempFile.getAbsolutePath());

            Date finishDate = new Date();
            double diff = (finishDate.getTime() - startDate.getTime()) / 1000d;

            Logger.getLogger(Tool.class.getName()).log(Level.DEBUG, "Downloded " + url + "  in: " + diff + "s.");

            //unzip file
            NLPUtils.unzipFile(tempFile.getAbsolutePath(), path + id, fileIDs, fileNames);

            Date finishDate2 = new Date();
            diff = (finishDate2.getTime() - finishDate.getTime()) / 1000d;

            Logger.getLogger(Tool.class.getName()).log(Level.DEBUG, "Unziped " + url + "  in: " + diff + "s.");
        } finally {
            // The temporary archive is removed even if the download or unzip throws. The extracted
            // files are kept.
            tempFile.delete();
        }

        nextActivity.plans(fileNames);

        // The loop pairs the two lists by index, so they must have equal length and matching
        // order.
        for (int i = 0; i < fileIDs.size(); i++) {
            String filePath = NLPUtils.converPath(fileIDs.get(i));
            nextActivity.process(filePath, fileNames.get(i));
        }
        nextActivity.peekAll();
    }

}
