/*
 * Robolectric tests that drive the main list screen, the More settings screen, the Dev screen and
 * the offer and rate dialogs, and check what they show and store. The static helpers at the top
 * build lists, open screens, read a row's labels and icons, tap buttons by their text and read the
 * last toast. Tests share state through Config.myDB, Config.lists_adapter and the tags kept by
 * Functions, and use open, nextStarted and idle, which AppTestBase supplies. The dialog tests
 * count launches, so they call main() once for each launch.
 */
package link.dothis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    /**
     * Builds a list whose prefix serves as both its id and its title, puts cloud into two
     * constructor slots and done into the last one, and leaves every other field empty or zero.
     */
    static DothisList list(String prefix, int cloud, int done) {
        return new DothisList(prefix, prefix, "", "", "", 0, 0, cloud, cloud, 0, 0, 0, done);
    }

    /**
     * Each call creates a new MainActivity, so every call counts as one more launch for the offer
     * and rate counters.
     */
    static MainActivity main() {
        return open(MainActivity.class, new Intent());
    }

    /**
     * Adapter position 0 is the row with the progress stat, so the first list is at position 1.
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
     * only works for rows that are on screen.
     */
    static View row(MainActivity main, int position) {
        return main.lists.findViewHolderForAdapterPosition(position).itemView;
    }

    static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }

    /**
     * The cast assumes the name label holds styled text. The check passes only when exactly one
     * strike-through span lies anywhere in the name.
     */
    static boolean struck(View row) {
        Spanned name = (Spanned) text(row, R.id.label_item_list_name);
        return name.getSpans(0, name.length(), StrikethroughSpan.class).length == 1;
    }

    /**
     * Returns a code such as "owned+-+": the cloud icon's kind, read from the drawable's resource
     * id ("?" for any other icon), then + or - for whether the pry, modify and lock icons are
     * visible, in that order.
     */
    static String marks(View row) {
        int icon = shadowOf(((ImageView) row.findViewById(R.id.image_item_list_cloud)).getDrawable()).getCreatedFromResId();
        String marks = icon == R.drawable.ic_cloud ? "owned" : icon == R.drawable.ic_cloud_download ? "loaded" : icon == R.drawable.ic_local ? "local" : "?";
        for (int id : new int[]{R.id.image_item_list_pry, R.id.image_item_list_modify, R.id.image_item_list_lock}) {
            marks += row.findViewById(id).getVisibility() == View.VISIBLE ? "+" : "-";
        }
        return marks;
    }

    /**
     * Joins the prefixes in the order getAllLists returns them, so with one-letter prefixes the
     * result reads as the stored order, e.g. "cab".
     */
    static String order() {
        String order = "";
        for (DothisList list : Config.myDB.getAllLists()) order += list.getPrefix();
        return order;
    }

    /**
     * Walks the view tree depth first and collects buttons in child order. Switches and other
     * CompoundButtons extend Button, so they are collected too.
     */
    static void buttons(View view, ArrayList<Button> found) {
        if (view instanceof Button) found.add((Button) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** Taps the button of the screen that shows this text. */
    static void tap(Activity screen, int text) {
        // Compares the full button text with the string resource and clicks the first match in the
        // walk's order. The test fails when no button matches.
        ArrayList<Button> found = new ArrayList<>();
        buttons(screen.getWindow().getDecorView(), found);
        for (Button button : found) {
            if (button.getText().toString().equals(screen.getString(text))) {
                button.performClick();
                return;
            }
        }
        fail("no button " + screen.getString(text));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // Progress stat, badges, strike-through, red when deleted, title fallback, icons by kind, a recycled row, long press menu.
    @Test
    public void mainShowsListsWithStatsAndIcons() {
        // Three lists in insert order, loc, own and got. got has its deleted slot set and an empty
        // title and title_alt.
        DBHelper db = Config.myDB;
        db.addList(new DothisList("loc", "Local", "", "pw", "", 1, 1, 0, 0, 0, 0, 0, 0));
        db.addList(new DothisList("own", "", "Alt", "pw", "", 1, 1, 1, 1, 0, 0, 0, 0));
        db.addList(new DothisList("got", "", "", "", "", 0, 0, 1, 0, 1, 0, 0, 0));
        db.addTask(new DothisTask("loc", "t1", "One", "", 1, 0, 0));
        db.addTask(new DothisTask("loc", "t2", "Two", "", 0, 0, 1));
        db.addTask(new DothisTask("own", "t3", "Three", "", 1, 0, 0));
        MainActivity main = main();

        // Two of the three tasks count as done: 2 * 100 / 3 = 66.7, shown as 67, so the percentage
        // is rounded, not truncated.
        assertEquals("2/3 (67%)", text(row(main, 0), R.id.label_progress_stat).toString());
        // Lists fill positions 1 to 3 in insert order, after the stat row.
        View local = row(main, 1), owned = row(main, 2), loaded = row(main, 3);
        assertEquals("Local", text(local, R.id.label_item_list_name).toString());
        assertEquals("Alt", text(owned, R.id.label_item_list_name).toString());
        // With both title and title_alt empty, the name falls back to the draft text.
        assertEquals(main.getString(R.string.text_draft), text(loaded, R.id.label_item_list_name).toString());
        assertEquals("1", text(local, R.id.label_item_list_count).toString());
        assertEquals("", text(owned, R.id.label_item_list_count).toString());
        assertFalse(struck(local));
        assertTrue(struck(owned));
        assertFalse(struck(loaded));
        assertEquals(Color.RED, ((TextView) loaded.findViewById(R.id.label_item_list_name)).getCurrentTextColor());
        assertTrue(((TextView) local.findViewById(R.id.label_item_list_name)).getCurrentTextColor() != Color.RED);
        assertEquals(View.GONE, loaded.findViewById(R.id.button_menu_list_edit).getVisibility());
        // the deleted cloud list's row recycled for the local list
        Config.lists_adapter.onBindViewHolder((MainActivity.RecyclerViewAdapter.MyViewHolder) main.lists.getChildViewHolder(loaded), 1);
        assertEquals(View.VISIBLE, loaded.findViewById(R.id.button_menu_list_edit).getVisibility());
        assertEquals(main.getColor(R.color.colorText), ((TextView) loaded.findViewById(R.id.label_item_list_name)).getCurrentTextColor());
        // Binds the holder back to position 3 so that marks(loaded) reads the list it belongs to
        // again.
        Config.lists_adapter.onBindViewHolder((MainActivity.RecyclerViewAdapter.MyViewHolder) main.lists.getChildViewHolder(loaded), 3);
        assertEquals("local---", marks(local));
        assertEquals("owned+++", marks(owned));
        assertEquals("loaded---", marks(loaded));

        assertEquals(View.GONE, main.findViewById(R.id.layout_no_lists).getVisibility());
        // A long press on the row body opens that row's inline menu.
        owned.findViewById(R.id.list_layout).performLongClick();
        assertEquals(View.VISIBLE, owned.findViewById(R.id.list_menu_layout).getVisibility());
    }

    // Empty state and site link: no lists show the empty layout; the site button opens url_site.
    @Test
    public void emptyMainAndSiteLink() {
        // No lists were added, so the empty layout shows in place of the list view.
        MainActivity main = main();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_no_lists).getVisibility());
        assertEquals(View.GONE, main.lists.getVisibility());
        tap(main, R.string.ui_site);
        Intent site = nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Config.url_site, site.getDataString());
    }

    // Dragging a list by its handle up and down stores the new order; a touch without a move stores none.
    @Test
    public void reorderListsIsStored() {
        // The lists take positions 1, 2 and 3.
        for (String prefix : new String[]{"a", "b", "c"}) Config.myDB.addList(list(prefix, 0, 0));
        MainActivity main = main();
        // A drag from 2 to 2 makes no move but still ends the drag, so the order stays "abc".
        // Moving c from 3 to 1 then gives "cab", and moving it from 1 to 3 gives "abc" again.
        drag(main, 2, 2);
        drag(main, 3, 1);
        assertEquals("cab", order());
        drag(main, 1, 3);
        assertEquals("abc", order());
    }

    /**
     * Opens the row's menu with a long press, then sends a touch-down to its move handle before
     * any move, in the order of a real drag.
     */
    static void drag(MainActivity main, int from, int to) {
        MainActivity.RecyclerViewAdapter.MyViewHolder holder =
                (MainActivity.RecyclerViewAdapter.MyViewHolder) main.lists.findViewHolderForAdapterPosition(from);
        holder.itemView.findViewById(R.id.list_layout).performLongClick();
        holder.itemView.findViewById(R.id.button_menu_list_move).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Moves one position at a time in the direction of signum(to - from), as a drag reports
        // its moves. When from equals to, the loop runs no steps.
        for (int at = from; at != to; at += Integer.signum(to - from)) {
            Config.lists_adapter.onRowMoved(at, at + Integer.signum(to - from));
        }
        // Ends the drag; idle(1) then runs whatever the end of the drag posted, before the order
        // is read.
        Config.lists_adapter.onRowClear(holder);
        idle(1);
    }

    // Contact mail, notification settings, and each switch stores its setting and takes effect.
    @Test
    public void settingsSwitchesStoreAndApply() {
        Config.myDB.addList(list("d", 1, 1));
        Config.myDB.addList(list("o", 0, 0));
        // Subscribes first so that the push switch has subscriptions to clear.
        Functions.resubscribeAllPush();
        MoreActivity more = open(MoreActivity.class, new Intent());

        tap(more, R.string.ui_contact);
        // The contact button starts a chooser, so the mail intent is carried in its EXTRA_INTENT.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + Config.app_mail, mail.getDataString());
        more.findViewById(R.id.button_notifications_settings).performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("link.dothis", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        more.findViewById(R.id.switch_comma_as_separator).performClick();
        assertTrue(Functions.tagLoadBool("enable_comma_as_separator"));
        // "d" was added first. Turning on status sort moves d, whose done value is 1, behind the
        // unfinished o.
        assertEquals("do", order());
        more.findViewById(R.id.switch_sort_tasks_by_status).performClick();
        assertEquals("od", order());
        View push = more.findViewById(R.id.switch_push_notification);
        // Turning push off empties the subscriptions. Turning it back on subscribes again to d,
        // the only list with a cloud value.
        push.performClick();
        assertTrue(Functions.tagLoadBool("disable_push"));
        assertEquals(0, Config.task_list_push_subscribed.size());
        push.performClick();
        assertTrue(Config.task_list_push_subscribed.containsKey("d"));

        more.findViewById(R.id.switch_enable_dark_mode).performClick();
        assertTrue(Functions.tagLoadBool("enable_dark_mode"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        idle(1);
        more.findViewById(R.id.switch_large_font).performClick();
        assertTrue(Functions.tagLoadBool("enable_large_font"));
        // Turning on large font starts MoreActivity again, and adjustFontSize returns a context
        // whose font scale is larger than the app's.
        assertEquals(MoreActivity.class.getName(), nextStarted().getComponent().getClassName());
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(Functions.adjustFontSize(app).getResources().getConfiguration().fontScale > app.getResources().getConfiguration().fontScale);
    }

    // Free shows the upgrade button and billing answers unpaid; premium hides it and lifts the 5-list limit.
    @Test
    public void premiumHidesUpgradeAndLiftsLimit() {
        MoreActivity more = open(MoreActivity.class, new Intent());
        // The label shows the version name and code together.
        assertEquals("v.1.8 (26)", text(more.getWindow().getDecorView(), R.id.label_app_version).toString());
        assertEquals(more.getString(R.string.text_free_version), text(more.getWindow().getDecorView(), R.id.label_app_type).toString());
        View upgrade = more.findViewById(R.id.button_upgrade_version);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        assertEquals(more.getString(R.string.text_error_no_billing), toast());

        // The screen is opened again after the flag is saved, so the new flag is read.
        Functions.tagSaveBool("is_premium_version", true);
        more = open(MoreActivity.class, new Intent());
        assertEquals(View.GONE, more.findViewById(R.id.button_upgrade_version).getVisibility());
        assertEquals(more.getString(R.string.text_premium_version), text(more.getWindow().getDecorView(), R.id.label_app_type).toString());
        // Setting the current month keeps the month count from restarting (see
        // monthCountsRestart), so five lists stay counted this month. Even so, the new-list button
        // opens the editor.
        Functions.tagSaveInt("m_tl_stat", Calendar.getInstance().get(Calendar.MONTH));
        Functions.tagSaveInt("m_tl_total", 5);
        tap(main(), R.string.ui_new_list);
        assertEquals(TasksEditActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // After a price drop the offer shows when the skip count reaches 0, once; then the count is 10.
    @Test
    public void priceDropOfferShowsOnCountdown() {
        // With the skip count at 1, the first launch shows nothing and the second shows the offer.
        // After that the flag is off and the count is 10, so a third launch adds no new dialog.
        Functions.tagSaveBool("show_adv_buy", true);
        Functions.tagSaveInt("m_tl_total", 1);
        Functions.tagSaveInt("count_skip_show_adv_buy", 1);
        main();
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity main = main();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The offer text is formatted with Config.price_always.
        assertEquals(main.getString(R.string.text_buy_pro_offer, Config.price_always), text(offer.getWindow().getDecorView(), android.R.id.message).toString());
        assertFalse(Functions.tagLoadBool("show_adv_buy"));
        assertEquals(10, Functions.tagLoadInt("count_skip_show_adv_buy"));
        main();
        assertSame(offer, ShadowDialog.getLatestDialog());
    }

    // The rate dialog shows on the 11th launch with lists and the count starts again; "never" hides it for good.
    @Test
    public void rateDialogOnEleventhLaunchUntilNever() {
        // A stored list, loaded into the lists array, is needed before the rate dialog can show.
        Config.myDB.addList(list("a", 0, 0));
        Functions.reloadListsArrayAndAdapter();
        // Ten launches raise the skip count to 10 without a dialog. The eleventh launch shows the
        // dialog and resets the count to 0.
        for (int launch = 1; launch <= 10; launch++) main();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(10, Functions.tagLoadInt("count_skip_rate_app"));
        main();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals(0, Functions.tagLoadInt("count_skip_rate_app"));
        // The negative button is the "never" choice. After it, even a count of 10 brings no new
        // dialog.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(1);
        assertTrue(Functions.tagLoadBool("hide_rate_app"));
        Functions.tagSaveInt("count_skip_rate_app", 10);
        main();
        assertSame(rate, ShadowDialog.getLatestDialog());
    }

    // Each of the 15 Dev buttons does what its handler says.
    @Test
    public void devButtonsDoTheirJobs() {
        Config.myDB.addList(list("a", 0, 0));
        Config.myDB.addTask(new DothisTask("a", "t1", "One", "", 0, 0, 0));
        // Adds 3 to the all-time total that the month-stat toast reports later.
        Functions.plusCountListsStats(3, 0);
        // Replaces the AsyncTask executor with one that drops each task, so background work
        // started by the buttons never runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        DevActivity dev = open(DevActivity.class, new Intent());
        ArrayList<Button> found = new ArrayList<>();
        buttons(dev.getWindow().getDecorView(), found);
        // The count includes every Button subclass in the layout.
        assertEquals(15, found.size());

        tap(dev, R.string.dev_del_all_lists);
        // After the delete buttons, getAllLists and getAllTasks give null rather than empty lists.
        assertNull(Config.myDB.getAllLists());
        tap(dev, R.string.dev_del_all_tasks);
        assertNull(Config.myDB.getAllTasks());
        tap(dev, R.string.dev_id);
        assertEquals(Functions.devId(), toast());
        tap(dev, R.string.dev_locale);
        assertTrue(toast().startsWith("configuration:") && toast().endsWith("resource:" + dev.getString(R.string.lang_code)));
        tap(dev, R.string.dev_mes_token);
        idle(1);
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), toast());
        tap(dev, R.string.dev_notify);
        assertEquals(1, shadowOf((NotificationManager) dev.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        tap(dev, R.string.dev_rate);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap(dev, R.string.dev_reset_last_sync_user);
        // 604800 seconds is 7 days, so the reset puts the last user sync at least a week back.
        assertTrue(Functions.tagLoadInt("last_sync_user") <= Functions.getTimestamp() - 604800);
        tap(dev, R.string.dev_reset_month_stat);
        assertEquals(0, Functions.tagLoadInt("m_tl_total"));
        tap(dev, R.string.dev_show_month_stat);
        // The month reset zeroed only the month counts. The all-time total of 3 from
        // plusCountListsStats remains.
        assertEquals("m_total:0 m_cloud:0 total:3  cloud:0", toast());
        tap(dev, R.string.dev_send_user_data);
        assertEquals("OK", toast());
        tap(dev, R.string.dev_show_sync);
        assertTrue(Config.dialog_sync.isShowing());
        tap(dev, R.string.dev_subs_topic);
        // Subscribing and then unsubscribing the test topic adds its key to
        // task_list_push_subscribed and then removes it.
        assertTrue(Config.task_list_push_subscribed.containsKey("test_subscribe"));
        tap(dev, R.string.dev_unsubs_topic);
        assertFalse(Config.task_list_push_subscribed.containsKey("test_subscribe"));
        tap(dev, R.string.dev_hello);
        idle(1);
        assertEquals(HelloActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
