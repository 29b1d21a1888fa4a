/*
 * Supplies a database prebuilt in the app's assets instead of one created by SQL.
 * createEmptyDataBase must run before openDataBase. It keeps the file at the given path only if
 * the file opens and carries DB_VERSION. Otherwise it deletes the file, lets the helper create it,
 * copies the asset over it and stamps the version, so onCreate and onUpgrade do no schema work.
 */
package co.jp.dorrolix.ved;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class Sql extends SQLiteOpenHelper {
    private static String DB_NAME_ASSET = "Sample1.tdb";
    private static final int DB_VERSION = 17;

    private final Context mContext;
    private SQLiteDatabase mDatabase;
    private File mDatabasePath;

    public Sql(Context context, String path) {
        super(context, path, null, DB_VERSION);
        C.l("" + path);
        mContext = context;
        // Resolved into the app's database directory; both the copy and the existence check use
        // this file.
        mDatabasePath = context.getDatabasePath(path);
    }

    public SQLiteDatabase openDataBase() throws SQLException {
        return getReadableDatabase();
    }

    @Override
    public synchronized void close() {
        if (mDatabase != null)
            mDatabase.close();
        super.close();
    }//close

    @Override
    public void onCreate(SQLiteDatabase db) {
        C.l("");
    }//onCreate

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }//onUpgrade

    public void createEmptyDataBase() throws IOException {
        boolean dbExist = checkDataBaseExists();
        if (dbExist) {
            C.l("DataBase 存在");

        } else {
            // Opening and closing creates the file and its directory, so FileOutputStream can then
            // overwrite it with the asset.
            this.getReadableDatabase().close();
            try {
                copyDataBaseFromAsset();

                String dbPath = mDatabasePath.getAbsolutePath();
                SQLiteDatabase checkDB = null;
                try {
                    checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
                } catch (SQLiteException e) {
                }
                if (checkDB != null) {
                    // Stamping DB_VERSION lets the next checkDataBaseExists accept the copy
                    // whatever version the asset carries.
                    checkDB.setVersion(DB_VERSION);
                    checkDB.close();
                }
            } catch (IOException e) {
                // A failed copy becomes an Error, so callers that catch IOException do not see it.
                throw new Error("Error copying database");
            }
        }
    }//createEmptyDataBase

    private boolean checkDataBaseExists() {
        String dbPath = mDatabasePath.getAbsolutePath();
        C.l(dbPath);
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            //database does't exist yet.
        }
        if (checkDB == null) {
            return false;
        }
        int checkVersion = checkDB.getVersion();

        // A version mismatch deletes the file and reports it missing, so raising DB_VERSION
        // replaces any existing copy, local changes included, with the asset.
        if (checkVersion != DB_VERSION) {
            checkDB.close();
            File dbf = new File(dbPath);
            dbf.delete();
            return false;
        }
        checkDB.close();
        return true;
    }//checkDataBaseExists

    private void copyDataBaseFromAsset() throws IOException {
        C.l("copyDataBaseFromAsset " + mContext);
        InputStream mInput = mContext.getAssets().open(DB_NAME_ASSET);
        C.l("copyDataBaseFromAsset");
        OutputStream mOutput = new FileOutputStream(mDatabasePath);
        C.l("copyDataBaseFromAsset");

        byte[] readBuffer = new byte[1024];
        int numBytes;
        // Copies in 1 KB chunks until read returns -1 or 0.
        while ((numBytes = mInput.read(readBuffer)) > 0) {
            C.l("Copy " + numBytes);
            mOutput.write(readBuffer, 0, numBytes);
        }
        mOutput.flush();
        mOutput.close();
        mInput.close();
    }//copyDataBaseFromAsset

} //Sql
