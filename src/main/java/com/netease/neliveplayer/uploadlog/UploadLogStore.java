/*
 * Stores upload log entries in a private SQLite database and reads them back. open() must succeed
 * first, because it sets the shared database handle that every other method checks. Before that,
 * or after close(), queries return -1 or null instead of throwing. Errors are printed and
 * swallowed, so callers see them only as false, -1 or null.
 */
package com.netease.neliveplayer.uploadlog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class UploadLogStore
{
    /**
     * The table is created only if it does not exist, so calling open() again keeps rows already
     * stored.
     */
    private final String createSql =
        "CREATE TABLE IF NOT EXISTS upload_log(id INTEGER PRIMARY KEY autoincrement,sdkInfo TEXT,sdkLog VARCHAR,status INTEGER DEFAULT 0,createTime TEXT)";

    public SQLiteDatabase database;

    public void close()
    {
        if (database == null)
        {
            return;
        }
        database.close();
        database = null;
    }

    /**
     * Returns true only when both the open and the table creation succeed. If execSQL fails after
     * the open, database stays set while the result is false.
     */
    public boolean open(Context context)
    {
        boolean res = false;
        try
        {
            database = context.openOrCreateDatabase("live_player_sdk.db", Context.MODE_PRIVATE, null);
            database.execSQL(createSql);
            res = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (database == null)
        {
            res = false;
        }

        return res;
    }

    /**
     * last_insert_rowid() is scoped to this connection, so it reports the most recent insert made
     * through this handle. It returns -1 when the store is closed or the query fails.
     */
    public int lastInsertId()
    {
        if (database == null)
        {
            return -1;
        }

        Cursor res = null;
        try
        {
            res = database.rawQuery("SELECT last_insert_rowid()", null);
            // The query always yields exactly one row, so moveToFirst is not checked.
            res.moveToFirst();
            int id = res.getInt(0);
            return id;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (res != null)
            {
                res.close();
            }
        }
        return -1;
    }

    /**
     * Returns entries with the highest id first, or null when the store is closed or the query
     * itself fails. An exception in the middle of the loop returns the entries read so far.
     */
    public List<UploadLogEntry> queryAll()
    {
        if (database == null)
        {
            return null;
        }
        Cursor c = null;
        List<UploadLogEntry> edata = null;
        try
        {
            c = database.rawQuery("SELECT * FROM upload_log ORDER BY id DESC", null);
            edata = new ArrayList<UploadLogEntry>();
            while (c.moveToNext())
            {
                UploadLogEntry entry = new UploadLogEntry();
                // The column indexes follow the column order in createSql: id, sdkInfo, sdkLog,
                // status, createTime.
                entry.id = c.getInt(0);
                entry.sdkInfo = c.getString(1);
                entry.sdkLog = c.getString(2);
                entry.status = c.getInt(3);
                entry.createTime = c.getString(4);

                edata.add(entry);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return edata;
    }
}
