/*
 * Stores an upload task through the content resolver, reads it back with the pending-task query
 * and changes it with commitChange, checking the stored columns at each step. The second test
 * checks that insert refuses a task already stored while bulkInsert replaces it. Both start from
 * setUp, which registers the provider and writes a five-byte file for the task.
 */
package cn.ixdetor.android.kss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Transfer tasks go through EkpKssProvider and TransProvider as the transfer service reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class TransProviderTest {
    private ContentResolver mResolver;
    private File mFile;

    @Before
    public void setUp() throws Exception {
        // As the application does on start.
        EkpKssProvider.init(RuntimeEnvironment.getApplication(), EkpKssProvider.class);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The file holds the UTF-8 bytes of "hello", so the task's SIZE column is expected to read
        // 5.
        mFile = File.createTempFile("upload", ".txt");
        FileOutputStream out = new FileOutputStream(mFile);
        out.write("hello".getBytes("UTF-8"));
        out.close();
    }

    private ContentValues newUpload() {
        // Each call builds a fresh set of values for the same file, parent 42 and account alice,
        // so two calls describe the same task.
        return TransItem.generateUploadTransItem(RuntimeEnvironment.getApplication(),
                mFile.getPath(), 42, "alice", 1073741824L).getAllValues(false, false);
    }

    /** The update thread's query: the account's tasks that are not done. */
    private Cursor queryPending() {
        return mResolver.query(TransItem.getContentUri(), null,
                "account = ? and status not in('1406','1407')", new String[] {"alice"}, "_id");
    }

    @Test
    public void uploadTaskIsStoredReadBackAndUpdated() {
        Uri uri = mResolver.insert(TransItem.getContentUri(), newUpload());
        assertNotNull(uri);

        Cursor c = queryPending();
        // Only the task just inserted is pending for alice, so the count is one.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        TransItem item = new TransItem(c);
        c.close();
        assertEquals(mFile.getAbsolutePath(), item.getString(TransItem.LOCAL_PATH));
        assertEquals(TransItem.TASK_UPLOAD, item.getInt(TransItem.TASK_TYPE));
        assertEquals(TransItem.STATUS_WAITING, item.getInt(TransItem.STATUS));
        assertEquals(42, item.getLong(TransItem.FILE_PARENT_ID));
        assertEquals(5, item.getLong(TransItem.SIZE));
        assertEquals(uri, item.getUri());

        // As TransThread saves progress and the end of a run.
        item.setLong(TransItem.CURSIZE, 3);
        item.setInt(TransItem.STATUS, TransItem.STATUS_SUCCEED);
        // The re-read below finds CURSIZE 3 at the item's URI, and the pending query stops
        // returning the row once its status is STATUS_SUCCEED.
        item.commitChange(mResolver);

        c = mResolver.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(3, c.getLong(c.getColumnIndexOrThrow(TransItem.CURSIZE)));
        c.close();
        c = queryPending();
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void sameTaskIsRejectedByInsertAndReplacedByBulkInsert() {
        assertNotNull(mResolver.insert(TransItem.getContentUri(), newUpload()));
        // A second insert of identical values yields null, so the table still holds one row for
        // the file.
        assertNull(mResolver.insert(TransItem.getContentUri(), newUpload()));

        ContentValues paused = newUpload();
        paused.put(TransItem.STATUS, TransItem.STATUS_PAUSED);
        // bulkInsert counts the paused copy as one row, yet the pending query still finds a single
        // row, now with STATUS_PAUSED.
        assertEquals(1, mResolver.bulkInsert(TransItem.getContentUri(),
                new ContentValues[] {paused}));

        Cursor c = queryPending();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(TransItem.STATUS_PAUSED, c.getInt(c.getColumnIndexOrThrow(TransItem.STATUS)));
        c.close();
    }
}
