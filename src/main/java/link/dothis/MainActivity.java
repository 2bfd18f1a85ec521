/*
 * Shows the user's task lists in a drag-sortable RecyclerView with a header, one row per list and
 * a footer. It also checks for a Play Store update, shows a rate prompt and a buy-pro prompt based
 * on saved counters, and limits how many lists a free user can add. The adapter and the
 * ItemTouchHelper callback share activity fields with the rows. menu_position_visible tracks which
 * row's action menu is open. move_from and move_to carry a drag from the move button's touch,
 * through each onRowMoved swap, to onRowClear. onRowClear writes the new order to the database.
 */
package link.dothis;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.Collections;

public class MainActivity extends AppCompatActivity implements StartDragListener  {

    /**
     * Visible only while there are no lists; checkAndShowNoListsUI hides it whenever the list is
     * shown.
     */
    Toolbar toolbar;

    /**
     * Tags the immediate-update flow so onActivityResult can pick out its result from other
     * activity results.
     */
    private static final int MY_REQUEST_CODE = 44666;

    public RecyclerView lists;

    /**
     * List indices, with the header excluded, of where the current drag started and where it last
     * landed; -1 means unset. onResume and onRowClear reset both.
     */
    int move_from, move_to;
    /**
     * Adapter position, not list index, of the row whose action menu is open, or -1 when none is
     * open; list index 0 is stored as 1.
     */
    int menu_position_visible = -1;

    /**
     * Created in onCreate, and requestDrag uses it, so a drag can only start after onCreate.
     */
    ItemTouchHelper touchHelper;

    /**
     * Asks Play for update info asynchronously. It starts a blocking update flow only when an
     * update exists and the immediate type is allowed; otherwise, or on failure, it only logs.
     */
    private void checkAppUpdate() {
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        // The flow's outcome comes back through onActivityResult with
                        // MY_REQUEST_CODE.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, MY_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        Functions.myLog("checkAppUpdate() error:" + e);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Functions.myLog("checkAppUpdate() failed:" + e);
            }
        });
    }

    private void appUpdNotifyUser() {

    }

    private void resumeAppUpd() {

    }

    /**
     * Prefers the first child of the content frame, which is the inflated activity layout, and
     * falls back to the decor view's root when no layout is set yet.
     */
    private View getRootView() {
        ViewGroup content = findViewById(android.R.id.content);
        View rootView = content != null ? content.getChildAt(0) : null;
        if (rootView != null) return rootView;

        return getWindow().getDecorView().getRootView();

    }

    /**
     * A null or empty Config.lists_array shows the placeholder and the toolbar; otherwise shows
     * the list and hides the toolbar. lists and toolbar must already be assigned, so in onCreate
     * this runs after both findViewById calls.
     */
    private void  checkAndShowNoListsUI() {
        LinearLayout layout_no_lists = (LinearLayout) findViewById(R.id.layout_no_lists);
        if (Config.lists_array == null || Config.lists_array.size() < 1) {
            lists.setVisibility(View.GONE);
            layout_no_lists.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        } else {
            lists.setVisibility(View.VISIBLE);
            layout_no_lists.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps the base context before any resources load, so the font scale from
     * Functions.adjustFontSize applies to everything this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(
                Functions.adjustFontSize(newBase)
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code are left to the superclass call above.
        if (requestCode == MY_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {

                if (resultCode == RESULT_CANCELED) {
                    if (resultCode != RESULT_CANCELED) {
                        Functions.myLog("checkAppUpdate() RESULT_CANCELED  :" + resultCode);
                    }

                } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                    if (resultCode != ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                        Functions.myLog("checkAppUpdate() RESULT_IN_APP_FAILED:" + resultCode);

                    }
                }
            } else {
                if (resultCode != RESULT_OK) {
                    Functions.myLog("checkAppUpdate() RESULT_OK  :" + resultCode);
                }
            }
        }
    }


    /**
     * Order matters here. The content view comes first, then the shared Config fields, then the
     * adapter and drag wiring, then the empty-state check. The rate and pro prompts come last and
     * show at most one per launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Functions.adjustFontSize(this);

        setContentView(R.layout.activity_main);

        Functions.myLog("MainActivity:onCreate");

        // Set early because adapter code and dialogs reach the activity through
        // Config.this_activity, for example to load strings while binding rows.
        Config.this_activity = this;
        checkAppUpdate();

        setTitle(null);

        toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        // The database helper is a shared static, created only when none exists, so recreating the
        // activity reuses it.
        if (Config.myDB == null) { Config.myDB = new DBHelper(this); }

        // Passes this activity as the StartDragListener, so the move button's requestDrag ends in
        // touchHelper.startDrag.
        Config.lists_adapter = new RecyclerViewAdapter(this);

        lists = findViewById(R.id.lists);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        lists.setLayoutManager(layoutManager);

        // The callback disables long-press drag, so the long press stays free for opening the row
        // menu; drags start only from the move button.
        ItemMoveCallback callback = new ItemMoveCallback(Config.lists_adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(lists);

        lists.setAdapter(Config.lists_adapter);

        // Any finger lift on the list closes an open row menu. Returning false lets scrolling and
        // the rows' own click handling continue.
        lists.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (menu_position_visible >= 0) {
                        Config.lists_adapter.notifyItemChanged(menu_position_visible);
                        menu_position_visible = -1;
                    }
                }

                return false;
            }
        });

        checkAndShowNoListsUI();

        //rate
        Boolean rateAppShown = false;
        // Counters live in tagged storage so they persist across launches.
        Boolean hideRateApp = Functions.tagLoadBool("hide_rate_app");
        Integer countSkipRateApp = Functions.tagLoadInt("count_skip_rate_app");

        Functions.myLog("hide_rate_app:" + hideRateApp + " count_skip_rate_app:" + countSkipRateApp);

        // Only launches with at least one list count. The dialog shows when a launch finds the
        // counter at 10 or more; the counter then resets to 0. Example: stored 9 is saved as 10
        // with no dialog; the next qualifying launch reads 10, saves 0 and shows the dialog. The
        // prompt appears on every eleventh qualifying launch.
        if (hideRateApp == false) {
            if (Config.lists_array != null && Config.lists_array.size() >= 1) {

                if (countSkipRateApp >= 10) {
                    Functions.tagSaveInt("count_skip_rate_app", 0);
                    rateAppShown = true;
                    Functions.showRateDialog();

                } else {
                    countSkipRateApp = countSkipRateApp + 1;
                    Functions.tagSaveInt("count_skip_rate_app", countSkipRateApp);
                }
            }
        }


        //proVersion
        Boolean isPremiumVersion = Functions.tagLoadBool("is_premium_version");
        // Skipped for premium users and on a launch that already showed the rate dialog, so both
        // prompts never appear together.
        if (isPremiumVersion == false) {

            if (rateAppShown == false) {
                Integer countSkipAdvBuyPro = Functions.tagLoadInt("count_skip_show_adv_buy");
                Boolean showAdvBuy = Functions.tagLoadBool("show_adv_buy");

                Integer countTaskListsTotal = Functions.tagLoadInt("m_tl_total");
                // Needs the show_adv_buy flag set and at least one list counted in m_tl_total.
                if (showAdvBuy == true && countTaskListsTotal >= 1) {

                    // Counts down once per qualifying launch. At 0 or below, it shows the dialog,
                    // clears show_adv_buy so later launches skip this branch until something sets
                    // the flag again, and reloads the countdown with 10.
                    if (countSkipAdvBuyPro <= 0) {

                        boolean showAdvBuyNew = false;
                        Functions.tagSaveBool("show_adv_buy", showAdvBuyNew);

                        int countReset = 10;
                        Functions.tagSaveInt("count_skip_show_adv_buy", countReset);
                        Functions.dialogBuyPro();

                    } else {
                        countSkipAdvBuyPro = countSkipAdvBuyPro - 1;
                        Functions.tagSaveInt("count_skip_show_adv_buy", countSkipAdvBuyPro);
                    }





                }
            }
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on every return to the screen, so lists edited elsewhere are reloaded and the
     * empty-state view is re-evaluated.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Functions.myLog("onResume() Main");

        // Clears any drag that ended without onRowClear, so the next move-button touch records a
        // fresh start index.
        move_from = move_to = -1;

        Functions.reloadListsArrayAndAdapter();
        checkAndShowNoListsUI();

        Functions.cancelNotification(this);
    }

    public void goDothisSiteClick(View view) {
        Functions.goDothisSite("");
    }
    public void goMoreClick(View view) {
        Functions.goMore();
    }
    public void goDevClick(View view) {
        Functions.goDev();
    }

    public void goLoadFromCloudClick(View view) {
        Functions.goLoadFromCloud();
    }
    /**
     * Free users may add lists only while the m_tl_total count is below 5; premium users are never
     * blocked. Example: a non-premium count of 5 opens the pro-only dialog instead of the editor.
     */
    public void goAddTaskListClick(View view) {

        int maxListsTotalFree = 5;
        // a new month starts the count at 0
        Functions.plusCountListsStats(0, 0);
        int countTaskListsTotal = Functions.tagLoadInt("m_tl_total");
        if (countTaskListsTotal < maxListsTotalFree || Functions.tagLoadBool("is_premium_version") == true) {
            Functions.goEditTaskList("");
        } else {
            Functions.dialogAvailableInOnlyPro(Config.this_activity.getString(R.string.text_month_total_premium_version));
        }


    }


    /**
     * Called from a row's move button; ItemTouchHelper then drives onMove and clearView on
     * ItemMoveCallback.
     */
    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }







    /**
     * Adapter positions map as follows: 0 is the header, 1 to size are lists at index position -
     * 1, and size + 1 is the footer. Example: 3 lists give a count of 5, a header at 0, rows 1 to
     * 3 and a footer at 4.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder>
            implements ItemMoveCallback.ItemTouchHelperContract {

        /**
         * Prefix of the list whose menu was last opened by a long press; cleared once a reorder is
         * saved.
         */
        String sel_prefix = "";
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_FOOTER = 2;

        private final StartDragListener mStartDragListener;

        public RecyclerViewAdapter(StartDragListener startDragListener) {
            mStartDragListener = startDragListener;
        }

        private boolean isPositionHeader(int position) { return position == 0;}
        /**
         * Anything past the last list row is the footer. With 3 lists, position 4 qualifies.
         */
        private boolean isPositionFooter(int position) { return position > Config.lists_array.size(); }

        /**
         * A null array gives 0 rows, so neither header nor footer is shown; any exception while
         * reading the size also leaves 0.
         */
        @Override
        public int getItemCount() {
            int count = 0;
            try {
                if (Config.lists_array != null) {
                    count = Config.lists_array.size() + 2;
                }
            } catch (Exception e) {

            }

            return count;
        }

        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position)) {
                return TYPE_HEADER;
            } else if (isPositionFooter(position)) {
                return TYPE_FOOTER;
            }
            return TYPE_ITEM;
        }

        /**
         * Listeners set here capture the bound position and list item, so rows must be rebound
         * after a reorder; onRowClear calls notifyDataSetChanged for this.
         */
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            View view = holder.rowView;

            if (holder.getItemViewType() == TYPE_HEADER) {
                TextView header_progress = view.findViewById(R.id.label_progress_stat);
                header_progress.setText(Config.progress_stat);

                // Looked up in the activity's layout rather than in this row's view.
                ConstraintLayout progress = (ConstraintLayout) findViewById(R.id.layout_progress);
                if (Config.lists_array == null || Config.lists_array.size() < 1) {
                    progress.setVisibility(View.GONE);
                } else {
                    progress.setVisibility(View.VISIBLE);
                }

                // A tap on the header only closes an open row menu.
                view.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        if (menu_position_visible >= 0) {
                            notifyItemChanged(menu_position_visible);
                            menu_position_visible = -1;
                        }
                    }
                });

            }
            else if (holder.getItemViewType() == TYPE_ITEM) {

                // the header occupies adapter position 0
                int list_index = position - 1;
                // Clamps the index into 0..size-1. Example: with 3 lists, position 1 maps to index
                // 0 and position 3 to index 2.
                if (list_index <= 0) list_index = 0;
                if (list_index >= Config.lists_array.size()) list_index = Config.lists_array.size() - 1;

                int sel_pos = list_index;

                DothisList sel_item_list = Config.lists_array.get(sel_pos);

                // Rows are recycled, so the open-menu look, with the row faded to 20% and the menu
                // shown, is reapplied or cleared on every bind.
                if (menu_position_visible >= 0 && menu_position_visible == position) {
                    holder.layout_menu.setVisibility(View.VISIBLE);
                    holder.layout_list.setAlpha(0.20f);
                } else {
                    holder.layout_menu.setVisibility(View.GONE);
                    holder.layout_list.setAlpha(1.0f);
                }

                // Cloud lists hide the edit button.
                if (sel_item_list.getCloud() == 1) {
                    holder.btn_list_edit.setVisibility(View.GONE);
                } else {
                    holder.btn_list_edit.setVisibility(View.VISIBLE);
                }

                // A tap first closes any open menu, then opens the list by its prefix.
                holder.layout_list.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        if (menu_position_visible >= 0) {
                            notifyItemChanged(menu_position_visible);
                            menu_position_visible = -1;
                        }

                        if (sel_pos >= 0) {
                            Functions.goTaskList(Config.lists_array.get(sel_pos).getPrefix());
                        }

                        Functions.myLog("click lists position:" + position);
                    }
                });

                // A long press toggles this row's menu. Opening it first rebinds any other open
                // row so that its menu closes, which keeps only one menu open at a time.
                holder.layout_list.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {

                        sel_prefix = sel_item_list.getPrefix();

                        if (menu_position_visible != position) {
                            if (menu_position_visible >= 0) {
                                notifyItemChanged(menu_position_visible);
                            }
                            holder.layout_list.setAlpha(0.20f);
                            holder.layout_menu.setVisibility(View.VISIBLE);

                            menu_position_visible = position;
                        } else {
                            holder.layout_list.setAlpha(1.0f);
                            holder.layout_menu.setVisibility(View.GONE);

                            menu_position_visible = -1;
                        }

                        return true;
                    }
                });

                holder.btn_list_edit.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // Editing needs the owner flag or the modify flag, and is refused for
                        // cloud lists; otherwise the tap does nothing and the menu stays open.
                        if (sel_item_list.getOwner() == 1 || sel_item_list.getModify() == 1) {

                            if (sel_item_list.getCloud() != 1) {
                                holder.layout_menu.setVisibility(View.GONE);
                                holder.layout_list.setAlpha(1.0f);

                                menu_position_visible = -1;

                                Functions.goEditTaskList(sel_item_list.getPrefix());

                            }

                        }

                    }
                });
                // Closes the menu before the delete dialog so the row does not stay faded.
                holder.btn_list_delete.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){

                        holder.layout_menu.setVisibility(View.GONE);
                        holder.layout_list.setAlpha(1.0f);

                        menu_position_visible = -1;

                        Functions.dialogDelTaskList(sel_item_list);
                    }
                });
                holder.btn_list_share.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){

                        holder.layout_menu.setVisibility(View.GONE);
                        holder.layout_list.setAlpha(1.0f);

                        menu_position_visible = -1;

                        Functions.dialogShare(sel_item_list);
                    }
                });

                // On finger down, the start index is recorded only if no drag is pending, so a
                // drag keeps its original start. The drag then begins; returning false passes the
                // event on.
                holder.btn_list_move.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                            if (move_from == -1) {
                                move_from = position - 1;
                            }
                            Functions.myLog("from:" + move_from);

                            mStartDragListener.requestDrag(holder);
                        }
                        return false;

                    }
                });

                TextView label_item_list_name = view.findViewById(R.id.label_item_list_name);
                TextView label_item_list_count = view.findViewById(R.id.label_item_list_count);

                ImageView imageview_item_list_pry = view.findViewById(R.id.image_item_list_pry);
                ImageView imageview_item_list_modify = view.findViewById(R.id.image_item_list_modify);
                ImageView imageview_item_list_cloud = view.findViewById(R.id.image_item_list_cloud);
                ImageView imageview_item_list_lock = view.findViewById(R.id.image_item_list_lock);

                String list_title = sel_item_list.getTitle();
                String list_title_alt = sel_item_list.getTitleAlt();
                String list_secret = sel_item_list.getSecret();
                int list_pry = sel_item_list.getPry();
                int list_modify = sel_item_list.getModify();
                int list_cloud = sel_item_list.getCloud();
                int list_owner = sel_item_list.getOwner();
                int list_del = sel_item_list.getDeleted();
                int list_count_total = 0;
                // Task counts come from shared maps keyed by list prefix; a missing key counts as
                // 0.
                if (Config.task_list_total.get(sel_item_list.getPrefix()) != null) {
                    list_count_total = Config.task_list_total.getAsInteger(sel_item_list.getPrefix());
                }
                int list_count_done = 0;
                if (Config.task_list_done.get(sel_item_list.getPrefix()) != null) {
                    list_count_done = Config.task_list_done.getAsInteger(sel_item_list.getPrefix());
                }

                // Needs at least one task, so an empty list (0 of 0) is not treated as done.
                boolean list_all_done = false;
                if (list_count_total == list_count_done && list_count_total >= 1) {
                    list_all_done = true;
                }

                // Example: 12 total and 5 done leave 7, shown as "7". A count of 100 or more shows
                // "..." and 0 or fewer shows nothing.
                int list_count_left = list_count_total - list_count_done;

                String list_count_str = "";
                if (list_count_left <= 0) { list_count_str = "";
                } else if (list_count_left >= 100) { list_count_str = "...";
                } else { list_count_str = String.valueOf(list_count_left); }

                // The badge icon follows the list's own done flag, separate from the task counts.
                if (sel_item_list.getDone() != 1) {
                    label_item_list_count.setBackgroundResource(R.drawable.ic_circle_light);
                } else {
                    label_item_list_count.setBackgroundResource(R.drawable.ic_list_check);
                }

                label_item_list_count.setText(list_count_str);

                // A cloud list shows the cloud icon if the user owns it and the download icon if
                // not; a non-cloud list shows the local icon.
                if (list_cloud == 1) {
                    if (list_owner == 1) {
                        imageview_item_list_cloud.setImageResource(R.drawable.ic_cloud);
                    } else {
                        imageview_item_list_cloud.setImageResource(R.drawable.ic_cloud_download);
                    }
                } else {
                    imageview_item_list_cloud.setImageResource(R.drawable.ic_local);
                }

                // The pry, modify and lock badges appear only on cloud lists; the lock needs a
                // non-empty secret.
                if (list_cloud == 1 && list_pry == 1) {
                    imageview_item_list_pry.setVisibility(View.VISIBLE);
                } else {
                    imageview_item_list_pry.setVisibility(View.GONE);
                }

                if (list_cloud == 1 && list_modify == 1) {
                    imageview_item_list_modify.setVisibility(View.VISIBLE);
                } else {
                    imageview_item_list_modify.setVisibility(View.GONE);
                }

                if (list_cloud == 1 && list_secret != null && list_secret.length() >= 1) {
                    imageview_item_list_lock.setVisibility(View.VISIBLE);
                } else {
                    imageview_item_list_lock.setVisibility(View.GONE);
                }

                // Falls back to the alternate title, then to the draft string, when the title is
                // empty or null.
                String list_title_to_use = list_title;
                if (TextUtils.isEmpty(list_title) || list_title.length() < 1) {
                    if (!TextUtils.isEmpty(list_title_alt) && list_title_alt.length() >= 1) {
                        list_title_to_use = list_title_alt;
                    } else {
                        list_title_to_use = Config.this_activity.getString(R.string.text_draft);
                    }
                }

                SpannableStringBuilder strBuilder = new SpannableStringBuilder();

                strBuilder.append(list_title_to_use);

                // The strikethrough covers the whole title, using the all-done rule above.
                if (list_all_done == true) {
                    strBuilder.setSpan(new StrikethroughSpan(), 0, strBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                label_item_list_name.setText(strBuilder);

                // Lists flagged deleted are drawn red; others use the theme text color.
                if (list_del == 1) {
                    label_item_list_name.setTextColor(Color.RED);
                } else {
                    label_item_list_name.setTextColor(getResources().getColor(R.color.colorText));
                }

            }
            else if (holder.getItemViewType() == TYPE_FOOTER) {
                view.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){

                        if (menu_position_visible >= 0) {
                            notifyItemChanged(menu_position_visible);
                            menu_position_visible = -1;
                        }
                    }
                });
            }

        }

        /**
         * The header builder also publishes its title view through Config.task_list_title, so
         * other code can reach the header.
         */
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
                return new MyViewHolder(view);
            } else if (viewType == TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_lists, parent, false);
                Config.task_list_title = view.findViewById(R.id.task_list_title);
                return new MyViewHolder(view);
            } else if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_lists, parent, false);
                return new MyViewHolder(view);
            }

            // Only the three view types from getItemViewType are expected; any other value throws.
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }

        @Override
        public void onRowMoved(int from, int to) {

            // The header (position 0) never moves, and nothing moves onto it. With fewer than two
            // lists there is nothing to reorder. A target past the last list, such as the footer,
            // is ignored.
            if (from < 1 || to < 1) return;
            if (Config.lists_array.size() < 2) return;
            if (to > Config.lists_array.size()) return;

            // Converts adapter positions to list indices. Example: dragging the row at 2 over the
            // row at 3 swaps indices 1 and 2 and reports the move as 2 to 3.
            from--;
            to--;

            // Overwritten on each step of a drag, so it ends as the last index the item reached.
            move_to = to;

            try {
                Collections.swap(Config.lists_array, from, to);
            } catch (Exception e) {

            }

            // The notification uses adapter positions again, since the header sits at 0.
            notifyItemMoved(from+1, to+1);
        }

        @Override
        public void onRowSelected(MyViewHolder myViewHolder) {
        }

        /**
         * Called once the drag settles. If a move was recorded, the new order is written back to
         * the database; a drag without a move only clears the drag state.
         */
        @Override
        public void onRowClear(MyViewHolder myViewHolder) {
            // Both indices must be set; a move button touch with no move leaves move_to at -1 and
            // takes the else branch.
            if (move_from != -1 && move_to != -1) {
                //save new position
                int old_move_from = move_from;
                int old_move_to = move_to;

                // State is cleared before the database work, so the next drag starts fresh even if
                // saving fails.
                menu_position_visible = -1;
                move_from = move_to = -1;

                // Rebinds every row so their listeners capture positions that match the new order.
                notifyDataSetChanged();

                // A drag that ends where it began writes nothing.
                if (old_move_from != old_move_to) {

                    // The new order is computed by applying the single move to the order
                    // getAllLists returns, not by reading the swapped in-memory array.
                    ArrayList<DothisList> lists_all = Config.myDB.getAllLists();

                    ArrayList<DothisList> lists_array_new = new ArrayList<DothisList>();

                    // With nothing loaded, nothing is written; an error toast is posted on the UI
                    // thread if the activity is still alive.
                    if (lists_all == null || lists_all.size() < 1) {
                        if (Config.this_activity != null && !Config.this_activity.isFinishing()) {
                            Config.this_activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Functions.showToast(Config.this_activity,
                                            Config.this_activity.getString(R.string.text_error), Toast.LENGTH_LONG);
                                }
                            });
                        }
                    } else {

                        for (int i = 0; i < lists_all.size(); i++) {
                            DothisList sel_list = null;

                            // Example for moving up from 3 to 1 over A,B,C,D,E: i=0 takes A, i=1
                            // takes D (the from index), i=2 takes B (i-1), i=3 takes C, and i=4
                            // takes E. The result is A,D,B,C,E.
                            if (old_move_from > old_move_to) {
                                //move up

                                if (i < old_move_to) {
                                    //some lists stay where they are

                                    sel_list = lists_all.get(i);
                                } else if (i == old_move_to) {
                                    //moved list now

                                    sel_list = lists_all.get(old_move_from);
                                } else if (i > old_move_to && i <= old_move_from) {
                                    //the lists are due down

                                    sel_list = lists_all.get(i - 1);
                                } else if (i > old_move_from) {
                                    //here another list, as it was

                                    sel_list = lists_all.get(i);
                                }
                            }

                            // Example for moving down from 1 to 3 over A,B,C,D,E: i=0 takes A, i=1
                            // takes C (i+1), i=2 takes D, i=3 takes B, and i=4 takes E. The result
                            // is A,C,D,B,E.
                            if (old_move_from < old_move_to) {
                                //move down

                                if (i < old_move_from) {
                                    //some lists stay where they are

                                    sel_list = lists_all.get(i);
                                } else if (i >= old_move_from && i < old_move_to) {
                                    //the lists shift up

                                    sel_list = lists_all.get(i + 1);
                                } else if (i == old_move_to) {
                                    //moved list now

                                    sel_list = lists_all.get(old_move_from);
                                } else if (i >= old_move_to) {
                                    //here another list, as it was

                                    sel_list = lists_all.get(i);
                                }
                            }

                            // Stores the new index on the list; the updateList loop below writes
                            // it out.
                            sel_list.setItem(i);

                            lists_array_new.add(i, sel_list);
                        }

                        //update item in DB
                        for (int i = 0; i < lists_array_new.size(); i++) {
                            DothisList sel_list = lists_array_new.get(i);
                            // Every list is written, not only those whose index changed.
                            Config.myDB.updateList(sel_list);
                        }
                    }
                }

                sel_prefix = "";

            } else {
                // A drag without a move clears both indices so the next touch records a new start.
                move_from = move_to = -1;
            }
        }

        /**
         * One holder class serves all three view types, and the menu fields are used only in item
         * rows.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            View rowView;

            private ImageButton btn_list_move;
            private ImageButton btn_list_edit;
            private ImageButton btn_list_share;
            private ImageButton btn_list_delete;

            private LinearLayout layout_list;
            private LinearLayout layout_menu;

            public MyViewHolder(View view) {
                super(view);
                rowView = view;

                btn_list_move = (ImageButton) view.findViewById(R.id.button_menu_list_move);
                btn_list_edit = (ImageButton) view.findViewById(R.id.button_menu_list_edit);
                btn_list_share = (ImageButton) view.findViewById(R.id.button_menu_list_share);
                btn_list_delete = (ImageButton) view.findViewById(R.id.button_menu_list_delete);

                layout_list = (LinearLayout) view.findViewById(R.id.list_layout);
                layout_menu = (LinearLayout) view.findViewById(R.id.list_menu_layout);

            }

        }
    }




    /**
     * Connects ItemTouchHelper to the adapter through ItemTouchHelperContract.
     */
    public static class ItemMoveCallback extends ItemTouchHelper.Callback {

        private final ItemTouchHelperContract mAdapter;

        public ItemMoveCallback(ItemTouchHelperContract adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Drags start only through requestDrag, so a long press can open the row menu instead.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Vertical drag only; swiping is off.
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Passes raw adapter positions; onRowMoved discards moves involving the header or
            // positions past the last list.
            mAdapter.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Reports only when a row becomes active, not when it returns to idle.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof RecyclerViewAdapter.MyViewHolder) {
                    RecyclerViewAdapter.MyViewHolder myViewHolder = (RecyclerViewAdapter.MyViewHolder) viewHolder;
                    mAdapter.onRowSelected(myViewHolder);
                }
            }

            super.onSelectedChanged(viewHolder, actionState);
        }

        /**
         * Runs after the drop animation settles; this is where onRowClear saves the new order.
         */
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            if (viewHolder instanceof RecyclerViewAdapter.MyViewHolder) {
                RecyclerViewAdapter.MyViewHolder myViewHolder = (RecyclerViewAdapter.MyViewHolder) viewHolder;
                mAdapter.onRowClear(myViewHolder);
            }
        }

        /**
         * Lets the callback drive the adapter's move, select and clear steps without depending on
         * the adapter class itself.
         */
        public interface ItemTouchHelperContract {
            void onRowMoved(int from, int to);
            void onRowSelected(RecyclerViewAdapter.MyViewHolder myViewHolder);
            void onRowClear(RecyclerViewAdapter.MyViewHolder myViewHolder);

        }


    }

}
