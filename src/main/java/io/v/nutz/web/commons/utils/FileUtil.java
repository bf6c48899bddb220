/*
 * Thin wrappers over Hutool's zip and delete helpers.
 */
package io.v.nutz.web.commons.utils;

import cn.hutool.core.util.ZipUtil;

import java.io.File;

public class FileUtil {

    /** 把 srcDir 下的内容压缩为 aimsDir/aimsName */
    public static void compressToZip(String srcDir, String aimsDir, String aimsName) {
        // Passing false for withSrcDir puts srcDir's contents at the archive root instead of under
        // a folder named after srcDir.
        ZipUtil.zip(new File(aimsDir, aimsName), false, new File(srcDir));
    }

    public static void deleteDir(File dir) {
        // Hutool's del removes dir and everything beneath it.
        cn.hutool.core.io.FileUtil.del(dir);
    }
}
