package ixlalor.rhythmmasterplus;

import java.io.File;
import java.io.FilenameFilter;

public final class DirectoryFilter
        implements FilenameFilter {
    public DirectoryFilter() {
    }

    /**
     * Per FilenameFilter, file is the directory being listed and str is the entry name; the entry
     * is tested.
     */
    @Override
    public final boolean accept(File file, String str) {
        return new File(file, str).isDirectory();
    }
}
