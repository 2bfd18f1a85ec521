/*
 * Stores to-do lists and their tasks in a local SQLite database, with a lists table and a tasks
 * table linked by a shared prefix text column, and maps rows to and from DothisList and DothisTask
 * objects. Reads return null when nothing matches, not an empty list. Writes locate rows by prefix
 * for lists and by t_id for tasks, not by the integer id. refreshCountListStat scans every task
 * and rebuilds the per-list totals and the progress text held in Config. It then writes each
 * list's done flag back through the shared Config.myDB instance, so that instance must already be
 * set before the method is called.
 */
package link.dothis;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on
     * existing databases, while new installs go through onCreate and get the current schema
     * directly.
     */
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "dothis";
    public static final String TABLE_LISTS = "lists";
    public static final String TABLE_TASKS = "tasks";
    public static final String TABLE_STAT = "stat";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Functions.myLog("DBHelper:onCreate()");

        // Lists get an autoincrement id, but every lookup, update and delete here goes by prefix
        // instead. prefix has no UNIQUE constraint, so nothing in the schema stops duplicate
        // prefixes.
        String CREATE_LISTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_LISTS + " (id integer primary key autoincrement, " +
                "prefix text, title text, title_alt text, secret text, token text, pry integer DEFAULT 0, cloud integer DEFAULT 0, owner integer DEFAULT 0, deleted integer DEFAULT 0, " +
                "time_update integer DEFAULT 0, modify integer DEFAULT 0, item integer DEFAULT 0, done integer DEFAULT 0)";
        db.execSQL(CREATE_LISTS_TABLE);

        // A task's prefix holds the prefix of the list it belongs to. t_id is the key that
        // getTaskByTId, updateTask and setTaskDoneAndComment match on.
        String CREATE_TASK_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_TASKS + " (id integer primary key autoincrement, prefix text, " +
                "t_id text, text text, comment text, done integer DEFAULT 0, time_update integer DEFAULT 0, item integer DEFAULT 0)";
        db.execSQL(CREATE_TASK_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
        // onUpgrade runs once with the stored version, so each case must bring that version
        // straight to the current schema. From 1, it adds modify, item and done. From 2, it adds
        // only item and done. Any other old version gets no ALTER and is only logged.
        switch (old_version) {
            case 1:
                Functions.myLog("upd to db v2 alter table lists");
                db.execSQL("ALTER TABLE " + TABLE_LISTS + " ADD COLUMN modify INTEGER  DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_LISTS + " ADD COLUMN item INTEGER  DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_LISTS + " ADD COLUMN done INTEGER  DEFAULT 0");
                break;
            case 2:
                Functions.myLog("upd to db v3 alter table lists");
                db.execSQL("ALTER TABLE " + TABLE_LISTS + " ADD COLUMN item INTEGER  DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_LISTS + " ADD COLUMN done INTEGER  DEFAULT 0");
                break;
        }
        Functions.myLog("DBHelper:onUpgrade() oldVersion: " + old_version + " -> newVersion: " + new_version);
    }

//    stat

    public int getCloudListsCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // cloud has INTEGER affinity, so SQLite converts the text literal '1' to the integer 1
        // before comparing, and rows stored with cloud 1 match.
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_LISTS + " WHERE cloud='1'", null);
        int count = cursor.getCount();
        cursor.close();
        Functions.myLog("DBHelper:getStatCloudListsCount() count:" + String.valueOf(count));
        return count;
    }

    /**
     * Makes one pass over all tasks, counting totals and done tasks both overall and per list
     * prefix. It then uses the per-prefix counts to set or clear each cached list's done flag, and
     * finally formats the overall progress into Config.progress_stat.
     */
    public void refreshCountListStat() {
        Functions.myLog("refreshCountListStat()");

        SQLiteDatabase db = this.getWritableDatabase();
        String order_str = "";
        Cursor cursor = db.query(TABLE_TASKS, null, null, null, null, null, order_str);

        float total_tasks = 0;
        float total_tasks_done = 0;
        // Both maps are replaced with new objects on every call, so counts never carry over from
        // an earlier run.
        Config.task_list_total = new ContentValues();
        Config.task_list_done = new ContentValues();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String tl_prefix = cursor.getString(cursor.getColumnIndex("prefix"));
                int done = cursor.getInt(cursor.getColumnIndex("done"));

                total_tasks++;
                int count = 1;
                try {
                    // ContentValues.get returns an Object that holds the Integer stored by put.
                    // The cast unboxes it, and if anything throws, count stays at 1.
                    if (Config.task_list_total.get(tl_prefix) != null) {
                        count = (int) Config.task_list_total.get(tl_prefix) + 1;
                    }
                } catch (Exception e) {
                }
                Config.task_list_total.put(tl_prefix, count);

                // Only a done value of exactly 1 counts as finished. Any other value counts toward
                // the total only.
                if (done == 1) {
                    total_tasks_done++;
                    count = 1;
                    if (Config.task_list_done.get(tl_prefix) != null) {
                        count = (int) Config.task_list_done.get(tl_prefix) + 1;
                    }
                    Config.task_list_done.put(tl_prefix, count);
                }

                cursor.moveToNext();
            }
        }
        cursor.close();

        //обновляем состояние списков
        if (Config.lists_array != null && Config.lists_array.size() >= 0) {
            for (int i = 0; i < Config.lists_array.size(); i++) {
                DothisList task_list = Config.lists_array.get(i);
                Object total_count = Config.task_list_total.get(task_list.getPrefix());
                Object done_count = Config.task_list_done.get(task_list.getPrefix());
                // A list is complete when it has no tasks at all (both counts null) or when both
                // counts are equal. Example: 3 total and 3 done gives equal Integers, so the list
                // is done. 3 total and 2 done gives an inequality, so it is not done. 3 total and
                // no done entry compares 3 with null, so it is not done.
                if (total_count == null ? done_count == null : total_count.equals(done_count)) {
                    if (task_list.getDone() != 1) {
                        task_list.setDone(1);
                        // The row is written only when the flag actually changes, and it is
                        // matched by prefix through updateList.
                        Config.myDB.updateList(task_list);
                        Functions.myLog(task_list.getTitleAlt() + "==>DONE");
                    }
                } else {
                    if (task_list.getDone() == 1) {
                        task_list.setDone(0);
                        Config.myDB.updateList(task_list);
                        Functions.myLog(task_list.getTitleAlt() + "==>NO");
                    }
                }
            }
        }

        int progress_percent = 0;
        // The counters are floats, so the division is not truncated. Example: 3 done of 4 gives
        // 0.75 × 100 = 75. With no done tasks, the percentage stays 0 and nothing is divided.
        if (total_tasks_done > 0 && total_tasks > 0) {
            progress_percent = Math.round((total_tasks_done / total_tasks) * 100);
        }

        // Produces text such as "3/4 (75%)". Math.round turns the float counters back into whole
        // numbers for display.
        Config.progress_stat = Math.round(total_tasks_done) + "/" + Math.round(total_tasks) + " (" + progress_percent + "%)";


    }
//    lists

    public DothisList getList(String prefix) {
        // Returns the first row whose prefix matches, or null when there is none. If several rows
        // share a prefix, which one comes first is not fixed, because the query has no ORDER BY.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_LISTS, null, "prefix = ?",
                new String[]{String.valueOf(prefix)}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            // The argument is overwritten with the stored value. This is the same text, since the
            // WHERE clause matched it exactly.
            prefix = cursor.getString(cursor.getColumnIndex("prefix"));
            String secret = cursor.getString(cursor.getColumnIndex("secret"));
            String token = cursor.getString(cursor.getColumnIndex("token"));
            int pry = cursor.getInt(cursor.getColumnIndex("pry"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String title_alt = cursor.getString(cursor.getColumnIndex("title_alt"));
            int cloud = cursor.getInt(cursor.getColumnIndex("cloud"));
            int owner = cursor.getInt(cursor.getColumnIndex("owner"));
            int modify = cursor.getInt(cursor.getColumnIndex("modify"));
            int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
            int time_update = cursor.getInt(cursor.getColumnIndex("time_update"));
            int item = cursor.getInt(cursor.getColumnIndex("item"));
            int done = cursor.getInt(cursor.getColumnIndex("done"));

            Functions.myLog("DBHelper:getList() prefix:" + prefix);

            cursor.close();

            return new DothisList(prefix, title, title_alt, secret, token, pry, modify, cloud, owner, deleted, time_update, item, done);
        }
        cursor.close();
        return null;
    }

    public ArrayList<DothisList> getAllLists() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Lists are ordered by their item position, with id breaking ties. When the saved flag is
        // on, done lists sort after open ones, because done 0 comes before done 1.
        String order_str = "item, id";
        if (Functions.tagLoadBool("enable_sort_tasks_by_status")) {
            order_str = "done, item, id";
        }
        Cursor cursor = db.query(TABLE_LISTS, null, null, null, null, null, order_str);

        ArrayList<DothisList> arrayListLists = new ArrayList<>();

        // An empty table returns null, not an empty list, so callers must check for null.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String prefix = cursor.getString(cursor.getColumnIndex("prefix"));
                String secret = cursor.getString(cursor.getColumnIndex("secret"));
                String token = cursor.getString(cursor.getColumnIndex("token"));
                int pry = cursor.getInt(cursor.getColumnIndex("pry"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String title_alt = cursor.getString(cursor.getColumnIndex("title_alt"));
                int cloud = cursor.getInt(cursor.getColumnIndex("cloud"));
                int owner = cursor.getInt(cursor.getColumnIndex("owner"));
                int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
                int modify = cursor.getInt(cursor.getColumnIndex("modify"));
                int time_update = cursor.getInt(cursor.getColumnIndex("time_update"));
                int item = cursor.getInt(cursor.getColumnIndex("item"));
                int done = cursor.getInt(cursor.getColumnIndex("done"));

                DothisList dothisList = new DothisList(prefix, title, title_alt, secret, token, pry, modify, cloud, owner, deleted, time_update, item, done);

                arrayListLists.add(dothisList);
                cursor.moveToNext();
            }
            cursor.close();
            Functions.myLog("DBHelper:getAllLists()");
            return arrayListLists;
        }
        cursor.close();
        return null;
    }

    public void addList(DothisList dothisList) {

        SQLiteDatabase db = this.getWritableDatabase();

        // the new list is positioned by the last existing list id
        int item = 0;
        try {
            // Reads the highest id currently in the table. Example: with ids 1, 2 and 5 present,
            // item becomes 5. With an empty table, or on any exception, it stays 0.
            Cursor cursor = db.rawQuery("SELECT  id FROM " + TABLE_LISTS + " order by id DESC limit 1", null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToLast();
                item = cursor.getInt(cursor.getColumnIndex("id"));
            }
            cursor.close();
        } catch (Exception e) {
        }
        // The position is also written into the caller's object, so after this call the object
        // holds the same item value that is stored.
        dothisList.setItem(item);

        ContentValues values = new ContentValues();
        values.put("prefix", dothisList.getPrefix());
        values.put("title", dothisList.getTitle());
        values.put("title_alt", dothisList.getTitleAlt());
        values.put("cloud", dothisList.getCloud());
        values.put("owner", dothisList.getOwner());
        values.put("deleted", dothisList.getDeleted());
        values.put("secret", dothisList.getSecret());
        values.put("token", dothisList.getToken());
        values.put("pry", dothisList.getPry());
        values.put("modify", dothisList.getModify());
        values.put("time_update", dothisList.getTimeUpdate());
        values.put("item", item);
        values.put("done", dothisList.getDone());

        // The row id that insert returns is discarded and is not copied into dothisList.
        db.insert(TABLE_LISTS, null, values);

        Functions.myLog("DBHelper:addList() prefix:" + dothisList.getPrefix() + " item:" + item);
    }

    /**
     * Overwrites every column, including item and done, from the object. It returns how many rows
     * matched the prefix, which is 0 when the list is not stored.
     */
    public int updateList(DothisList dothisList) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("prefix", dothisList.getPrefix());
        values.put("title", dothisList.getTitle());
        values.put("title_alt", dothisList.getTitleAlt());
        values.put("cloud", dothisList.getCloud());
        values.put("owner", dothisList.getOwner());
        values.put("deleted", dothisList.getDeleted());
        values.put("secret", dothisList.getSecret());
        values.put("token", dothisList.getToken());
        values.put("pry", dothisList.getPry());
        values.put("modify", dothisList.getModify());
        values.put("time_update", dothisList.getTimeUpdate());
        values.put("item", dothisList.getItem());
        values.put("done", dothisList.getDone());

        // updating row
        Functions.myLog("DBHelper:updateList() prefix:" + dothisList.getPrefix());
        // String.valueOf turns a null prefix into the text "null", so a null value is never bound
        // as SQL NULL.
        return db.update(TABLE_LISTS, values, "prefix = ?", new String[]{String.valueOf(dothisList.getPrefix())});
    }

    public void deleteAllLists() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null WHERE clause deletes every list row. Task rows are left in place, and
        // deleteAllTasks clears those separately.
        db.delete(TABLE_LISTS, null, null);
        Functions.myLog("DBHelper:deleteAllLists()");
    }

    public void deleteTaskListByPrefix(String prefix) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the list row is removed. Its tasks stay in the tasks table until
        // deleteTasksByPrefix is called with the same prefix.
        db.delete(TABLE_LISTS, "prefix = ?", new String[]{String.valueOf(prefix)});
        Functions.myLog("DBHelper:deleteTaskListByPrefix() prefix:" + prefix);
    }

//    tasks

    public DothisTask getTaskByPrefixAndText(String tl_prefix, String task_text) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Both sides are lowercased by SQLite's lower() so that the match ignores case the same way,
        // and only the first row is returned. task_text must not be null, because it is bound.
        Cursor cursor = db.query(TABLE_TASKS, null, "prefix = ? AND lower(text) = lower(?)",
                new String[]{String.valueOf(tl_prefix), task_text}, null, null, "text COLLATE NOCASE", String.valueOf(1));
        // Returns null when nothing matches. The returned text is the stored spelling, which can
        // differ in letter case from the task_text that was searched for.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            tl_prefix = cursor.getString(cursor.getColumnIndex("prefix"));
            String t_id = cursor.getString(cursor.getColumnIndex("t_id"));
            task_text = cursor.getString(cursor.getColumnIndex("text"));
            String t_comment = cursor.getString(cursor.getColumnIndex("comment"));
            int t_done = cursor.getInt(cursor.getColumnIndex("done"));
            int t_time_update = cursor.getInt(cursor.getColumnIndex("time_update"));
            int t_item = cursor.getInt(cursor.getColumnIndex("item"));

            Functions.myLog("DBHelper:getTaskByPrefixAndText() t_id:" + t_id);

            cursor.close();

            return new DothisTask(tl_prefix, t_id, task_text, t_comment, t_done, t_time_update, t_item);
        }
        cursor.close();
        return null;
    }

    public DothisTask getTaskByTId(String t_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The limit of 1 returns only the first task with this t_id. If none exists, the method
        // returns null.
        Cursor cursor = db.query(TABLE_TASKS, null, "t_id = ?",
                new String[]{String.valueOf(t_id)}, null, null, null, String.valueOf(1));
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int t_cursor_id = cursor.getInt(cursor.getColumnIndex("id"));
            String t_list_prefix = cursor.getString(cursor.getColumnIndex("prefix"));
            t_id = cursor.getString(cursor.getColumnIndex("t_id"));
            String t_text = cursor.getString(cursor.getColumnIndex("text"));
            String t_comment = cursor.getString(cursor.getColumnIndex("comment"));
            int t_done = cursor.getInt(cursor.getColumnIndex("done"));
            int t_time_update = cursor.getInt(cursor.getColumnIndex("time_update"));
            int t_item = cursor.getInt(cursor.getColumnIndex("item"));

            Functions.myLog("DBHelper:getTaskByTId() t_id:" + t_id);

            cursor.close();

            return new DothisTask(t_list_prefix, t_id, t_text, t_comment, t_done, t_time_update, t_item);
        }
        cursor.close();
        return null;
    }

    public ArrayList<DothisTask> getAllTasksByPrefix(String tl_prefix) {
        SQLiteDatabase db = this.getWritableDatabase();
        String order_str = "item";
        // When the flag is on, open tasks (done 0) come before done tasks, and each group is
        // ordered by item.
        if (Functions.tagLoadBool("enable_sort_tasks_by_status")) {
            order_str = "done, item";
        }
        Cursor cursor = db.query(TABLE_TASKS, null, "prefix = ?",
                new String[]{String.valueOf(tl_prefix)}, null, null, order_str);

        ArrayList<DothisTask> arrayListTasks = new ArrayList<>();

        // If the list has no tasks, the method returns null, not an empty list.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String t_id = cursor.getString(cursor.getColumnIndex("t_id"));
                String t_text = cursor.getString(cursor.getColumnIndex("text"));
                String t_comment = cursor.getString(cursor.getColumnIndex("comment"));
                int t_done = cursor.getInt(cursor.getColumnIndex("done"));
                int t_time_update = cursor.getInt(cursor.getColumnIndex("time_update"));
                int t_item = cursor.getInt(cursor.getColumnIndex("item"));

                // The argument prefix is used directly, because the WHERE clause guarantees it
                // equals the stored column.
                DothisTask dothisTask = new DothisTask(tl_prefix, t_id, t_text, t_comment, t_done, t_time_update, t_item);

                arrayListTasks.add(dothisTask);
                cursor.moveToNext();
            }
            cursor.close();
            Functions.myLog("DBHelper:getAllTasksByPrefix() prefix:" + tl_prefix);
            return arrayListTasks;
        }
        cursor.close();
        return null;
    }

    public void deleteAllTasks() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_TASKS, null, null);
        Functions.myLog("DBHelper:deleteAllTasks()");
    }

    public void deleteTasksByPrefix(String prefix) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every task of one list. The list row itself is removed by
        // deleteTaskListByPrefix.
        db.delete(TABLE_TASKS, "prefix = ?", new String[]{String.valueOf(prefix)});
        Functions.myLog("DBHelper:deleteTasksByPrefix() prefix:" + prefix);
    }

    /**
     * No check for an existing t_id is made. If duplicates are inserted, updateTask and
     * setTaskDoneAndComment later change all of them at once.
     */
    public void addTask(DothisTask dothisTask) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("prefix", dothisTask.getPrefix());
        values.put("t_id", dothisTask.getTId());
        values.put("text", dothisTask.getText());
        values.put("comment", dothisTask.getComment());
        values.put("done", dothisTask.getDone());
        values.put("time_update", dothisTask.getTimeUpdate());
        values.put("item", dothisTask.getItem());

        db.insert(TABLE_TASKS, null, values);

        Functions.myLog("DBHelper:addTask() t_id:" + dothisTask.getTId());
    }

    public int updateTask(DothisTask dothisTask) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("prefix", dothisTask.getPrefix());
        values.put("t_id", dothisTask.getTId());
        values.put("text", dothisTask.getText());
        values.put("comment", dothisTask.getComment());
        values.put("done", dothisTask.getDone());
        values.put("time_update", dothisTask.getTimeUpdate());
        values.put("item", dothisTask.getItem());

        // updating row
        Functions.myLog("DBHelper:updateTask() t_id:" + dothisTask.getTId() + " done:" + dothisTask.getDone());
        // Every row with this t_id gets all seven columns from the object. The return value is the
        // number of rows changed, which is 0 when the t_id is absent.
        return db.update(TABLE_TASKS, values, "t_id = ?", new String[]{String.valueOf(dothisTask.getTId())});
    }

    /**
     * Only done and comment are written, so text, item, time_update and prefix keep their stored
     * values. Returns the number of rows matched by t_id.
     */
    public int setTaskDoneAndComment(String t_id, int t_done, String t_comment) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("done", t_done);
        values.put("comment", t_comment);

        // updating row
        Functions.myLog("DBHelper:setTaskDoneAndComment() t_id:" + t_id + " done:" + t_done + " comment:" + t_comment);
        return db.update(TABLE_TASKS, values, "t_id = ?", new String[]{String.valueOf(t_id)});
    }

    public ArrayList<DothisTask> getAllTasks() {
        SQLiteDatabase db = this.getWritableDatabase();
        // An empty orderBy adds no ORDER BY clause, so rows come back in whatever order SQLite
        // yields.
        Cursor cursor = db.query(TABLE_TASKS, null, null, null, null, null, "");

        ArrayList<DothisTask> arrayListTasks = new ArrayList<>();

        // Like the other list readers, it returns null when the tasks table is empty.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String tl_prefix = cursor.getString(cursor.getColumnIndex("prefix"));
                String t_id = cursor.getString(cursor.getColumnIndex("t_id"));
                String t_text = cursor.getString(cursor.getColumnIndex("text"));
                String t_comment = cursor.getString(cursor.getColumnIndex("comment"));
                int t_done = cursor.getInt(cursor.getColumnIndex("done"));
                int t_time_update = cursor.getInt(cursor.getColumnIndex("time_update"));
                int t_item = cursor.getInt(cursor.getColumnIndex("item"));

                DothisTask dothisTask = new DothisTask(tl_prefix, t_id, t_text, t_comment, t_done, t_time_update, t_item);

                arrayListTasks.add(dothisTask);
                cursor.moveToNext();
            }
            cursor.close();
            Functions.myLog("DBHelper:getAllTasks()");
            return arrayListTasks;
        }
        cursor.close();
        return null;
    }

}
