package co.jp.dorrolix.ved;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

class F {

    public static InputStream getInSt(String path) {
        // Only this exact prefix selects jcifs; every other path is opened as a local file.
        if (!path.startsWith("smb://")) {
            try {
                return new FileInputStream(path);
            } catch (Exception e) {
                return null;
            }
        } else {
            try {
                return new SmbFileInputStream(path);
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static OutputStream getOutSt(Activity activity, String path) {
        OutputStream outputStream = null;
        // Root 0, 1 and 2 map to the cases below; any other value leaves outputStream null.
        int r = Fsel2Pane.getRoot(path);

        try {
            // Android 19未満ではSD非対応ルートだった場合は クラシックで処理
            if (r == 1 && Build.VERSION.SDK_INT < 19) {
                r = 0;
            }

            switch (r) {
                case 0: // local FS
                    outputStream = new FileOutputStream(path);
                    break;
                case 1: // SD card FS
                    // SD card writes go through a document file and the content resolver in "wt"
                    // mode. If no document file is found, null is returned.
                    DocumentFile df = Sd.getDocFile(activity, path, false);
                    if (df != null) {
                        Uri uri = df.getUri();
                        ParcelFileDescriptor pfd = activity.getContentResolver()
                                .openFileDescriptor(uri, "wt");
                        outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
                    }
                    break;
                case 2: // network FS
                    outputStream = new SmbFileOutputStream(path);
                    break;
            }
        } catch (Exception e) {
            return null;
        }

        return outputStream;
    }

}
