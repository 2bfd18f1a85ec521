/*
 * Shows the tasks of one list, picked by a prefix passed in the launching Intent, in a
 * RecyclerView made of a header row, one row per task and a footer row. onCreate loads the list
 * record and its tasks into the shared Config.tasks_array before it builds the adapter, and
 * onResume re-reads the record and its deleted flag. A tap toggles a task's done state, either in
 * the local DB or by sending it to the server for cloud lists; a long press opens a per-row menu
 * for edit, delete and drag. Drags run through ItemMoveCallback, which forwards moves to the
 * adapter; the adapter swaps rows in memory, and when the drag ends saveTaskSort writes the new
 * order. The activity, the adapter and the callback share menu_position_visible, move_from,
 * move_to and the static Config fields.
 */
package link.dothis;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements StartDragListener so the adapter can ask the activity to start a drag on a row
 * through touchHelper, since long-press dragging is switched off in ItemMoveCallback.
 */
public class TasksActivity extends AppCompatActivity implements StartDragListener {

    /**
     * Key of the open list, read from the "sel_prefix" extra; it is used for every DB lookup and
     * is copied into Config.open_list_prefix in onCreate and onResume.
     */
    String prefix = "";
    /**
     * The list record for prefix. Its owner, cloud, modify, pry and deleted values decide which
     * actions the rows allow, so it is reloaded on every onResume.
     */
    DothisList sel_item_list = null;

    /**
     * Layout click handler that leaves this screen through Functions.goMain, the same way Back
     * does.
     */
    public void goMainClick(View v) {
        Functions.myLog("goMainClick()");
        Functions.goMain();
    }

    /**
     * Back is routed to Functions.goMain and super is not called, so the default Back behaviour
     * does not run.
     */
    @Override
    public void onBackPressed() {
        Functions.myLog("onBackPressed()");
        Functions.goMain();
    }

    /**
     * The base context is replaced by the one Functions.adjustFontSize returns before it is
     * attached, so resources this activity loads go through that context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Functions.adjustFontSize(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Functions.adjustFontSize(this);
        setContentView(R.layout.activity_tasks);
        // Callbacks in this file show toasts and dialogs through Config.this_activity, so it has
        // to point at this instance before the adapter binds any row.
        Config.this_activity = this;
        // The DB helper is created only once and then reused from Config by later screens.
        if(Config.myDB == null){
            Config.myDB = new DBHelper(this);
        }

        Intent intent = this.getIntent();
        // The launching Intent must carry "sel_prefix"; the length check below reads prefix
        // directly.
        prefix = intent.getStringExtra("sel_prefix");
        Functions.myLog("sel_prefix = " + prefix);
        Config.open_list_prefix = prefix;
        Config.tasks_array = null;
        // The task array is replaced before the adapter is built, because getItemCount and every
        // bind read Config.tasks_array.
        Config.tasks_array = Config.myDB.getAllTasksByPrefix(prefix);
        Config.tasks_adapter = new RecyclerViewAdapter(this);
        setTitle(null);

        // A prefix of length 0 or 1 sends the user straight to the list editor. The RecyclerView,
        // touchHelper and sel_item_list setup below is then skipped, so those fields keep their
        // defaults until onResume loads sel_item_list.
        if(prefix.length()<=1){
            Functions.goEditTaskList(prefix);
        }
        else
        {
            // The long-click hint dialog is shown while the stored flag show_long_click_info reads
            // false.
            if(!Functions.tagLoadBool("show_long_click_info")){
                Functions.dialogLongClickInfo();
            }
            sel_item_list = Config.myDB.getList(prefix);

            // The deleted flag is mirrored into Config.open_list_deleted so that the row handlers
            // can check it along with the record's own value.
            if(sel_item_list.deleted==1){
                Config.open_list_deleted = true;
            }
            else{
                Config.open_list_deleted = false;
            }

            tasks = (RecyclerView) findViewById(R.id.tasks);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            tasks.setLayoutManager(layoutManager);

            // The callback forwards drag events to the adapter, and the helper attached here is
            // the one requestDrag starts drags on.
            ItemMoveCallback callback = new ItemMoveCallback(Config.tasks_adapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(tasks);
            tasks.setAdapter(Config.tasks_adapter);

            // When a finger lifts anywhere on the list, any open row menu is closed by rebinding
            // that row and clearing menu_position_visible. Returning false lets scrolling and
            // child clicks still receive the event.
            tasks.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP) {

                        if(menu_position_visible>=0) {
                            Config.tasks_adapter.notifyItemChanged(menu_position_visible);
                            menu_position_visible = -1;
                        }

                    }
                    return false;
                }
            });

            buttonShareTaskList = (FloatingActionButton) findViewById(R.id.button_share_task_list);

            // Cloud lists get a green share button with a different icon.
            if(sel_item_list.cloud==1){
                buttonShareTaskList.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorGreen)));
                buttonShareTaskList.setImageResource(R.drawable.ic_share_for_btn);
            }

            if (Config.this_activity != null && !Config.this_activity.isFinishing()) {
                // Opening a list marked deleted shows a short notice; the rows stay visible, but
                // their handlers refuse changes.
                if (sel_item_list.deleted == 1) {

                    Config.this_activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_task_list_not_exist), Toast.LENGTH_SHORT);
                        }
                    });
                }
            }
        }
    }

    /**
     * Only logs; no state is saved on pause.
     */
    @Override
    protected void onPause(){
        super.onPause();
        Functions.myLog("onPause()");
    }

    /**
     * Adapter positions map as follows: 0 is the header, 1..size are tasks at array index
     * position-1, and size+1 is the footer. With 3 tasks getItemCount is 5, positions 1–3 are
     * tasks and 4 is the footer. It also receives drag callbacks through ItemTouchHelperContract.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder>
            implements ItemMoveCallback.ItemTouchHelperContract {

        /**
         * The activity, used to start a drag from a row's move handle.
         */
        private final StartDragListener mStartDragListener;
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_FOOTER = 2;

        public RecyclerViewAdapter(StartDragListener dragListener) {
            mStartDragListener = dragListener;
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }

        /**
         * Any position after the last task counts as the footer; with 3 tasks only position 4
         * exists past them.
         */
        private boolean isPositionFooter(int position) {
            return position > Config.tasks_array.size();
        }

        @Override
        public int getItemCount() {
            // Two extra rows for the header and the footer. With an empty array the count is 2,
            // positions 0 and 1 become header and footer, and no task row is bound.
            return Config.tasks_array.size()+2;
        }

        @Override
        public int getItemViewType(int position) {
            if(isPositionHeader(position))
                return TYPE_HEADER;
            else if(isPositionFooter(position))
                return TYPE_FOOTER;
            return TYPE_ITEM;
        }

        /**
         * One holder class serves all three row types; its button and layout fields are only used
         * when binding TYPE_ITEM rows.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            View rowView;
            private ImageButton btn_task_move;
            private ImageButton btn_task_edit;
            private ImageButton btn_task_comment;
            private ImageButton btn_task_delete;
            private LinearLayout layout_task;
            private LinearLayout layout_menu;

            public MyViewHolder(View view) {

                super(view);
                rowView = view;
                btn_task_move = (ImageButton) view.findViewById(R.id.button_menu_task_move);
                btn_task_edit = (ImageButton) view.findViewById(R.id.button_menu_task_edit);
                btn_task_comment = (ImageButton) view.findViewById(R.id.button_task_add_comment);
                btn_task_delete = (ImageButton) view.findViewById(R.id.button_menu_task_delete);
                layout_task = (LinearLayout) view.findViewById(R.id.task_layout);
                layout_menu = (LinearLayout) view.findViewById(R.id.task_menu_layout);
            }
        }

        @Override
        public RecyclerViewAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int type) {

            View rowView;

            if (type == TYPE_ITEM) {

                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false);
                return new MyViewHolder(rowView);
            }
            else if(type == TYPE_HEADER) {

                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_tasks, parent, false);
                // The header's title view is kept in Config.task_list_title, and the header
                // binding reads it back from there.
                Config.task_list_title = (TextView) rowView.findViewById(R.id.task_list_title);
                return new MyViewHolder(rowView);
            }
            else if(type == TYPE_FOOTER) {

                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_tasks, parent, false);
                return new MyViewHolder(rowView);
            }
            else {
                // getItemViewType only returns the three constants above, so this branch is
                // reached only if a new type is added there without a layout here.
                throw new RuntimeException("there is no type that matches the type " + type + " + make sure your using types correctly");
            }
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {

            final View rowView = holder.rowView;
            if(holder.getItemViewType() == TYPE_HEADER) {

                // Both header buttons are hidden first, then exactly one is shown: edit for the
                // owner of a non-cloud list, delete in every other case, including a null record.
                ImageButton btn_edit_list = (ImageButton) rowView.findViewById(R.id.button_task_list_edit);
                btn_edit_list.setVisibility(View.GONE);
                ImageButton btn_del_list = (ImageButton) rowView.findViewById(R.id.button_task_list_delete);
                btn_del_list.setVisibility(View.GONE);

                if(sel_item_list!=null && sel_item_list.getOwner()==1 && sel_item_list.getCloud()!=1){
                    btn_edit_list.setVisibility(View.VISIBLE);
                }
                else{
                    btn_del_list.setVisibility(View.VISIBLE);
                }

                TextView tv_list_title = Config.task_list_title;

                // A non-empty title is shown in the normal text colour; an empty title leaves the
                // view's existing text and turns it gray.
                if(sel_item_list!=null) {
                    if (sel_item_list.title.length() >= 1) {
                        tv_list_title.setText(sel_item_list.title);
                        Config.task_list_title.setTextColor(getResources().getColor(R.color.colorText));
                    } else {
                        tv_list_title.setTextColor(getResources().getColor(R.color.colorTextGray));
                    }
                }

                // Tapping the header closes an open row menu.
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(menu_position_visible>=0) {
                            RecyclerViewAdapter.this.notifyItemChanged(menu_position_visible);
                            menu_position_visible = -1;
                        }
                    }
                });
            }
            else if(holder.getItemViewType() == TYPE_ITEM) {

                // Array index is position-1, clamped into 0..size-1: position 1 gives 0 and
                // position size gives size-1. Task rows exist only when size is at least 1, so the
                // clamp stays in range.
                int pos_arr = position-1;

                if(pos_arr<=0){pos_arr=0;}
                if(pos_arr>=Config.tasks_array.size()){pos_arr = Config.tasks_array.size()-1;}

                final DothisTask sel_data = Config.tasks_array.get(pos_arr);
                // An empty task text falls back to the draft string; this text pre-fills the edit
                // dialog.
                String _text = Config.this_activity.getString(R.string.text_draft);
                if(!TextUtils.isEmpty(sel_data.getText()) && sel_data.getText().length()>=1){_text = sel_data.getText();}

                final String text = _text;

                // The row whose adapter position equals menu_position_visible shows its menu over
                // a dimmed task; every other rebound row is reset to the plain state.
                if(menu_position_visible>=0&&menu_position_visible==position) {
                    holder.layout_menu.setVisibility(View.VISIBLE);
                    holder.layout_task.setAlpha(0.2f);
                }
                else {
                    holder.layout_menu.setVisibility(View.GONE);
                    holder.layout_task.setAlpha(1.0f);
                }

                // Index captured at bind time, used later by the tap, delete and comment handlers.
                final int sel_pos = pos_arr;

                // A tap first closes any open menu and goes no further. Otherwise it checks the
                // list state, shows a notice for deleted or view-only cloud lists, and if neither
                // applies toggles the task's done state.
                holder.layout_task.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if(menu_position_visible>=0) {

                            final LinearLayout curr_layout_task = (LinearLayout) view.findViewById(R.id.task_layout);
                            // The ripple background is removed at once and restored from the
                            // theme's selectableItemBackground when the menu closes 150 ms later;
                            // if that lookup throws, the background is left empty.
                            curr_layout_task.setBackground(null);

                            new Handler().postDelayed(new Runnable() {
                                public void run(){
                                    RecyclerViewAdapter.this.notifyItemChanged(menu_position_visible);
                                    holder.layout_menu.setVisibility(View.GONE);
                                    holder.layout_task.setAlpha(1.0f);
                                    menu_position_visible = -1;
                                    try {
                                        TypedValue outValue = new TypedValue();
                                        Config.this_activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                                        curr_layout_task.setBackgroundResource(outValue.resourceId);
                                    }
                                    catch (Exception ex){}

                                }
                            }, 150);
                        }
                        else{

                            // A cloud list that is marked deleted, in its record or in Config,
                            // refuses every change with a notice.
                            if(sel_item_list.getCloud()==1&&(sel_item_list.getDeleted()==1||Config.open_list_deleted==true)) {
                                if (Config.this_activity != null && !Config.this_activity.isFinishing()) {

                                    Config.this_activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_task_list_not_exist), Toast.LENGTH_LONG);
                                        }
                                    });
                                }
                            }
                            else if(sel_item_list.getCloud()==1&&sel_item_list.getOwner()!=1&&sel_item_list.getPry()==1) {

                                if (Config.this_activity != null && !Config.this_activity.isFinishing()) {

                                    Config.this_activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_view_only), Toast.LENGTH_LONG);
                                        }
                                    });
                                }
                            }
                            else {

                                if (sel_pos >= 0) {

                                    // The task is re-read from the DB by its TId, so the toggle
                                    // starts from the stored done value and not from the in-memory
                                    // copy.
                                    final DothisTask final_sel_data = Config.myDB.getTaskByTId(Config.tasks_array.get(sel_pos).getTId());

                                    // While Config.progress_sync is set, the tap changes nothing.
                                    // After 1200 ms the flag is cleared unless the sync dialog is
                                    // showing, so a later tap can go through.
                                    if (!Config.progress_sync) {

                                        // Not done is marked done at once. Undoing a done task
                                        // also clears its comment: cloud lists ask for
                                        // confirmation first, local lists undo directly.
                                        if (final_sel_data.getDone() != 1) {

                                            final_sel_data.setDone(1);
                                            setTaskParam(final_sel_data);

                                        } else if (sel_item_list.getCloud() == 1) {

                                            if (Config.this_activity != null && !Config.this_activity.isFinishing()) {

                                                AlertDialog.Builder builder = new AlertDialog.Builder(Config.this_activity, R.style.AppDialogStyle);
                                                builder.setCancelable(false);
                                                builder.setMessage(Config.this_activity.getString(R.string.text_sure_you_want_to_cancel))
                                                        .setPositiveButton(Config.this_activity.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {

                                                                final_sel_data.setDone(0);
                                                                final_sel_data.setComment("");

                                                                setTaskParam(final_sel_data);
                                                                dialog.cancel();
                                                            }
                                                        })
                                                        .setNegativeButton(Config.this_activity.getString(R.string.text_no), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                            }
                                                        });
                                                builder.create().show();

                                            }
                                        } else {
                                            final_sel_data.setDone(0);
                                            final_sel_data.setComment("");

                                            setTaskParam(final_sel_data);
                                        }

                                    } else {

                                        final Handler handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(new Runnable() {
                                            public void run() {

                                                if (Config.dialog_sync == null || !Config.dialog_sync.isShowing()) {
                                                    Config.progress_sync = false;
                                                }
                                            }
                                        }, 1200);
                                    }
                                }
                            }
                        }
                    }
                });

                // A long press toggles this row's menu. Opening it on a new row first rebinds the
                // previously open row so its menu hides. Returning true consumes the press, so the
                // tap handler does not also run.
                holder.layout_task.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {

                        if (sel_item_list.getCloud() == 1 && sel_item_list.getOwner() != 1 && sel_item_list.getPry() == 1) {

                            if (Config.this_activity != null && !Config.this_activity.isFinishing()) {

                                Config.this_activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_view_only), Toast.LENGTH_LONG);
                                    }
                                });
                            }
                        } else {

                            if (menu_position_visible != position) {

                                if (menu_position_visible >= 0) {
                                    RecyclerViewAdapter.this.notifyItemChanged(menu_position_visible);
                                }

                                holder.layout_task.setAlpha(0.2f);
                                holder.layout_menu.setVisibility(View.VISIBLE);
                                menu_position_visible = position;
                            } else {

                                holder.layout_task.setAlpha(1.0f);
                                holder.layout_menu.setVisibility(View.GONE);
                                menu_position_visible = -1;
                            }
                        }

                        return true;
                    }
                });


                // Edit hides the menu, then opens a text dialog if the list is not deleted and the
                // user owns the list or has modify rights.
                holder.btn_task_edit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        holder.layout_menu.setVisibility(View.GONE);
                        holder.layout_task.setAlpha(1.0f);
                        menu_position_visible = -1;

                        // Array index for this row, taken from the bound position; the OK handler
                        // reads and writes Config.tasks_array at this index.
                        final int num_array = position - 1;

                        if (sel_item_list.getCloud() == 1 && (sel_item_list.getDeleted() == 1 || Config.open_list_deleted == true)) {

                            if (Config.this_activity != null && !Config.this_activity.isFinishing()) {

                                Config.this_activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_task_list_not_exist), Toast.LENGTH_LONG);
                                    }
                                });
                            }
                        }
                        else if (Config.this_activity != null && !Config.this_activity.isFinishing()) {

                            if (sel_item_list.getOwner() == 1 || sel_item_list.getModify() == 1) {

                                View viewInflated = Config.this_activity.getLayoutInflater().inflate(R.layout.dialog_edit_task, null);
                                // Both buttons are created with null listeners and replaced after
                                // show(). A listener set directly on the button does not dismiss
                                // the dialog, so invalid input keeps it open.
                                final AlertDialog dialog_edit_task = new AlertDialog.Builder(Config.this_activity, R.style.AppDialogStyle)
                                        .setView(viewInflated)
                                        .setCancelable(false)
                                        .setPositiveButton(Config.this_activity.getString(R.string.text_yes), null)
                                        .setNegativeButton(Config.this_activity.getString(R.string.text_cancel), null)
                                        .setMessage(Config.this_activity.getString(R.string.text_enter_your_tasks))
                                        .show();

                                final EditText input_task_text = (EditText) viewInflated.findViewById(R.id.input_task_text);

                                if (text.length() >= 1) {
                                    input_task_text.setText(text);
                                }

                                input_task_text.setSelection(input_task_text.getText().length());
                                input_task_text.requestFocus();

                                try {
                                    // Asks for the soft keyboard to stay visible; a failure here
                                    // is ignored and the dialog still works.
                                    dialog_edit_task.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                } catch (Exception ex) {
                                }

                                final Button buttonOk = dialog_edit_task.getButton(DialogInterface.BUTTON_POSITIVE);
                                buttonOk.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {

                                        String changeText = Functions.clearInputText(input_task_text.getText().toString());

                                        ArrayList<DothisTask> tasks_array = Config.tasks_array;

                                        DothisTask sel_task = tasks_array.get(num_array);

                                        // Non-empty text replaces the task's text. The whole array
                                        // is turned into text form and back into a string array,
                                        // then saved through saveTasksListAfterEditTask.
                                        if (changeText.length() >= 1) {

                                            dialog_edit_task.cancel();

                                            sel_task.setText(changeText);
                                            tasks_array.set(num_array, sel_task);

                                            String tasksInLine = Functions.getTasksInTextFormat(tasks_array);
                                            String[] final_tasksArray = Functions.getTasksArrayFromTextList(tasksInLine);

                                            if (sel_item_list != null) {
                                                Functions.saveTasksListAfterEditTask(sel_item_list, final_tasksArray);
                                            } else {
                                                Functions.goMain();
                                            }
                                        } else {

                                            // Empty text deletes the task, but only if at least
                                            // two tasks exist, so a list always keeps one; with a
                                            // single task the dialog stays open and an error is
                                            // shown.
                                            if (tasks_array != null && tasks_array.size() >= 2) {

                                                dialog_edit_task.cancel();

                                                tasks_array.remove(num_array);

                                                if (sel_item_list != null) {
                                                    Functions.saveTaskList(sel_item_list, tasks_array);
                                                } else {
                                                    Functions.goMain();
                                                }
                                            } else if (Config.this_activity != null && !Config.this_activity.isFinishing()) {

                                                Config.this_activity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_no_tasks_on_the_list), Toast.LENGTH_LONG);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });

                                final Button buttonCancel = dialog_edit_task.getButton(DialogInterface.BUTTON_NEGATIVE);
                                buttonCancel.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        dialog_edit_task.cancel();
                                    }
                                });
                            } else {

                                Config.this_activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_editing_prohibited), Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        }
                    }
                });

                // Delete hides the menu and removes the task at the bind-time index from the
                // shared array in place, then saves the whole list. A list with a single task is
                // not reduced to zero.
                holder.btn_task_delete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        holder.layout_menu.setVisibility(View.GONE);
                        holder.layout_task.setAlpha(1.0f);
                        menu_position_visible = -1;

                        // Only the owner or a user with modify rights may delete.
                        if(sel_item_list.getOwner()!=1&&sel_item_list.getModify()!=1) {

                            Config.this_activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_editing_prohibited), Toast.LENGTH_SHORT);
                                }
                            });
                        }
                        else{

                            ArrayList<DothisTask> final_tasks_array = new ArrayList<DothisTask>();
                            final ArrayList<DothisTask> tasks_array = Config.tasks_array;

                            if (tasks_array != null && tasks_array.size() >= 2) {

                                tasks_array.remove(sel_pos);

                                if(sel_item_list!=null) {
                                    Functions.saveTaskList(sel_item_list, tasks_array);
                                }
                                else {
                                    Functions.goMain();
                                }

                            } else {

                                if (Config.this_activity != null && !Config.this_activity.isFinishing()) {

                                    Config.this_activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_no_tasks_on_the_list), Toast.LENGTH_LONG);
                                        }
                                    });
                                }
                            }
                        }
                    }
                });

                // Pressing the move handle records the drag start as an array index, for example
                // position 3 gives move_from 2, unless a start is already recorded, and asks the
                // activity to begin the drag. Returning false leaves the event to other handlers.
                holder.btn_task_move.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            if(move_from==-1){
                                move_from = position-1;
                            }
                            mStartDragListener.requestDrag(holder);
                        }
                        return false;
                    }
                });
                final ImageView image_task_done = (ImageView) rowView.findViewById(R.id.image_item_task_done);
                TextView label_item_task_text = (TextView) rowView.findViewById(R.id.label_item_task_text);

                String task_text = sel_data.getText();
                String task_comment = sel_data.getComment();
                int done = sel_data.getDone();
                // The comment button appears only for a done task in a cloud list that is not
                // deleted, when the user owns the list or the list's pry is not 1.
                if(done==1&&sel_item_list.getCloud()==1&&(!Config.open_list_deleted)&&sel_item_list.deleted!=1&&(sel_item_list.getOwner()==1||(sel_item_list.getOwner()!=1&&sel_item_list.getPry()!=1))) {

                    holder.btn_task_comment.setVisibility(View.VISIBLE);
                    holder.btn_task_comment.setFocusable(false);

                    holder.btn_task_comment.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {

                            // If a row menu is open, this tap only closes it.
                            if (menu_position_visible >= 0) {

                                RecyclerViewAdapter.this.notifyItemChanged(menu_position_visible);

                                holder.layout_menu.setVisibility(View.GONE);
                                holder.layout_task.setAlpha(1.0f);
                                menu_position_visible = -1;

                            } else {

                                if (Config.this_activity != null && !Config.this_activity.isFinishing()) {

                                    if(sel_item_list.deleted==1||Config.open_list_deleted==true) {
                                        Config.this_activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_task_list_not_exist), Toast.LENGTH_SHORT);
                                            }
                                        });
                                    }
                                    else {

                                        View viewInflated = Config.this_activity.getLayoutInflater().inflate(R.layout.dialog_add_comment, null);
                                        final AlertDialog dialog = new AlertDialog.Builder(Config.this_activity, R.style.AppDialogStyle)
                                                .setView(viewInflated)
                                                .setCancelable(false)
                                                .setPositiveButton(Config.this_activity.getString(R.string.text_yes), null)
                                                .setNegativeButton(Config.this_activity.getString(R.string.text_cancel), null)
                                                .setMessage(Config.this_activity.getString(R.string.text_comment_on_task))
                                                .show();

                                        final EditText input_task_comment = (EditText) viewInflated.findViewById(R.id.input_task_comment);

                                        // Take the task as it is in the list at the moment of the click
                                        final DothisTask sel_data = Config.tasks_array.get(sel_pos);

                                        if (sel_data.getComment().length() >= 1) {
                                            input_task_comment.setText(sel_data.getComment());
                                        }

                                        input_task_comment.setSelection(input_task_comment.getText().length());
                                        input_task_comment.requestFocus();

                                        final Button buttonOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                        buttonOk.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {

                                                // Nothing happens while a sync is running or the
                                                // activity is finishing; without a network
                                                // connection an error is shown and the dialog stays
                                                // open.
                                                if (!Config.progress_sync&&Config.this_activity!=null&&!Config.this_activity.isFinishing()) {

                                                    if (!Functions.isNetworkAvailable(Config.this_activity)) {

                                                        Config.this_activity.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_no_connect_internet), Toast.LENGTH_LONG);
                                                            }
                                                        });
                                                    } else {

                                                        String temp_task_comment = Functions.clearInputText(input_task_comment.getText().toString());

                                                        dialog.cancel();

                                                        // Comments are capped at 360 characters: a
                                                        // 400-character entry keeps its first 360, while
                                                        // exactly 360 passes unchanged.
                                                        if (temp_task_comment.length() >= 361) {
                                                            temp_task_comment = temp_task_comment.substring(0, 360);
                                                        }

                                                        // The comment is set on the object held in
                                                        // Config.tasks_array and sent to the server 500 ms
                                                        // after the dialog closes.
                                                        sel_data.setComment(temp_task_comment);

                                                        new android.os.Handler().postDelayed(new Runnable() {
                                                            public void run(){
                                                                Functions.sendTaskDataToServer(sel_item_list, sel_data);
                                                            }
                                                        }, 500);
                                                    }
                                                }
                                            }
                                        });

                                        final Button buttonCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                        buttonCancel.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                dialog.cancel();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });
                }
                else {
                    holder.btn_task_comment.setVisibility(View.GONE);
                }

                // Done tasks show a check icon, the others a dot.
                if(done==1){
                    image_task_done.setImageResource(R.drawable.ic_check);
                }
                else{
                    image_task_done.setImageResource(R.drawable.ic_dot);
                }

                SpannableStringBuilder span = new SpannableStringBuilder();
                span.append(task_text);

                if(done==1){
                    // The strikethrough covers only the task text, because the span is set before
                    // the comment is appended and is exclusive at both ends.
                    span.setSpan(new StrikethroughSpan(), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Line breaks in the comment become spaces so it fits on the task's line. For text
                // "Milk" and comment "2L\nfresh" the label reads "Milk   2L fresh", with "Milk"
                // struck through and the blue span starting at index 4.
                String comment_line = task_comment.replaceAll("(\r\n|\n)", " ");

                int comment_pos = span.length();

                if(comment_line.length()>=1&&done==1) {

                    span.append("   " + comment_line);
                    span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlue)), comment_pos, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                label_item_task_text.setText(span);
            }
            else if(holder.getItemViewType() == TYPE_FOOTER) {

                // Tapping the footer closes an open row menu, the same as the header does.
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(menu_position_visible>=0) {
                            RecyclerViewAdapter.this.notifyItemChanged(menu_position_visible);
                            menu_position_visible = -1;
                        }
                    }
                });
            }
        }

        @Override
        public void onRowMoved(int from, int to) {

            // from >= 1 and to >= 1 keep the header out of a move, and to <= size keeps the footer
            // out, since the footer sits at size+1. Each call swaps only the two rows involved, so
            // a long drag is a chain of swaps.
            if(from>=1&&to>=1&&Config.tasks_array.size()>=2&&to<=Config.tasks_array.size()) {

                // Holds the latest target as an array index; each swap overwrites it, so when the
                // drag ends it holds the final index.
                move_to = to-1;

                // Without owner or modify rights neither the data nor the view moves, but move_to
                // is still set, so onRowClear reaches its refusal notice.
                if(sel_item_list.getOwner()==1||sel_item_list.getModify()==1){
                    try {
                        Collections.swap(Config.tasks_array, from - 1, to - 1);
                    } catch (Exception ex) {
                    }
                    notifyItemMoved(from, to);
                }
            }
        }

        /**
         * Nothing needs doing when a drag starts; the contract requires the method.
         */
        @Override
        public void onRowSelected(MyViewHolder myViewHolder) {

        }

        @Override
        public void onRowClear(MyViewHolder myViewHolder) {

            // Runs when a drag ends. Nothing is saved unless the handle recorded a start and at
            // least one move happened; the drag state is cleared either way.
            if (move_from != -1 && move_to != -1) {

                // Copies are kept because the shared fields are reset before the save runs.
                int tmp_move_from = move_from;
                int tmp_move_to = move_to;

                menu_position_visible = -1;
                move_from = -1;
                move_to = -1;

                // Users who are neither owner nor allowed to modify get a notice, and nothing is
                // saved.
                if(sel_item_list.getOwner()!=1&&sel_item_list.getModify()!=1){

                    Config.this_activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_editing_prohibited), Toast.LENGTH_SHORT);
                        }
                    });
                }
                else{

                    // Rebinds every row so the adapter positions captured by the row handlers
                    // match the new order.
                    RecyclerViewAdapter.this.notifyDataSetChanged();

                    if(sel_item_list!=null) {
                        saveTaskSort(tmp_move_from, tmp_move_to);
                    }
                    else {
                        Functions.goMain();
                    }
                }
            } else {
                move_from = -1;
                move_to = -1;
            }
        }
    }

    /**
     * Drag rules for the task list: rows move only up or down, swiping is off, and long-press
     * dragging is off, so a drag starts only through requestDrag. Each step of a drag and the
     * drag's end are forwarded to the adapter through ItemTouchHelperContract.
     */
    public static class ItemMoveCallback extends ItemTouchHelper.Callback {
        private final ItemTouchHelperContract mAdapter;

        public ItemMoveCallback(ItemTouchHelperContract adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {

            // The second argument is 0, so no swipe direction is enabled.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                              RecyclerView.ViewHolder target) {

            // Adapter positions are passed unchanged, including header and footer positions;
            // onRowMoved filters those out. Returning true lets the helper keep dragging.
            mAdapter.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

            // Forwarded only when a drag starts, not when the state returns to idle.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof RecyclerViewAdapter.MyViewHolder) {
                    RecyclerViewAdapter.MyViewHolder myViewHolder = (RecyclerViewAdapter.MyViewHolder) viewHolder;
                    mAdapter.onRowSelected(myViewHolder);
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

            // clearView runs when the drag or its settle animation finishes, so onRowClear acts as
            // the drag-end hook.
            super.clearView(recyclerView, viewHolder);

            if (viewHolder instanceof RecyclerViewAdapter.MyViewHolder) {
                RecyclerViewAdapter.MyViewHolder myViewHolder = (RecyclerViewAdapter.MyViewHolder) viewHolder;
                mAdapter.onRowClear(myViewHolder);
            }
        }

        /**
         * Callbacks the adapter has to provide so this helper can report drag steps, drag start
         * and drag end.
         */
        public interface ItemTouchHelperContract {
            void onRowMoved(int from, int to);
            void onRowSelected(RecyclerViewAdapter.MyViewHolder myViewHolder);
            void onRowClear(RecyclerViewAdapter.MyViewHolder myViewHolder);
            
        }
    }
    
    /**
     * Set in onCreate only when the prefix is longer than one character.
     */
    ItemTouchHelper touchHelper;
    FloatingActionButton buttonShareTaskList;
    /**
     * Adapter position of the row whose menu is open, or -1 when none is open.
     */
    int menu_position_visible = -1;
    /**
     * Array indexes of the drag start and its latest target; onResume sets both to -1 before the
     * user can touch the list, and each drag end resets them.
     */
    int move_from, move_to;
    public RecyclerView tasks;

    /**
     * Clears any recorded drag and reloads the list record and its deleted flag each time the
     * screen comes to the front, then cancels the app's notification through Functions.
     */
    @Override
    protected void onResume(){
        super.onResume();
        move_from = -1;
        move_to = -1;
        Functions.myLog("onResume()");
        Config.open_list_prefix = prefix;
        sel_item_list = Config.myDB.getList(prefix);

        if(sel_item_list.deleted==1){
            Config.open_list_deleted = true;
        }
        else{
            Config.open_list_deleted = false;
        }

        Functions.cancelNotification(this);
    }

    /**
     * Called from a row's move handle; starts the drag on that holder through the helper attached
     * in onCreate.
     */
    @Override
    public void requestDrag(final RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Only the list owner can open the list editor; everyone else gets a generic error notice.
     */
    public void taskListEditClick(View v) {
        Functions.myLog("taskListEditClick()");

        if(sel_item_list.getOwner()==1){
            Functions.goEditTaskList(prefix);
        }
        else{

            if(Config.this_activity!=null&&!Config.this_activity.isFinishing()) {

                Config.this_activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error), Toast.LENGTH_LONG);
                    }
                });
            }
        }
    }

    /**
     * Delete handling, including any confirmation, is done by Functions.dialogDelTaskList for the
     * current list record.
     */
    public void taskListDeleteClick(View v) {
        Functions.myLog("taskListDeleteClick()");
        Functions.dialogDelTaskList(sel_item_list);
    }

    public void taskListShareClick(View v) {
        Functions.dialogShare(sel_item_list);
    }

    /**
     * Saves one task's changed state. Cloud lists need a network connection and go to the server;
     * without one a notice is shown and nothing is sent. Local lists are written to the DB, then
     * Config.tasks_array and the adapter are reloaded.
     */
    public void setTaskParam(DothisTask final_sel_data) {

        if(sel_item_list.getCloud()==1) {

            if (Config.this_activity != null && !Config.this_activity.isFinishing()) {

                if (!Functions.isNetworkAvailable(Config.this_activity)) {

                    Config.this_activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_no_connect_internet), Toast.LENGTH_LONG);
                        }
                    });
                } else {

                    Functions.sendTaskDataToServer(sel_item_list, final_sel_data);
                }
            }
        }
        else {

            Config.myDB.updateTask(final_sel_data);
            Functions.reloadTasksArrayAndAdapter();
        }
    }

    /**
     * Writes a completed drag: the task at array index from moves to index to, and the tasks in
     * between shift by one. The stored order is re-read from the DB and only the two indexes are
     * used; a chain of adjacent swaps gives the same order, so the in-memory array is not needed.
     * Equal indexes save nothing.
     */
    public void saveTaskSort(int tmp_move_from, int tmp_move_to) {

        if(tmp_move_from != tmp_move_to) {

            if (sel_item_list.getOwner() == 1 || sel_item_list.getModify() == 1) {

                ArrayList<DothisTask> tasks_array = Config.myDB.getAllTasksByPrefix(prefix);

                ArrayList<DothisTask> final_tasks_array = new ArrayList<DothisTask>();

                if (tasks_array != null && tasks_array.size() >= 1) {

                    // Rebuild the stored order with the moved task placed at its new position
                    for (int i = 0; i < tasks_array.size(); i++) {

                        DothisTask pos_i_task = null;

                        // Moving up, for example from 3 to 1 in [A,B,C,D]: index 0 keeps A, index
                        // 1 takes D, indexes 2–3 take the entries one before them, giving
                        // [A,D,B,C].
                        if (tmp_move_from > tmp_move_to) {

                            if (i < tmp_move_to) {
                                pos_i_task = tasks_array.get(i);
                            } else if (i == tmp_move_to) {
                                pos_i_task = tasks_array.get(tmp_move_from);
                            } else if (i > tmp_move_to && i <= tmp_move_from) {
                                pos_i_task = tasks_array.get(i - 1);
                            } else if (i > tmp_move_from) {
                                pos_i_task = tasks_array.get(i);
                            }
                        }

                        // Moving down, for example from 0 to 2 in [A,B,C,D]: indexes 0–1 take the
                        // entries one after them, index 2 takes A, index 3 keeps D, giving
                        // [B,C,A,D].
                        if (tmp_move_from < tmp_move_to) {

                            if (i < tmp_move_from) {
                                pos_i_task = tasks_array.get(i);
                            } else if (i >= tmp_move_from && i < tmp_move_to) {
                                pos_i_task = tasks_array.get(i + 1);
                            } else if (i == tmp_move_to) {
                                pos_i_task = tasks_array.get(tmp_move_from);
                            } else if (i >= tmp_move_to) {
                                pos_i_task = tasks_array.get(i);
                            }
                        }

                        // Each task gets its new index as its item value, so the saved list
                        // carries the new order.
                        pos_i_task.setItem(i);
                        final_tasks_array.add(i, pos_i_task);
                    }

                    if(sel_item_list!=null) {
                        Functions.saveTaskList(sel_item_list, final_tasks_array);
                    }
                    else {
                        Functions.goMain();
                    }

                } else {

                    // An empty stored list means there is nothing to reorder, so an error notice
                    // is shown instead of saving.
                    if (Config.this_activity != null && !Config.this_activity.isFinishing()) {

                        Config.this_activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error), Toast.LENGTH_LONG);
                            }
                        });
                    }
                }
            } else {

                Config.this_activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_editing_prohibited), Toast.LENGTH_SHORT);
                    }
                });
            }
        }
    }

}
