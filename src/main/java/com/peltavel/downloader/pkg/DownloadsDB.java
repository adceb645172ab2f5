/*
 * Keeps one SQLite row per download block, holding uri, index, file name, byte range and size,
 * behind a process-wide singleton. getDB returns the shared instance. updateDownload upserts a
 * block by looking up its row id from the (uri, index) pair through a cached compiled query, and
 * the read methods map cursor rows back into DownloadBlock objects. The table is built by
 * reflection from the SCHEMA and TABLE_NAME fields of the column class, and a version change drops
 * and recreates it. close releases the helper and clears the singleton and the cached query.
 */
package com.peltavel.downloader.pkg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.util.Log;

import com.peltavel.downloader.pkg.DownloadsDB.DownloadsContentDBHelper.DownloadFileBlockColumns;

import java.lang.reflect.Field;

public class DownloadsDB {
    
	private static final String TAG = DownloadsDB.class.getSimpleName();
    /**
     * Set by the constructor and cleared by close; getDB hands out this instance while it is set.
     */
    private static DownloadsDB mDownloadsDB;
    final SQLiteOpenHelper mHelper;
    private static final String DATABASE_NAME = "DownloadsDB";
    /**
     * Raising this makes onUpgrade drop and rebuild the table, losing every stored block.
     */
    private static final int DATABASE_VERSION = 7;
    /**
     * Compiled once on first use and reused; close drops it so a new helper compiles its own.
     */
    SQLiteStatement mGetDownloadByIndex;
    
    
    DownloadsDB(Context context) {
        mHelper = new DownloadsContentDBHelper(context);
        mDownloadsDB = this;
    }
    
    /**
     * Synchronized so concurrent first calls don't build two instances; the new instance registers
     * itself in its constructor.
     */
    public static synchronized DownloadsDB getDB(Context context) {
        if (mDownloadsDB == null) {
            return new DownloadsDB(context);
        }
        return mDownloadsDB;
    }
    
    private SQLiteStatement getDownloadByIndexStatement () {
        if (mGetDownloadByIndex == null) {
            mGetDownloadByIndex = mHelper.getReadableDatabase().compileStatement(
                    "SELECT _id FROM "+ DownloadFileBlockColumns.TABLE_NAME+
                    " WHERE "+ DownloadFileBlockColumns.URI + " = ? AND "+
                    DownloadFileBlockColumns.INDEX +" = ? ");
        }
        return mGetDownloadByIndex;
    }
    
    /**
     * Only valid for cursors projected with DC_PROJECTION; reading uri and blockSize with getInt
     * narrows them to 32 bits.
     */
    public static void setDownloadBlockFromCursor(DownloadBlock container, Cursor cursor) {
    	// 列顺序见 DC_PROJECTION
    	container.uri = cursor.getInt(DownloadFileBlockColumns.URI_IDX);
    	container.index = cursor.getInt(DownloadFileBlockColumns.INDEX_IDX);
    	container.saveFile = cursor.getString(DownloadFileBlockColumns.FILENAME_IDX);
    	container.startpoint = cursor.getLong(DownloadFileBlockColumns.START_POINT_IDX);
    	container.endpoint = cursor.getLong(DownloadFileBlockColumns.END_POINT_IDX);
    	container.blockSize = cursor.getInt(DownloadFileBlockColumns.BLOCK_SIZE_IDX);
    }
    
    public void close () {
        mHelper.close();
        mGetDownloadByIndex = null;
        mDownloadsDB = null;
    }
    
    public DownloadBlock getDownloadFileBlockFromCursor(Cursor cursor) {
    	DownloadBlock container = new DownloadBlock();
        setDownloadBlockFromCursor(container, cursor);
        return container;
    }
    
    /**
     * FILENAME is UNIQUE, so at most one row matches; returns null when none does. The cursor is
     * closed in finally even if mapping throws.
     */
    public DownloadBlock getDownloadInfoByFileName(String fileName) {
    	
    	DownloadBlock downloadInfo = null;
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = null;
        try{
            c = db.query(DownloadFileBlockColumns.TABLE_NAME,
            		DownloadFileBlockColumns.DC_PROJECTION, DownloadFileBlockColumns.FILENAME + " = ?",
            		new String[] {fileName}, null, null, null);
            if (c != null && c.moveToFirst() ) {
                downloadInfo = getDownloadFileBlockFromCursor(c);
            }
        } finally {
            if (c != null) c.close();
        }

        return downloadInfo;
    }
    
    /**
     * Returns null, not an empty array, when the table has no rows; otherwise one block per row,
     * in cursor order.
     */
    public DownloadBlock[] getDownloads() {
        DownloadBlock[] downloads = null;
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query(DownloadFileBlockColumns.TABLE_NAME,
                DownloadFileBlockColumns.DC_PROJECTION, 
                null, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int count = c.getCount();
                downloads = new DownloadBlock[count];
                int idx = 0;
                do {
                    DownloadBlock container = getDownloadFileBlockFromCursor(c);
                    downloads[idx++] = container;
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) c.close();
        }
        return downloads;
    }
    
    /**
     * simpleQueryForLong throws SQLiteDoneException when no row matches, and that becomes -1,
     * which updateDownload reads as insert. Bindings are cleared first because the statement is
     * shared.
     */
    public long getIDByIndex(int uri, int index) {
        SQLiteStatement stmt = getDownloadByIndexStatement();
        stmt.clearBindings();
        stmt.bindLong(1, uri);
        stmt.bindLong(2, index);
        long result;
        try {
            result = stmt.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            result = -1;
        }
        return result;
    }
    
    public long getIDForDownloadBlock(DownloadBlock container) {
        return getIDByIndex(container.uri, container.index);
    }
    
    /**
     * Copies all six persisted fields; the row id is not among them, so it comes from the (uri,
     * index) lookup.
     */
    public boolean updateDownload(DownloadBlock container) {
    	ContentValues values = new ContentValues();

		values.put(DownloadFileBlockColumns.URI, container.uri);
		values.put(DownloadFileBlockColumns.INDEX, container.index);
		values.put(DownloadFileBlockColumns.FILENAME, container.saveFile);
		values.put(DownloadFileBlockColumns.START_POINT, container.startpoint);
		values.put(DownloadFileBlockColumns.END_POINT, container.endpoint);
		values.put(DownloadFileBlockColumns.BLOCK_SIZE, container.blockSize);
        
        return updateDownload(container, values);
    }
    
    /**
     * Inserts the values when no row exists for the block or the container is null; otherwise
     * updates the row with the found id. Returns true only when the insert gave a row id or
     * exactly one row changed. A different block reusing an existing file name breaks the UNIQUE
     * column: insert then returns -1, and a conflicting update throws a SQLiteException that is
     * caught, both giving false.
     */
    public boolean updateDownload(DownloadBlock container, ContentValues values) {
        long rowid = container==null?-1:getIDForDownloadBlock(container);
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			if (rowid == -1) {
				long ret = db.insert(DownloadFileBlockColumns.TABLE_NAME, null,values);
				return (ret != -1l);
			}
			int numlines = db.update(DownloadFileBlockColumns.TABLE_NAME, values,
					DownloadFileBlockColumns._ID + " = " + rowid, null);
			if (1 != numlines) {
				return false;
			}
			return true;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return false;
    }
    
    protected static class DownloadsContentDBHelper extends SQLiteOpenHelper {
        public DownloadsContentDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Example: table T with {"_id","INTEGER PRIMARY KEY"} and {"uri","INTEGER"} gives CREATE
         * TABLE T ( _id INTEGER PRIMARY KEY, uri INTEGER); the setLength call removes the trailing
         * comma, so at least one column is required.
         */
        private String createTableQueryFromArray(String table, String[][] items) {
            StringBuilder query = new StringBuilder();

            query.append("CREATE TABLE ");
            query.append(table);
            query.append(" (");

            for (String[] s : items) {
               query.append(' ');
               query.append(s[0]);
               query.append(' ');
               query.append(s[1]);
               query.append(',');
            }
            query.setLength(query.length()-1);
            query.append(");");
            return query.toString();
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
        	Class<DownloadFileBlockColumns> bc_class = DownloadFileBlockColumns.class ;
        	Class<?> clss[] = {bc_class};
        	for ( Class<?> c: clss ) {
				if ( BaseColumns.class.isAssignableFrom( c ) ) {
					try {
						Field sc = c.getDeclaredField("SCHEMA");
						Field table = c.getDeclaredField("TABLE_NAME");
						String[][] schema = (String[][]) sc.get(null);
						String tableName = (String) table.get(null);
						String queryCreate = createTableQueryFromArray(tableName, schema);
						db.execSQL(queryCreate);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
        }
        
        /**
         * Uses the same reflection over the column classes, dropping each named table if present.
         */
        private void dropTables(SQLiteDatabase db) {
        	Class<DownloadFileBlockColumns> bc_class = DownloadFileBlockColumns.class ;
        	Class<?> clss[] = {bc_class};
        	
            for ( Class<?> c: clss ) {
                if (BaseColumns.class.isAssignableFrom(c)) {
                    try {
                        Field table = c.getDeclaredField("TABLE_NAME");
                        String tableName = (String) table.get(null);
                        db.execSQL("DROP TABLE IF EXISTS " + tableName);
                    } catch (Exception e) {
                        // If fields are not found, skip this class.
                        e.printStackTrace();
                    }
                }
            }
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(DownloadsDB.class.getName(), 
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");
            // Dropping must come first, since onCreate issues a plain CREATE TABLE that would fail
            // on an existing table.
            dropTables(db);
            onCreate(db);
        }
        
        
        public static class DownloadFileBlockColumns implements BaseColumns {
            public static final String TABLE_NAME = "DownloadBlockColumns";
            /**
             * Qualified with the table name for the update WHERE clause; SCHEMA declares the bare
             * _id column, since a column definition takes no table prefix.
             */
            public static final String _ID = TABLE_NAME+"._id";
            public static final String URI = "uri";
            /**
             * Stored as _index because a bare index is an SQL keyword.
             */
            public static final String INDEX = "_index";
            public static final String FILENAME = "name";
            public static final String START_POINT = "spoint";
            public static final String END_POINT = "epoint";
            public static final String BLOCK_SIZE = "bsize";
            
            /**
             * Each pair is a column name and its SQL type, in table order;
             * createTableQueryFromArray joins them.
             */
            public static final String[][] SCHEMA = new String[][] {
                {"_id", "INTEGER PRIMARY KEY"},
                {URI, "INTEGER"},
                {INDEX, "INTEGER"},
                { FILENAME, "TEXT UNIQUE" },
                { START_POINT, "NUMERIC" },
                { END_POINT, "NUMERIC" },
                { BLOCK_SIZE, "NUMERIC" },
            };
            
            /**
             * Positions in DC_PROJECTION, not in SCHEMA; reordering the projection requires
             * changing these.
             */
            private static final int FILENAME_IDX = 0;
            private static final int URI_IDX = 1;
            private static final int INDEX_IDX = 5;
            private static final int START_POINT_IDX = 2;
            private static final int END_POINT_IDX = 3;
            private static final int BLOCK_SIZE_IDX = 4;
            
            private static final String[] DC_PROJECTION = new String[] {
                FILENAME,
                URI,
                START_POINT,
                END_POINT,
                BLOCK_SIZE,
                INDEX
            };
        }
    }
}
