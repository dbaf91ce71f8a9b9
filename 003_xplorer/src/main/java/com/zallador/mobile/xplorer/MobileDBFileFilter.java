package com.zallador.mobile.xplorer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter for the file chooser that selects the database to be browsed.<br>
 * It accepts directories, so that the user can move through the file system,
 * and database files, which end in <code>.bdbe</code>.
 */
public class MobileDBFileFilter extends FileFilter {

    /**
     * The extension of database files.
     */
    protected static final String EXTENSION = ".bdbe";


    /**
     * Tell whether the chooser lists the given file.<br>
     *
     * @param file the file or directory.
     *
     * @return true for directories and database files.
     */
    public boolean accept(File file) {
        // The name is lower-cased first, so DATA.BDBE matches too; EXTENSION must stay lower case.
        // Non-directories are judged by name alone, so the file need not exist.
        return file.isDirectory() || file.getName().toLowerCase().endsWith(EXTENSION);

    }


    /**
     * Get the description shown in the chooser.<br>
     *
     * @return the description of database files.
     */
    public String getDescription() {
        return "Database files (*" + EXTENSION + ")";

    }

}
