/*
 * Gathers the files announced by the previous step into one new directory of symbolic links, then
 * hands that directory on as one item. plans records the expected names and tells the next
 * activity to expect the single configured name; process links each arriving file and forwards the
 * directory path once the expected list is empty.
 */
package pl.jalvilin.lpmn2.elements;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pl.jalvilin.ws.NLPUtils;

public class Dir extends Activity {

    List<String> files = new ArrayList<>();
    private final String name;
    private String dirID = "";

    public Dir(Activity nextStep, String name, Steps s) {
        super(s);
        if (name == null || name.isEmpty()) {
            name = "dane";
        }
        this.name = name;
        nextActivity = nextStep;
    }

    @Override
    public void plans(List<String> files) {
        this.files.addAll(files);
        List<String> file = new ArrayList<>();
        file.add(name);
        if (nextActivity != null) {
            nextActivity.plans(file);
        }
    }

    @Override
    public void process(String fileID, String file) throws Exception {
        // The directory is created lazily on the first processed file and reused for every later
        // one.
        if (dirID.isEmpty()) {
            dirID = UUID.randomUUID().toString();
            dirID = "/requests/dir/" + dirID;
            dirID = NLPUtils.addHomePath(dirID);
            java.io.File dir = new java.io.File(dirID);
            dir.mkdir();
        }
        // Only one matching entry is removed, so a name planned twice must arrive twice before
        // forwarding.
        files.remove(file);
        Files.createSymbolicLink(Paths.get(dirID + '/' + file), Paths.get(fileID));

        if (files.isEmpty()) {
            if (nextActivity != null) {
                nextActivity.process(dirID, name);
                nextActivity.peekAll();
            }
        }
    }

}
