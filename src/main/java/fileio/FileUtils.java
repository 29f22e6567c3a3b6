/*
 * Helper that empties a folder tree, depth first.
 */
package fileio;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

    /** Empties the folder: deletes everything inside it, the folder itself stays. */
    public static void deleteRecursive(File dir) throws java.io.IOException {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Subfolders are emptied first because a folder can only be deleted once it is empty.
            if (files[i].isDirectory()) deleteRecursive(files[i]);
            files[i].delete();
        }
    }
}
