/*
 * Extracts the entries of a ZIP archive, whose file names are read as Windows-31J, into a
 * destination that Fsel2Pane.prcNum picks from the output path: 0 writes local files, 1 writes
 * through a DocumentFile, and 2 writes to an SMB share. unzip writes only entries ending in .txt
 * unless the shared flag all is set, and unzipAll sets that flag around its call. Entries whose
 * local path resolves outside the output directory are skipped. The result is the name of the
 * first extracted .txt entry, or null.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class UnZip {
    /**
     * Read by unzip; it is true only while unzipAll runs, and unzipAll sets it back to false after
     * unzip returns.
     */
    static boolean all;
    public static String unzipAll(Activity activity, String zipFileString , String outPath) {
        all = true;
        String s = unzip(activity, zipFileString,  outPath);
        all = false;
        return s;
    }
    /** zipFileString　の zipをoutPathに解凍するメソッド
     * all が false のときは .txtで終わるファイルのみ解凍する。
     * */
    public static String unzip(Activity activity, String zipFileString , String outPath) {
        C.l(zipFileString +"\n→"+ outPath);
        int filePath = Fsel2Pane.prcNum(outPath);
        ZipFile zf = null;
        int ze = 0;
        // One slot for each counted entry, in archive order; directories and entries that are not
        // extracted stay null.
        String[] flist = new String[1000];

        try {

            zf = new ZipFile(zipFileString,"Windows-31J");

            Enumeration<ZipArchiveEntry>  em = zf.getEntries();
            while (em.hasMoreElements()) {

                ZipArchiveEntry ze2 = em.nextElement();
                File file = new File(outPath);
                File file2 = new File(file.getAbsolutePath(), ze2.getName());
                // A share URL is joined as text; java.io.File would make it a local path.
                String smbPath = outPath.replaceFirst("/*$", "/") + ze2.getName();
                C.l(file2+"");
                // For example, entry "../a.txt" under /sd/out resolves to /sd/a.txt, which fails
                // the check, so it is skipped and not counted in ze.
                if (!isInside(file, file2)) {
                    C.l("skip " + ze2.getName());
                    continue;
                }

                // Doubles the array when it is full, so 1000 slots become 2000 before the 1001st
                // counted entry is stored.
                if (ze == flist.length) flist = Arrays.copyOf(flist, ze * 2);
                if (ze2.isDirectory()) {
                    C.l("isDirectory－－－－ "+file2);
                    switch (filePath){
                        case 0 :file2.mkdir();
                            break;
                        case 1 :
                            // Only the last name segment is created directly under the
                            // DocumentFile for outPath, so an entry "a/b/" creates "b" there;
                            // errors are ignored.
                            DocumentFile docFile = Sd.getDocFile(activity, outPath, true);
                            if (docFile != null) {
                                try {
                                    docFile.createDirectory(file2.getName());
                                }catch (Exception e){
                                }
                            }
                            break ;
                        case 2 :
                            try {
                                SmbFile sbf = new SmbFile(smbPath);
                                sbf.mkdir();
                            }catch (Exception e){
                            }
                            break;
                    }
                } else {
                    //ファイル名のチェック
                    flist[ze] = ze2.getName();
                    // The match ignores case, so "README.TXT" is also extracted.
                    if (all || flist[ze].toLowerCase().endsWith(".txt")) {
                        BufferedInputStream bis = new BufferedInputStream(zf.getInputStream(ze2));

                        // Parent folders are made with java.io.File whatever the destination kind.
                        if (!file2.getParentFile().exists()) {
                            C.l(""+file2);
                            file2.getParentFile().mkdirs();
                        }
                        OutputStream os=null ;
                        ParcelFileDescriptor desc = null;
                        try {
                        switch (filePath) {
                            case 0:
                                os = new FileOutputStream(file2);
                                break;
                            case 1:
                                DocumentFile docFile = Sd.getDocFile(activity, file2.getPath(), false);
                                Uri uri = docFile.getUri();
                                // Mode "wt" opens the document for writing and truncates what was
                                // there.
                                desc = activity.getContentResolver().openFileDescriptor(uri, "wt");
                                os = new FileOutputStream(desc.getFileDescriptor());
                                break;
                            case 2:
                                os = new SmbFileOutputStream(smbPath);
                        }
                        BufferedOutputStream bos = new BufferedOutputStream(os);

                        C.l(""+bos);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = bis.read(buf)) != -1) {
                            bos.write(buf, 0, len);
                        }

                        // The buffered bytes are flushed first, so a flush error is passed on; any
                        // error from close is dropped.
                        bos.flush();
                        try {
                            bos.close();
                        }catch (Exception e){}

                        } finally {
                            // os is closed even if bos.close already closed it, and each close
                            // error is dropped, so a failed close does not stop the extraction.
                            if (os != null) try { os.close(); } catch (Exception e) {}
                            if (desc != null) try { desc.close(); } catch (Exception e) {}
                        try{ bis.close(); }catch (Exception e){}
                        }
                    } else {
                        flist[ze] = null;
                    }
                }
                C.l(ze+" "+flist[ze]);
                ze++;
            }
            C.l("解凍処理成功！！");

            String tt ="";
            // With entries "dir/" and "dir/a.txt", ze is 2 and flist is {null, "dir/a.txt"}, so
            // the loop sets i to 1. If no .txt entry is found, i stays 0.
            if (ze > 1) {
                int i =0;
                for (int j=0; j < ze; j++) {
                    // ディレクトリの要素は null のまま
                    if (flist[j] != null && flist[j].toLowerCase().endsWith(".txt")) {
                        i = j;
                        break;
                    }
                }
                // This returns null when no .txt was found and the first entry is a directory.
                // Under all, a non-.txt first entry such as "a.jpg" is returned instead.
                if (flist[i] == null) return null;
                tt = "解凍ﾌｧｲﾙ数は" + ze + "です。\n先頭のﾃｷｽﾄﾌｧｲﾙ、\n" + flist[i] + "\nを表示します。";
                G.zipMsg = tt;
                return flist[i];
            }

            // With zero or one entry, flist[0] is returned, which is null for an empty archive or
            // a single directory, or a single entry that was not extracted.
            return flist[0];
        } catch (Exception e) {
            // Any exception, including one from isInside or a write, ends the whole extraction
            // with null; files already written stay in place.
            C.l("解凍処理失敗");
            return null;

        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Canonical paths resolve ".." and symbolic links. The separator is appended so that
     * "/sd/out2" is not taken to be inside "/sd/out", and the base itself counts as inside.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }
}
