/*
 * Sorts files by last-modified time, earliest first, with equal times comparing equal;
 * File.lastModified gives 0 for a missing file, so such a file sorts first.
 */
package sorting;

import java.io.File;
import java.util.Comparator;

/**
 * Orders share directories. Mode 2, the one listShares asks for, puts the oldest share first by its
 * last-modified time; no other mode is used.
 */
public final class ShareComparator implements Comparator<File> {
    public final int mode;

    public ShareComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(File first, File second) {
        return Long.compare(first.lastModified(), second.lastModified());
    }
}
