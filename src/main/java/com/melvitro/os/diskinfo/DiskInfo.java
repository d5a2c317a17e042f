package com.melvitro.os.diskinfo;

import java.io.File;

/**
 Size, used and free space in MB of the file system that holds a path.
*/
public class DiskInfo {

    private static final float MB = 1024f * 1024f;

    public static float diskSize(String path) {
        return new File(path).getTotalSpace() / MB;
    }

    public static float diskFree(String path) {
        return new File(path).getUsableSpace() / MB;
    }

    public static float diskUsed(String path) {
        File f = new File(path);
        return (f.getTotalSpace() - f.getUsableSpace()) / MB;
    }
}
