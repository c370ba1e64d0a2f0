package mobile.client.library.addon.netext;

import java.io.File;

/**
 * Picks a file name that is not taken yet in the target folder.
 */
public class FileNameResolver {

    /**
     * Returns file itself when it does not exist, else the first free "name(n).ext" beside it,
     * e.g. a.zip gives a(1).zip, then a(2).zip.
     */
    public File getUniqueFile(File file) {
        if (!file.exists()) {
            return file;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File candidate;
        int n = 1;
        do {
            candidate = new File(file.getParentFile(), base + "(" + n + ")" + ext);
            n++;
        } while (candidate.exists());
        return candidate;
    }
}
