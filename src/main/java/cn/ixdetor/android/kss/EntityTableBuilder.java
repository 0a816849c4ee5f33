/*
 * Creates the entities table that path queries read. It holds one row per file or folder, located
 * by folder id and name. Fixed metadata columns come first, then one count column and one preview
 * column for each type that TypeDefine lists.
 */
package cn.ixdetor.android.kss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.ixdetor.android.utils.TableBuilder;
import cn.sybedor.android.utils.SQLUtility;

/**
 * Files and folders, one row per name in a folder, with a count and a preview column per file
 * type.
 */
class EntityTableBuilder extends TableBuilder {

    EntityTableBuilder(String table) {
        super(table);
    }

    @Override
    public void createTable(Context context, SQLiteDatabase db) {
        // Each column is appended with a trailing ", ", so the UNIQUE clause added last closes the
        // list without a dangling comma.
        StringBuilder columns = new StringBuilder();
        columns.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, ");
        columns.append(KssEntity.FILE_ID).append(" TEXT, ");
        columns.append(KssEntity.FOLDER_ID).append(" INTEGER, ");
        columns.append(KssEntity.NAME).append(" TEXT, ");
        columns.append(KssEntity.SHA1).append(" TEXT, ");
        columns.append(KssEntity.REV).append(" TEXT, ");
        columns.append(KssEntity.TYPE).append(" INTEGER, ");
        columns.append(KssEntity.SIZE).append(" LONG, ");
        columns.append(KssEntity.CREATE_TIME).append(" LONG, ");
        columns.append(KssEntity.MODIFY_TIME).append(" LONG, ");
        columns.append(KssEntity.EXT).append(" TEXT, ");
        columns.append(KssEntity.FILE_COUNT).append(" INTEGER, ");
        columns.append("cache_id INTEGER, ");
        columns.append(KssEntity.SHARE_STATE).append(" INTEGER, ");
        columns.append(KssEntity.POWER).append(" INTEGER, ");
        columns.append(KssEntity.EXTRA).append(" TEXT, ");
        columns.append(KssEntity.IS_MANAGER).append(" INTEGER, ");
        // Count columns default to 0, so a new row starts with zero entries of each type instead
        // of NULL.
        for (String column : TypeDefine.getCountColumns()) {
            columns.append(column).append(" INTEGER DEFAULT 0, ");
        }
        for (String column : TypeDefine.getPreviewColumns()) {
            columns.append(column).append(" TEXT, ");
        }
        // The pair (folder_id, name) is unique, so one folder cannot hold two entries with the
        // same name. UriQuery relies on this when it finds the entry at a path by its parent's id
        // and its last segment.
        columns.append("UNIQUE (").append(KssEntity.FOLDER_ID).append(", ")
                .append(KssEntity.NAME).append(")");
        SQLUtility.createTable(db, mTableName, columns.toString());
    }
}
