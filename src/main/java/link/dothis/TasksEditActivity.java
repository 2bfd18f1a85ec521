/*
 * Editor for one task list's title and its tasks as plain text, opened with a sel_prefix extra; an
 * empty prefix means a new list. onCreate loads the list and its tasks from Config.myDB into the
 * two fields, and text watchers mark the screen edited on any change. Back and the OK handler both
 * lead to saveTaskListProcess. That method creates a list row when needed, cuts the title to
 * length and saves the parsed tasks; when nothing was edited, it just navigates away.
 */
package link.dothis;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class TasksEditActivity extends AppCompatActivity {
    /**
     * The list id from the sel_prefix extra. It is used without a null check, so the extra must be
     * present. It is replaced by a generated id when a new list is first saved.
     */
    String prefix;

    EditText input_tasks;
    EditText input_task_list_title;

    DothisList sel_item_list;

    /**
     * Set by either text watcher. setText in onCreate happens before the watchers are attached, so
     * loading the list does not count as an edit.
     */
    Boolean list_is_edited = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Functions.adjustFontSize(newBase));
    }

    public void deleteTaskListClick(View view ) {
        Functions.dialogDelTaskList(sel_item_list);
    }

    /**
     * Shown on Back for an edited cloud list. Yes leaves for the main screen without saving, and
     * Cancel keeps the editor open. The dialog is not cancelable, so one of the two buttons must
     * be chosen. It returns early when there is no live activity.
     */
    public void dialogTaskListNotSavedOnServer() {
        if (Config.this_activity==null || Config.this_activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(Config.this_activity, R.style.AppDialogStyle);
        builder.setCancelable(false);
        builder.setMessage(Config.this_activity.getString(R.string.text_question_cloud_list_is_not_saved));
        builder.setPositiveButton(
                Config.this_activity.getString(R.string.text_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Functions.goMain();
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(
                Config.this_activity.getString(R.string.text_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    /**
     * For an existing list: if unchanged, it returns to that list's tasks; if edited and
     * getCloud() is 1, it asks first; any other edited list is saved. A new list always goes
     * through saveTaskListProcess.
     */
    @Override
    public void onBackPressed() {
        Functions.myLog("onBackPressed()");

        if (prefix.length()>=1) {

            if (!list_is_edited) {
                Functions.goTaskList(prefix);

            } else {
                if (sel_item_list.getCloud()==1) {
                    dialogTaskListNotSavedOnServer();
                } else {
                    saveTaskListProcess();
                }
            }

        } else {
            saveTaskListProcess();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Functions.adjustFontSize(this);

        setContentView(R.layout.activity_tasks_edit);
        Config.this_activity = this;

        // Creates the shared database helper only if none exists yet.
        if (Config.myDB==null) {
            Config.myDB = new DBHelper(this);
        }

        this.setTitle(null);
        Toolbar toolbar_tasks_edit = (Toolbar) findViewById(R.id.toolbar_tasks_edit);
        setSupportActionBar(toolbar_tasks_edit);

        Intent intent = getIntent();

        prefix = intent.getStringExtra("sel_prefix");

        Config.tasks_array = null;
        Config.tasks_array = Config.myDB.getAllTasksByPrefix(prefix);

                Functions.myLog("sel_prefix = " + prefix);

        input_tasks = (EditText) findViewById(R.id.input_tasks);

        ImageButton button_task_list_edit_delete = (ImageButton) findViewById(R.id.button_task_list_edit_delete);

        // The delete button stays hidden for a new list and is shown only after an existing list
        // is loaded.
        button_task_list_edit_delete.setVisibility(View.GONE);


        if (prefix.length()>=1) {

            sel_item_list = Config.myDB.getList(prefix);

            input_tasks.setText(Functions.getTasksInTextFormat(Config.tasks_array));

            button_task_list_edit_delete.setVisibility(View.VISIBLE);
        }


        input_task_list_title = (EditText) findViewById(R.id.input_task_list_title);


        // The null check covers the new-list case, where sel_item_list is never loaded.
        if (sel_item_list!=null && sel_item_list.title.length()>=1) {

            input_task_list_title.setText(sel_item_list.title);

        }

        input_task_list_title.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                list_is_edited = true;

            }
        });

        input_tasks.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                list_is_edited = true;

            }
        });


        // For an existing list, the cursor goes to the end of the tasks text. For a new list, the
        // title cursor moves to its end but focus still goes to the tasks field.
        if (prefix.length()>=1) {

            input_tasks.setSelection(input_tasks.getText().length());

            input_tasks.requestFocus();

        } else {
            input_task_list_title.setSelection(input_task_list_title.getText().length());

            input_tasks.requestFocus();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Functions.myLog("onResume()");
        Functions.cancelNotification(this);
    }

    /**
     * Does nothing once the activity is finishing. Otherwise it reads the cleaned title and the
     * trimmed tasks text, splits the text into a task array, and saves only when list_is_edited is
     * set.
     */
    public void saveTaskListProcess() {
        if (Config.this_activity.isFinishing()) return;

        String title = Functions.clearInputText(input_task_list_title.getText().toString());

        EditText input_tasks = (EditText) findViewById(R.id.input_tasks);
        String text_tasks = input_tasks.getText().toString().trim();

        String[] text_tasks_array = Functions.getTasksArrayFromTextList(text_tasks);

        Functions.myLog("======>" + text_tasks.length());
        Functions.myLog("list_is_edited: " + list_is_edited);

        if (list_is_edited) {

            // An edit that leaves no tasks shows a toast and keeps the editor open without saving
            // anything.
            if (text_tasks_array.length >= 1) {

                // A prefix of length 0 or 1 is treated as a new list. An id is generated, and
                // regenerated once if its length falls outside 5 to 13. It is then stored as a new
                // DothisList row with a fresh token and timestamp, and counted in the list stats.
                if (prefix.length() <=1) {

                    // generate new prefix
                    prefix = Functions.gen_list_id();

                    if (prefix.length() <= 4 || prefix.length() >= 14) {
                        prefix = Functions.gen_list_id();
                    }


                    Functions.myLog("gen_prefix() = " + prefix);

                    sel_item_list = new DothisList(prefix, "", "", "", Functions.gen_token(), 0, 0, 0, 1, 0, Functions.getTimestamp(), 0, 0);

                    Config.myDB.addList(sel_item_list);

                    Functions.plusCountListsStats(1, 0);

                }



                if (title.length() >= 0) {

                    // Titles are cut to their first 60 characters; for example, a 75-character
                    // title keeps characters 0 to 59.
                    if (title.length() >= 61) title = title.substring(0, 60);

                    sel_item_list.setTitle(title);
                }



                // Saves the task array against the list, then reloads Config.lists_array from the
                // database so the shared array includes the new or renamed list.
                Functions.saveTasksListAfterEditTask(sel_item_list, text_tasks_array);

                Config.lists_array =  Config.myDB.getAllLists();

            } else {
                if (Config.this_activity != null && !Config.this_activity.isFinishing()) {

                    // The toast is posted with runOnUiThread and guarded against a missing or
                    // finishing activity.
                    Config.this_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_no_tasks_on_the_list), Toast.LENGTH_LONG);

                        }

                    });
                }
            }

        } else {

            // With nothing edited, it leaves for the main screen for a new list, or for the list's
            // task screen otherwise.
            if (prefix.length() <=1) {

                Functions.goMain();

            } else {
                Functions.goTaskList(prefix);
            }
        }
    }

    /**
     * The OK button uses the same save path that Back takes for new or non-cloud lists, without
     * the cloud prompt.
     */
    public void taskListEditOkClick(View view) {
        saveTaskListProcess();
    }
}
