/*
 * Checks the upload log store against a real SQLite database under Robolectric. Rows inserted
 * through its `database` come back from `queryAll` newest first, and a row inserted without
 * `status` reads back as 0. After `close`, `queryAll` gives null and `lastInsertId` gives -1 until
 * `open` is called again, and the rows are still there then.
 */
package com.netease.neliveplayer.uploadlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadLogStoreTest {

    @Test
    public void rowsComeBackNewestFirst() {
        UploadLogStore store = new UploadLogStore();
        assertTrue(store.open(RuntimeEnvironment.getApplication()));
        store.database.execSQL("INSERT INTO upload_log(sdkInfo,sdkLog,createTime) VALUES (?,?,?)", new Object[]{"v1", "first", "t1"});
        store.database.execSQL("INSERT INTO upload_log(sdkInfo,sdkLog,status,createTime) VALUES (?,?,?,?)", new Object[]{"v1", "second", 1, "t2"});
        // The second insert got row id 2, so `lastInsertId` reports the newest row.
        assertEquals(2, store.lastInsertId());
        List<UploadLogEntry> rows = store.queryAll();
        assertEquals(2, rows.size());
        assertEquals("second", rows.get(0).sdkLog);
        assertEquals(1, rows.get(0).status);
        assertEquals("first", rows.get(1).sdkLog);
        assertEquals(0, rows.get(1).status);
        assertEquals("t1", rows.get(1).createTime);

        store.close();
        assertNull(store.queryAll());
        assertEquals(-1, store.lastInsertId());
        assertTrue(store.open(RuntimeEnvironment.getApplication()));
        // Reopening finds both rows again, so `close` released the handle without dropping the
        // table.
        assertEquals(2, store.queryAll().size());
        store.close();
    }
}
