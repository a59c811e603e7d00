package ixrivik;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.config.AppServices;

import utils.MessageUtils;

/**
 * The database of cached remote files (one table per kind of file), keyed by the URL. The "date"
 * column holds the time the entry was last used, which the expiry queries select on.
 */
public class RemoteFileMetaDataDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "remote_files.db";
    public static final int DATABASE_VERSION = 1;

    public static final String COLUMN_URL = "url";
    public static final String COLUMN_ETAG = "etag";
    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_DATE = "date";

    public static final String[] COLUMNS = {COLUMN_URL, COLUMN_ETAG, COLUMN_FILE_NAME, COLUMN_CREATED, COLUMN_DATE};

    public enum FileDataType {
        ImageFile("image_files"),
        VideoFile("video_files");

        private final String tableName;

        FileDataType(String tableName) {
            this.tableName = tableName;
        }

        public String tableName() {
            return tableName;
        }
    }

    public RemoteFileMetaDataDatabaseHelper() {
        super(AppServices.instance().getContext().getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (FileDataType type : FileDataType.values()) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + type.tableName() + " ("
                    + COLUMN_URL + " TEXT PRIMARY KEY, "
                    + COLUMN_ETAG + " TEXT, "
                    + COLUMN_FILE_NAME + " TEXT, "
                    + COLUMN_CREATED + " INTEGER, "
                    + COLUMN_DATE + " INTEGER)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (FileDataType type : FileDataType.values()) {
            db.execSQL("DROP TABLE IF EXISTS " + type.tableName());
        }
        onCreate(db);
    }

    public static ContentValues toContentValues(RemoteFile file) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL, file.getUrl());
        values.put(COLUMN_ETAG, file.getEtag());
        values.put(COLUMN_FILE_NAME, file.getFileName());
        values.put(COLUMN_CREATED, file.getCreatedAt());
        values.put(COLUMN_DATE, file.getLastUsed());
        return values;
    }

    public static RemoteFile fromCursor(Cursor cursor) {
        return new RemoteFile(
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_URL)),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ETAG)),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FILE_NAME)),
                cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CREATED)),
                cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DATE)));
    }

    /** Writes the entry, replacing the row of the same URL. */
    public void insertOrUpdate(RemoteFile file, FileDataType type) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.insertWithOnConflict(type.tableName(), null, toContentValues(file), SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            MessageUtils.logErrorWithCause("RemoteFileMetaDataDatabaseHelper: couldn't save " + file, e);
        }
    }

    public void saveFileData(RemoteFile file, FileDataType type) {
        insertOrUpdate(file, type);
    }

    /** The rows of the table matching the selection (with '?' parameters); all rows when it is null. */
    public List<RemoteFile> query(String table, String[] columns, String selection, String[] selectionArgs) {
        List<RemoteFile> files = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, null)) {
                while (cursor.moveToNext()) {
                    files.add(fromCursor(cursor));
                }
            }
        } catch (Exception e) {
            MessageUtils.logErrorWithCause("RemoteFileMetaDataDatabaseHelper: query of " + table + " failed", e);
        }
        return files;
    }

    public List<RemoteFile> queryFiles(String table, String[] columns, String selection, String[] selectionArgs) {
        return query(table, columns, selection, selectionArgs);
    }

    /** The entry stored for the URL, or null. */
    public RemoteFile getByKey(String url, FileDataType type) {
        List<RemoteFile> files = query(type.tableName(), COLUMNS, COLUMN_URL + " = ?", new String[]{url});
        return files.isEmpty() ? null : files.get(0);
    }

    public RemoteFile findFile(String url, FileDataType type) {
        return getByKey(url, type);
    }
}
