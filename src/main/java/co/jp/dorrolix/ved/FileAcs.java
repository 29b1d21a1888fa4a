/*
 * Loads and saves the text buffer M.tbf() for the current tab, whose folder is G.path[M.ti()].
 * Reading picks an encoding, which codeCheck detects when G.encr is 0. It then turns CRLF into LF,
 * strips 0x1a characters and, when asked, appends one 0x1a marker and reads the index through Idx.
 * Writing reverses this: LF becomes CRLF, the last character is dropped, and the text is encoded
 * with G.fenc or G.encw and written through F.getOutSt. The index is also saved when G.udEx marks
 * it changed, and G.fenc carries the encoding from a read to later writes.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

class FileAcs {

    /**
     * Reads with idx true, so the loaded buffer gets the 0x1a end marker and its index.
     */
    public boolean FileRead(String fpath){
        return _FileRead(fpath, true);
    }
    /**
     * Returns false when the file is missing, is rejected as binary, or fails to read; on each of
     * these failures M.tbf() and G.fenc keep their old values.
     */
    public boolean _FileRead(String fpath, boolean idx){
        String fn = G.path[M.ti()];
        // Joins folder and name with exactly one slash, e.g. "/doc" or "/doc/" with "a.txt" both
        // give "/doc/a.txt".
        if (fn.endsWith("/")) fn += fpath;
        else fn += "/" + fpath;
        C.l(fn);
        File tgt = new File(fn);
        boolean ex = tgt.exists();
        if (ex) {
            if (!isTextFile(fn)) {
                try {
                    FileInputStream fis = new FileInputStream(fn);
                    // A file holding a zero byte is still accepted when codeCheck picks code 2 or
                    // 3, the encodings written as UNICODE and UnicodeBig, whose text naturally
                    // contains zero bytes.
                    if (codeCheck(fis) < 2) return false;
                } catch (FileNotFoundException e) {
                    return false;
                }
            }
            int code;
            // G.encr 0 means detect the encoding; any other value forces code G.encr-1.
            if (G.encr == 0) {
                try {
                    FileInputStream fis = new FileInputStream(fn);
                    code = codeCheck(fis);
                } catch (FileNotFoundException e) {
                    code = G.encr - 1;
                }
            } else code = G.encr - 1;
            String str = null;
            FileInputStream loadFile = null;
            try {
                loadFile = new FileInputStream(fn);
                // Sizes the array by available() and fills it with a single read call.
                byte[] buf = new byte[loadFile.available()];
                loadFile.read(buf);
                // Code 1 decodes with the platform default charset, so a leading byte-order mark
                // U+FEFF is removed by hand; the other codes decode with the charset name in
                // G.enc.
                if (code == 1) {
                    str = new String(buf);
                    if (str.charAt(0) == 0xfeff) str = str.substring(1);
                } else {
                    str = new String(buf, G.enc[code]);
                }
                loadFile.close();
            } catch (Exception e) {
                // A read or decode failure makes the whole call return false without touching the
                // buffer.
                ex = false;
            } finally {
                if (loadFile != null) {
                    try {
                        loadFile.close();
                    } catch (IOException e) {
                    }
                }
            }
            if (ex) {
                // Remembered so that a later save with G.encw 0 writes back in the same encoding.
                G.fenc = code;
                M.tbf(new StringBuffer(""));
                int l = 0;
                int pos = 0;
                int len = str.length();
                // Splits on LF and drops a CR just before it, so "a\r\nb" becomes "a\nb"; a last
                // line without LF is copied as it is.
                if (len > 0) while (l < len) {
                    pos = str.indexOf("\n", l);
                    if (pos < 0) {
                        if (l < len) M.tbf().append(str.substring(l));
                        break;
                    } else {
                        if (pos > 0 && str.charAt(pos - 1) == (char) 0x0d)
                            M.tbf().append(str.substring(l, pos - 1) + "\n");
                        else M.tbf().append(str.substring(l, pos + 1));
                    }
                    l = pos + 1;
                }
                pos = 0;
                // Removes every 0x1a, searching from the end each round until none is found, so
                // only the marker appended below remains.
                while (pos > -1) {
                    pos = M.tbf().lastIndexOf("\032");
                    if (pos > -1) M.tbf(M.tbf().replace(pos, pos + 1, ""));
                }
                // The 0x1a appended here is the last character that _FileWrite drops before
                // saving.
                if (idx) {
                    M.tbf().append((char) 0x1a);
                    Idx.idxRead(fn);
                }
            }
        }
        return ex;
    }

    Activity ac;

    /**
     * Returns the result of FileWrite(String); on failure it also shows the free space of the
     * folder in MB, except when the folder lies under G.rT[1] and G.sdUri is null.
     */
    public boolean FileWrite(Activity a, String str){
        // Save.ac or a new Auto() may be no running screen; the start screen M then stands in.
        ac= a == null || a.getApplication() == null || a.isDestroyed() ? M.acg : a;
        boolean res=FileWrite(str);
        if(!res && (!G.path[M.ti()].startsWith(G.rT[1]) || G.sdUri!=null)){
            long mb=0;
            try {
                // Free MB is available blocks times block size, e.g. 1000 blocks of 4096 bytes
                // give 4,096,000 bytes, which is 3 MB after integer division; on an error it stays
                // 0.
                StatFs stat = new StatFs(G.path[M.ti()]);
                mb=(long) stat.getAvailableBlocks() * stat.getBlockSize()/1024/1024; // 空き容量MB
            } catch (Exception e) {}
            M.mesgDB(ac,
                    "文書を保存出来ません。\n" +
                    "保存先ｽﾄﾚｰｼﾞの残容量は "+
                            mb+
                            " MBです。文書の大きさに対する十分な残容量を確認してください。\n\n" +
                    "次の事項をお試しください。\n" +
                    "1.保存先ﾌｫﾙﾀﾞを変更してみてください。また、新規ﾌｫﾙﾀﾞを作成し、そこに保存してみてください。\n"+
                    "2.端末を再起動し、本ｱﾌﾟﾘを再ｲﾝｽﾄｰﾙしてみてください。\n" +
                    "3.端末を工場出荷時に初期化し、再ｲﾝｽﾄｰﾙしてみてください。\n" +
                    "以上で解決しない場合はﾍﾙﾌﾟの問合わせﾌｫｰﾑから、弊社に状況をお知らせください。"
        );
    }
        return res;
    }

    public boolean FileWrite(String str){
        // An empty folder path or empty file name gives false without writing.
        if(G.path[M.ti()].length()<1 || str.length()<1) return false;
        String fn = G.path[M.ti()];
        if (!fn.endsWith("/")) fn += "/";
        if(!G.path[M.ti()].startsWith("smb://")){
            C.l("");
            try {
                StatFs stat = new StatFs(fn);
                int ssize=stat.getAvailableBlocks() * stat.getBlockSize()/1024;// 空き容量KB
            } catch (Exception e) {}
        }
        fn+= str;
        // The index is written only after a successful save and only when G.udEx says it changed;
        // the flag is then cleared so later unchanged saves skip it.
        boolean dirty=_FileWrite(fn);
        if(dirty && G.udEx[M.ti()]){
            Idx.idxWrite(fn);
            G.udEx[M.ti()]=false;
        }
        C.l(dirty+" "+fn);
        return dirty;
    }

    /**
     * Writes M.tbf() to fname and returns true only when a stream was opened and all bytes were
     * written; the buffer itself is not changed.
     */
    public boolean _FileWrite(String fname) {
        int len = M.tbf().length();
        StringBuffer buffer = new StringBuffer();
        int l = 0;
        int pos = 0;
        // Turns each bare LF into CRLF while lines already ending in CRLF are copied unchanged,
        // e.g. "a\nb\r\n" becomes "a\r\nb\r\n".
        while (l < len) {
                  pos = M.tbf().indexOf("\n", l);
                if (pos >= 0) {
                    if (pos > 0 && M.tbf().charAt(pos - 1) == (char) 0x0d) {
                       buffer.append(M.tbf().substring(l, pos + 1));
                    } else buffer.append(M.tbf().substring(l, pos) + "\r\n");
                } else {
                    if (l < len) buffer.append(M.tbf().substring(l));
                    break;
                }
                l = pos + 1;
        }
        // An empty result is not saved. Otherwise the last character is dropped, which for a
        // buffer loaded by _FileRead with idx true is its 0x1a end marker, as long as that marker
        // stays last.
        if((len=buffer.length())<1) return false;
        buffer.deleteCharAt(len-1);
        int code;
        // G.encw 0 reuses the encoding found when the file was read; otherwise the code is
        // G.encw-1, giving 0 to 3 for the switch below.
        if(G.encw==0) code=G.fenc;
        else code=G.encw-1;

        OutputStream out=null;
        boolean f=false;
        try {
            // A null stream skips writing and leaves the result false.
            out= F.getOutSt(ac!=null? ac : M.acg,fname);
           if(out!=null){
                C.l(""+out);
                switch(code){
                    case 0: out.write(buffer.toString().getBytes("Shift-jis")); break;
                    case 1: out.write(buffer.toString().getBytes()); break;
                    case 2: out.write(buffer.toString().getBytes("UNICODE")); break;
                    case 3: out.write(buffer.toString().getBytes("UnicodeBig")); break;
                }
                out.close();
                if(fname.startsWith(G.rT[1])){ // SDｶｰﾄﾞへの保存後は1秒待つ
                    try{
                        Thread.sleep(1000);
                     }catch (InterruptedException e){}
                }
                f=true;
           }
        } catch (FileNotFoundException e) {
            C.l("FileNotFoundException\n"+e);
        } catch (IOException e) {
            C.l("IOException\n"+e);
            if(out!=null){
                try{
                    out.close();
                }catch (IOException c){}
            }
        }
        // G.fenc follows the encoding actually written, and only after success.
        if(f) G.fenc=code;
        return f;
    }

    /**
     * Guesses the encoding from at most the first 100 bytes and closes the stream it is given. For
     * codes 0 to 3 in order, it decodes the bytes with G.enc[code], encodes them back and returns
     * the first code whose bytes match; if none match it returns 0. An empty stream makes read
     * return -1, so nothing is compared and code 0 is returned at once.
     */
    public int codeCheck(InputStream stream_original) {
        byte[] buf = new byte[100];
        byte[] bytes = null;
        int bufcnt=0;
        String name="";
        try{
            bufcnt = stream_original.read(buf);
            stream_original.close();
        }catch(IOException e){}
        if(bufcnt>100) bufcnt=100;
        int code = 0;
        for (code = 0; code < 4; code++) {
            name=G.enc[code];
            try {
                bytes = new String(buf, name).getBytes(name);
                C.l(code+" buf =  "+ Arrays.toString(buf));
                C.l(code+" bytes =  "+Arrays.toString(bytes));
            } catch (UnsupportedEncodingException e) {    C.l("e.printStackTrace()");        }
            if(Build.VERSION.SDK_INT >=26 && code==2){ // SDK 26以上ではUnicodeの上位・下位バイトを入れ替えて比較する
                for(int i=0;i<bufcnt;i+=2){
                    byte bt1=bytes[i];
                    bytes[i]=bytes[i+1];
                    bytes[i+1]=bt1;
                }
                C.l(code+" bytes =  "+Arrays.toString(bytes));
            }
            // Comparing the bytes with the test string
            boolean isSame = true;
            // Leaving out the tail means a multibyte character split at the 100-byte cut cannot
            // make a match fail.
            for (int i = 0; i < bufcnt; i++) {
                if (i < bufcnt - 2 && bytes[i] != buf[i]) { // 末尾2バイトは比較しない
                    isSame = false;
                    break;
                }
            }
            if (isSame) {
                return code;
            }
        }
        return 0;
    }

    /**
     * Returns false as soon as a zero byte appears among roughly the first 10000 bytes, or on a
     * read error such as a missing file; a file with no zero byte there, an empty one included,
     * counts as text.
     */
    public static boolean isTextFile(String path) {

        FileInputStream is = null;
        try {
            byte[] bytes = new byte[1];
            is = new FileInputStream(path);
            int cnt = 10000;
            while (is.read(bytes, 0, 1) > 0 && cnt>0) {
                cnt--;
                if (bytes[0] == 0x00) {
                    return false;
                }
            }
        } catch (IOException e) {
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

}
