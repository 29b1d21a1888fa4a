/*
 * Asks the user to grant this app access to the SD card root through the system folder picker, and
 * turns file paths into DocumentFile entries under that grant. A caller runs reqSdUri, which opens
 * this screen only while G.sdUri is null. Tapping Yes opens the picker, and onActivityResult
 * passes the choice to rcvSdUri. rcvSdUri keeps the choice only if it is the card root: it stores
 * it in G.sdUri, takes a persistable grant and closes the screen. Otherwise it reopens the picker.
 * getDocFile walks a path inside that tree, and getSdCardPath finds the card's mount path by
 * several fallbacks.
 */
package co.jp.dorrolix.ved;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class Sd  extends Activity {
	
	TextView messageView;
	CheckBox modifCheck;
	
	public void onCreate(Bundle savedInstanceState) {
		// The full-screen flag is added only when G.stbd is false, and before the content view is
		// set.
		if(G.stbd==false){getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);}
		super.onCreate(savedInstanceState);
		// acg is set here and cleared in onDestroy. The static rcvSdUri uses it to grant permissions, finish the
		// screen and reopen the picker.
		acg = this;
		C.l(acg+"");
		setContentView(R.layout.db);
		messageView = (TextView)findViewById(R.id.Str);
		float linS = 1.2f;
		// A custom typeface in G.typf raises the line-spacing multiplier from 1.2 to 1.3.
		if(G.typf!=null){messageView.setTypeface(G.typf);linS = 1.3f;}
		messageView.setLineSpacing(1.0f,linS);
		Button Yes = (Button) findViewById(R.id.Yes);
		Button No  = (Button) findViewById(R.id.No);
		modifCheck = (CheckBox)findViewById(R.id.Modif);
		Yes.setText("確 認");
		// The db layout also holds a No button and a checkbox; both are hidden so the screen
		// offers only the confirm button.
		No.setVisibility(View.GONE);
		modifCheck.setVisibility(View.GONE);
		CharSequence cs = Html.fromHtml("お願い。<br>ＳＤカードへの変更は、Android4.4(Kitkat)以降、実行時のユーザ許諾が必要です。<br>次に開くシステム画面で、ＳＤカードの<font color=\"#FF0000\">ルート(一番上)</font>を選び、「選択」をタップしてください。<br>完了後に再度の操作をお願いします。<br>");
        messageView.setText(cs);
	}	
	
	/**
	 * Opens the system tree picker with SDWR_REQUEST as the request code, so the choice returns to
	 * onActivityResult below.
	 */
	public void Yes(View v){
		Intent a = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		startActivityForResult(a, R.integer.SDWR_REQUEST);
	}
	
    public boolean dispatchKeyEvent(KeyEvent event){
        int action = event.getAction();  // 動作の取得
        return super.dispatchKeyEvent(event);
    }
    
	public static Activity acg;
	
	protected void onDestroy() {
		// Clears acg only while it still points at this instance, so destroying an older Sd does
		// not wipe the reference held by a newer one.
		if(acg==this){acg = null;}
		super.onDestroy();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// Result code is RESULT_OK only if the user selects an Uri
		if (requestCode == R.integer.SDWR_REQUEST && resultCode == Activity.RESULT_OK) {
			rcvSdUri(resultData);
		}
	}

	/**
	 * Returns true when no tree URI is stored yet and the Sd screen was started, so the caller
	 * should abandon its operation; returns false when access already exists.
	 */
	public static boolean reqSdUri(Activity a){
		C.l("G.sdUri："+G.sdUri);
		if(G.sdUri==null){
			Intent intent = new Intent();
			intent.setClassName(G.pack, G.pack+".Sd");
			// The two flags are distinct bits, so adding them gives the same value as OR-ing them.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
			a.startActivity(intent);
			C.l(a+"");
			return true;
		}
		return false;
	}
	/**
	 * Needs acg to be a live Sd instance, because it uses acg to grant, finish and restart the
	 * picker.
	 */
	public static void rcvSdUri(Intent resultData){
			Uri u0 = resultData.getData();
		    //ルートをチェック
			String r = G.rT[1]+":";
			{int sl = r.lastIndexOf('/');
			if(sl>-1){r=r.substring(sl);}}
			if(u0.getPath().endsWith(r)){G.sdUri = u0.toString();
				acg.grantUriPermission(acg.getPackageName(), u0, 
						Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			    int takeFlags = 
			    		Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			    // takePersistableUriPermission keeps the grant across restarts and exists only
			    // from API 19.
			    if (Build.VERSION.SDK_INT >= 19){
			    	acg.getContentResolver().takePersistableUriPermission(u0, takeFlags);
			    }
				acg.finish();
				M.Ctoast("ＳＤカードが使用出来ます。\n再操作してください。");
			}else{
				M.Ctoast("ＳＤカードの\nルートを選択してください。");
				// A wrong folder reopens the picker, with the result again going to
				// onActivityResult, so this repeats until the root is chosen or the user cancels.
				Intent a = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				acg.startActivityForResult(a, R.integer.SDWR_REQUEST);
			}
	}
	
	
	/**
	 * Returns null after starting the Sd screen when no grant exists, and also when the path
	 * cannot be resolved or a missing entry cannot be created; d marks the last path segment as a
	 * directory.
	 */
	public static DocumentFile getDocFile(Activity a, String f, boolean d){
		if(G.sdUri==null){reqSdUri(a);return null;}
		String rt = G.rT[1];
		try {
			File fs = new File(f);
			// The canonical path is cut by the length of G.rT[1] plus one separator, so f must lie
			// under that root; "/storage/X/docs/a.png" with root "/storage/X" becomes
			// "docs/a.png", and the root itself becomes "" and returns the tree root.
			f = fs.getCanonicalPath();
			f = (f.length() > rt.length())? f.substring(rt.length()+1) : "";
		} catch (IOException e) {
			return null;
		}
		Uri u = Uri.parse(G.sdUri);
		if(u==null){return null;}
		DocumentFile df = DocumentFile.fromTreeUri(a, u);
		if(f.length()<1){return df;}
		String[] sa = f.split("\\/");
		DocumentFile nz;
		for(int i=0;i<sa.length;i++){
			nz = df.findFile(sa[i]);
			if(nz==null){
				// Missing middle segments become directories; the last becomes a directory when d
				// is true, otherwise a file with MIME type "image". For "docs/a.png" with d false,
				// docs is created if absent, then a.png as a file.
				if(i<sa.length-1||d){nz = df.createDirectory(sa[i]);}
				else{nz = df.createFile("image", sa[i]);}
				if(nz==null){return null;}
			}
			df = nz;
		}
		return df;
	}

	/**
	 * Get SD Card path.
	 *
	 * @param context
	 * @return SD Card path
	 */
    public static String getSdCardPath(Context context) {
        // Any exception while listing volumes leaves pathList null, and sdCard keeps "NG".
        List<String> pathList = null;
        String sdCard = "NG";
        // get sd card path
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                pathList = getSdCardFilesDirPathListForLollipop(context);
            } else {
                pathList = getSdCardFilesDirPathList(context);
            }
        } catch (Exception e) {}
        if(pathList != null && pathList.size()>0){
            // Arrays.toString gives "[a, b]"; the text between '[' and the first "Android/" is the
            // first volume's root with a trailing slash, e.g. "[/storage/X/Android/data/p/files]"
            // becomes "/storage/X/".
            sdCard = Arrays.toString(pathList.toArray(new String[pathList.size()]));
            int s = sdCard.indexOf("[");
            int e = sdCard.indexOf("Android/");
            if(s>-1&&e>-1){sdCard = sdCard.substring(s+1, e);}
        }
        // Results under 7 characters, such as "NG", fall back to reading vold.fstab.
        if(sdCard.length()<7){sdCard = getMount_sd();}
        return sdCard;
    }
    /**
     * 【新API】権限が必要なく、アンインストール時にファイル消去可能
     * Get SD Card path list.
     *
     * @param context
     * @return SD Card path list
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressLint("NewApi")
    public static List<String> getSdCardFilesDirPathListForLollipop(Context context) {
        // getExternalFilesDirs returns null entries for volumes that are not available, so those
        // are skipped; only removable volumes are kept.
        List<String> pathList = new ArrayList<>();
        // ここで対象ディレクトリを指定する(nullでルートディレクトリ)
        File[] externalFilesDirs = context.getExternalFilesDirs(null);
        for (File externalFile : externalFilesDirs) {
            if (externalFile == null) {
                continue;
            }
            String path = externalFile.getAbsolutePath();
            if(Environment.isExternalStorageRemovable(externalFile)) {
                if (!pathList.contains(path)) {
                    pathList.add(path);
                }
            }
        }
        return pathList;
    }
    /**
     * 【旧API】Get SD Card path list by StorageManager.
     * @param context
     * @return SD Card path list
     */
    public static List<String> getSdCardFilesDirPathList(Context context) {
        List<String> pathList = new ArrayList<>();

        // StorageManager
        StorageManager sm = (StorageManager) context.getSystemService(Activity.STORAGE_SERVICE);

        try {
            // Calls hidden StorageManager and volume methods through reflection; a missing method
            // ends the loop, and the paths found so far are returned.
            Method getVolumeList = sm.getClass().getDeclaredMethod("getVolumeList");
            Object[] result = (Object[]) getVolumeList.invoke(sm);

            for (Object o : result) {
                Method getPath = o.getClass().getDeclaredMethod("getPathFile");
                // パス取得
                String path = ((File) getPath.invoke(o)).getAbsolutePath();
                Method isRemovable = o.getClass().getDeclaredMethod("isRemovable");

                // A volume counts only if it is removable and its path appears in /proc/mounts.
                if((Boolean) isRemovable.invoke(o) && isMountedBasePath(path)) {
                    if (!pathList.contains(path)) {
                        pathList.add(path + "/Android/data/com.test.sampleuser/files");
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            File[] externalFilesDirs = context.getExternalFilesDirs(null);
        }
        return pathList;
    }
    /**
     * 存在示唆パスをマウントしているかどうか
     * @param path
     * @return true：マウント、false：未マウント
     */
    private static boolean isMountedBasePath(String path) {
        // Matches by substring on any /proc/mounts line, and returns false when the file is
        // missing or cannot be read.
        File file = new File("/proc/mounts");
        if(!file.exists()){return false;}
        boolean ret = false;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String s;
            while((s = br.readLine()) != null) {
                if(s.contains(path)) {
                    ret = true;
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Takes the third field of each dev_mount or fuse_mount line in /system/etc/vold.fstab, so
     * "dev_mount sdcard /mnt/sdcard auto" gives "/mnt/sdcard"; returns "NG2" when the file cannot
     * be opened or no mounted entry remains.
     */
    private static String getMount_sd(){
    	List<String> extDirs = new ArrayList<String>();
    	{File vold_fstab = new File("/system/etc/vold.fstab");
    	Scanner scanner = null;
    	try {
    	try {scanner = new Scanner(new FileInputStream(vold_fstab));}catch(Exception e){return "NG2";}
    	while (scanner.hasNextLine()) {
    	    String line = scanner.nextLine();
    	    if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {
    	        String[] lineElements = line.replaceAll("\t", " ").split(" ");
    	        String element = lineElements[2];
    	        if (!extDirs.contains(element)) {
    	            extDirs.add(element);
    	        }
    	    }
    	}}catch(Exception e){throw new RuntimeException(e);}
    	finally{if (scanner != null) {
    	    scanner.close();
    	}}
    	}
    	if(Build.VERSION.SDK_INT>8){
    		// A non-removable primary storage path is removed, since it cannot be the SD card.
    		if(!Environment.isExternalStorageRemovable()){
	    		extDirs.remove(Environment.getExternalStorageDirectory().getPath());
	    	}
    	}
    	for(int i=0; i<extDirs.size(); i++){
    		// Stepping i back after a removal keeps the element that shifts into slot i from being
    		// skipped.
    		if(!isMounted(extDirs.get(i))){extDirs.remove(i);i--;}
    	}
    	String s = "NG2";
    	if(extDirs.size()>0){s = extDirs.get(0);}
    	return s;
    }
    /**
     * /proc/mounts に指定文字列を含む行があるか調べる
     * @param mount_point
     * @return true：含む行あり、false：なし
     */
    public static boolean isMounted(String mount_point){
    	// Unlike isMountedBasePath, an unreadable /proc/mounts throws a RuntimeException here
    	// instead of returning false.
    	File vold_fstab = new File("/proc/mounts");
    	Scanner scanner = null;
    	try {scanner = new Scanner(new FileInputStream(vold_fstab));
    	while (scanner.hasNextLine()) {
    	    String line = scanner.nextLine();
    	    if (line.contains(mount_point)) {
    	        return true;
    	    }
    	}} catch (FileNotFoundException e) {
    	    throw new RuntimeException(e);
    	} finally {
    	    if (scanner != null) {
    	        scanner.close();
    	    }
    	}
    	return false;
	}

}
