/*
 * Tests local list and task handling on the screens, with no server in play. addList writes lists
 * and tasks straight into Config.myDB, screen opens an activity for a prefix, and row reaches a
 * view inside a RecyclerView row. On the tasks screen, position 0 is the list header and 1 the
 * first task. After each click, idle runs the posted work; follow opens the screen the app last
 * started, so a flow can go on across screens. dialogText and answer read and press the latest
 * dialog, and results are read back through texts and compared with string resources via s.
 */
package link.dothis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppTestBase {

    /**
     * Arguments mirror the DothisList fields pry, cloud, owner and deleted, with the title always
     * "T". Each task's t_id is the prefix plus its index (for example "local0") and its position
     * is that index, so tests can address tasks by id.
     */
    static void addList(String prefix, int cloud, int owner, int pry, int deleted, String... texts) {
        Config.myDB.addList(new DothisList(prefix, "T", "", "", "", pry, 0, cloud, owner, deleted, 0, 0, 0));
        for (int i = 0; i < texts.length; i++) {
            Config.myDB.addTask(new DothisTask(prefix, prefix + i, texts[i], "", 0, 0, i));
        }
    }

    static <T extends Activity> T screen(Class<T> screen, String prefix) {
        // Stored as true before every screen this helper opens.
        Functions.tagSaveBool("show_long_click_info", true);
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("sel_prefix", prefix));
    }

    static View row(RecyclerView rows, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out, so the row
        // must be on screen.
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static List<String> texts(String prefix) {
        List<String> texts = new ArrayList<>();
        for (DothisTask task : Config.myDB.getAllTasksByPrefix(prefix)) texts.add(task.getText());
        return texts;
    }

    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is no longer showing, so a test can tell a question that is
        // up from one already answered or absent.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The idle lets the work posted by the button's action run before the test checks results.
        idle(1);
    }

    static String tapFirst(String prefix) {
        TasksActivity tasks = screen(TasksActivity.class, prefix);
        // Reset first, so the result is the toast of this tap alone, or null if none was shown.
        ShadowToast.reset();
        row(tasks.tasks, 1, R.id.task_layout).performClick();
        idle(1);
        return ShadowToast.getTextOfLatestToast();
    }

    static void editTask(TasksActivity tasks, String text) {
        // The long click shows the row menu, whose edit button opens the dialog with
        // input_task_text.
        row(tasks.tasks, 1, R.id.task_layout).performLongClick();
        row(tasks.tasks, 1, R.id.button_menu_task_edit).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_task_text)).setText(text);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    // Add button -> editor; title cut to 60, tasks one a line (and at commas when on) -> the new list opens
    @Test
    public void newListIsSavedAndOpens() throws Exception {
        // With commas as separators, "Milk, Bread\nEggs" yields three tasks, trimmed.
        Functions.tagSaveBool("enable_comma_as_separator", true);
        addList("a", 0, 1, 0, 0, "A");
        addList("b", 0, 1, 0, 0, "B");
        // Two lists already exist, so the new one must be the third (index 2) in getAllLists.
        screen(MainActivity.class, null).goAddTaskListClick(null);
        idle(1);
        TasksEditActivity edit = (TasksEditActivity) follow();
        // An empty sel_prefix is how the editor is opened for a new list.
        assertEquals("", edit.getIntent().getStringExtra("sel_prefix"));
        // 75 't' characters; the stored title must be cut to 60.
        edit.input_task_list_title.setText(new String(new char[75]).replace('\0', 't'));
        edit.input_tasks.setText("Milk, Bread\nEggs");
        edit.taskListEditOkClick(null);
        idle(1);
        TasksActivity tasks = (TasksActivity) follow();
        assertTrue(tasks.prefix.matches("[a-z0-9]{5,13}"));
        assertEquals(Arrays.asList("Milk", "Bread", "Eggs"), texts(tasks.prefix));
        assertEquals(60, Config.myDB.getList(tasks.prefix).getTitle().length());
        assertEquals(tasks.prefix, Config.myDB.getAllLists().get(2).getPrefix());
        // The month's count of new lists goes from unset to 1.
        assertEquals(1, Functions.tagLoadInt("m_tl_total"));
    }

    // Rules: 5 new lists this month without premium -> pro dialog, 4 -> editor; no tasks (only separators) -> toast,
    // nothing stored
    @Test
    public void newListLimitAndNoTasks() throws Exception {
        // Storing the current month as the stat month makes m_tl_total count for this month: 5 is
        // refused with the premium dialog and no screen started, while 4 opens the editor.
        Functions.tagSaveInt("m_tl_stat", Calendar.getInstance().get(Calendar.MONTH));
        Functions.tagSaveInt("m_tl_total", 5);
        MainActivity main = screen(MainActivity.class, null);
        main.goAddTaskListClick(null);
        idle(1);
        assertNull(nextStarted());
        assertEquals(s(R.string.text_month_total_premium_version), dialogText());
        Functions.tagSaveInt("m_tl_total", 4);
        main.goAddTaskListClick(null);
        idle(1);
        TasksEditActivity edit = (TasksEditActivity) follow();
        edit.input_task_list_title.setText("Title");
        // Turned on after the editor opened, yet still applied when ok is pressed.
        Functions.tagSaveBool("enable_comma_as_separator", true);
        // Only spaces, commas and a newline, so no task remains; the toast shows, nothing opens,
        // and getAllLists stays null.
        edit.input_tasks.setText(" ,\n, ");
        edit.taskListEditOkClick(null);
        idle(1);
        assertEquals(s(R.string.text_error_no_tasks_on_the_list), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertNull(Config.myDB.getAllLists());
    }

    // Editor from the tasks header; a kept text (any case) keeps t_id, done and comment; back saves a
    // local list, and asks instead of saving for an edited cloud list
    @Test
    public void editKeepsTasksWhoseTextStays() throws Exception {
        addList("local", 0, 1, 0, 0, "Milk", "Bread");
        Config.myDB.setTaskDoneAndComment("local0", 1, "ok");
        // Row 0 is the header, whose edit button opens the editor for this list.
        row(screen(TasksActivity.class, "local").tasks, 0, R.id.button_task_list_edit).performClick();
        idle(1);
        TasksEditActivity edit = (TasksEditActivity) follow();
        assertEquals("Milk\nBread", edit.input_tasks.getText().toString());
        // "milk" matches "Milk" regardless of case, so local0 keeps its id, done 1 and comment
        // "ok" with the new text. "Bread" is dropped and "Eggs" is added.
        edit.input_tasks.setText("milk\nEggs");
        edit.onBackPressed();
        idle(1);
        assertEquals(Arrays.asList("milk", "Eggs"), texts("local"));
        DothisTask kept = Config.myDB.getAllTasksByPrefix("local").get(0);
        assertEquals("local0", kept.getTId());
        assertEquals(1, kept.getDone());
        assertEquals("ok", kept.getComment());
        // Back on a local list saves and reopens the tasks screen.
        assertEquals(TasksActivity.class.getName(), nextStarted().getComponent().getClassName());

        // An owned cloud list: back only asks whether to leave unsaved, and the stored tasks stay
        // as they were.
        addList("cloud", 1, 1, 0, 0, "Milk");
        edit = screen(TasksEditActivity.class, "cloud");
        edit.input_tasks.setText("Tea");
        edit.onBackPressed();
        idle(1);
        assertEquals(s(R.string.text_question_cloud_list_is_not_saved), dialogText());
        assertEquals(Arrays.asList("Milk"), texts("cloud"));
    }

    // A tap toggles a local task's done flag, stored and shown with the check icon; a second tap undoes it
    @Test
    public void tapTogglesDone() {
        addList("local", 0, 1, 0, 0, "Milk", "Bread");
        TasksActivity tasks = screen(TasksActivity.class, "local");
        // The first pass expects done 1 with the check icon, and the second pass done 0 with the
        // dot; the second task is never touched.
        for (int done : new int[] {1, 0}) {
            row(tasks.tasks, 1, R.id.task_layout).performClick();
            idle(1);
            assertEquals(done, Config.myDB.getTaskByTId("local0").getDone());
            ImageView icon = (ImageView) row(tasks.tasks, 1, R.id.image_item_task_done);
            assertEquals(done == 1 ? R.drawable.ic_check : R.drawable.ic_dot, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals(0, Config.myDB.getTaskByTId("local1").getDone());
    }

    // Rules: view-only and deleted cloud lists refuse a tap; undoing a done task of a cloud list asks first
    @Test
    public void cloudTapRules() {
        // viewonly has pry 1 and another owner; gone is marked deleted; cloud is owned and its
        // task already done.
        addList("viewonly", 1, 0, 1, 0, "Milk");
        addList("gone", 1, 0, 0, 1, "Milk");
        addList("cloud", 1, 1, 0, 0, "Milk");
        Config.myDB.setTaskDoneAndComment("cloud0", 1, "ok");
        assertEquals(s(R.string.text_view_only), tapFirst("viewonly"));
        assertEquals(s(R.string.text_task_list_not_exist), tapFirst("gone"));
        // The sum is 0 only if neither refused tap changed its task.
        assertEquals(0, Config.myDB.getTaskByTId("viewonly0").getDone() + Config.myDB.getTaskByTId("gone0").getDone());
        // Undoing a done task of a cloud list shows a question first, and the task stays done
        // until it is answered.
        tapFirst("cloud");
        assertEquals(s(R.string.text_sure_you_want_to_cancel), dialogText());
        assertEquals(1, Config.myDB.getTaskByTId("cloud0").getDone());
    }

    // The row menu's edit dialog saves new text, empty text deletes the task; its delete button deletes one
    @Test
    public void rowMenuEditsAndDeletesTasks() throws Exception {
        addList("local", 0, 1, 0, 0, "A", "B", "C");
        editTask(screen(TasksActivity.class, "local"), "A2");
        assertEquals(Arrays.asList("A2", "B", "C"), texts("local"));
        // Each edit restarts the tasks screen, so the next step follows it. Empty text deletes the
        // first task, here A2.
        editTask((TasksActivity) follow(), "");
        assertEquals(Arrays.asList("B", "C"), texts("local"));
        TasksActivity tasks = (TasksActivity) follow();
        row(tasks.tasks, 1, R.id.task_layout).performLongClick();
        // The menu's delete removes the first task directly, leaving only C.
        row(tasks.tasks, 1, R.id.button_menu_task_delete).performClick();
        idle(1);
        assertEquals(Arrays.asList("C"), texts("local"));
    }

    // Rules: the last task stays (empty text toasts); a non-owner without modify may not edit or delete
    @Test
    public void rowMenuRefusals() {
        addList("one", 0, 1, 0, 0, "A");
        // With a single task, empty text is refused with the no-tasks toast instead of deleting
        // it.
        editTask(screen(TasksActivity.class, "one"), "");
        assertEquals(s(R.string.text_error_no_tasks_on_the_list), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("A"), texts("one"));
        // A cloud list not owned, and addList always passes modify 0, so neither menu button may
        // change it.
        addList("shared", 1, 0, 0, 0, "A", "B");
        TasksActivity tasks = screen(TasksActivity.class, "shared");
        for (int button : new int[] {R.id.button_menu_task_edit, R.id.button_menu_task_delete}) {
            ShadowToast.reset();
            row(tasks.tasks, 1, R.id.task_layout).performLongClick();
            row(tasks.tasks, 1, button).performClick();
            idle(1);
            assertEquals(s(R.string.text_error_editing_prohibited), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList("A", "B"), texts("shared"));
    }

    // A touch on a handle without a move, then dragging the 4th task by its handle to the top and onto the header stores D,A,B,C
    @Test
    public void dragHandleReordersTasks() {
        addList("local", 0, 1, 0, 0, "A", "B", "C", "D");
        TasksActivity tasks = screen(TasksActivity.class, "local");
        // Task B (position 2) is touched on its handle and released without any move; the order
        // must stay the same.
        RecyclerView.ViewHolder still = tasks.tasks.findViewHolderForAdapterPosition(2);
        still.itemView.findViewById(R.id.button_menu_task_move).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Config.tasks_adapter.onRowClear((TasksActivity.RecyclerViewAdapter.MyViewHolder) still);
        RecyclerView.ViewHolder holder = tasks.tasks.findViewHolderForAdapterPosition(4);
        holder.itemView.findViewById(R.id.button_menu_task_move).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // D moves one place per call, as a drag reports it, from 4 up to 0, the header's position.
        // The stored order D,A,B,C is checked after the release and an idle.
        Config.tasks_adapter.onRowMoved(4, 3);
        Config.tasks_adapter.onRowMoved(3, 2);
        Config.tasks_adapter.onRowMoved(2, 1);
        Config.tasks_adapter.onRowMoved(1, 0);
        Config.tasks_adapter.onRowClear((TasksActivity.RecyclerViewAdapter.MyViewHolder) holder);
        idle(1);
        assertEquals(Arrays.asList("D", "A", "B", "C"), texts("local"));
    }

    // Delete from the tasks header: no keeps the list, yes deletes it and its tasks and goes to Main
    @Test
    public void deleteFromTasksHeader() {
        // A loaded cloud list, not owned; its header delete asks first.
        addList("loaded", 1, 0, 0, 0, "A", "B");
        View delete = row(screen(TasksActivity.class, "loaded").tasks, 0, R.id.button_task_list_delete);
        delete.performClick();
        idle(1);
        // Answering no must keep the list.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(Config.myDB.getList("loaded"));
        delete.performClick();
        idle(1);
        assertEquals(s(R.string.text_question_delete_task_list), dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Yes removes the list and all its tasks (getAllTasksByPrefix then gives null) and goes to
        // the main screen.
        assertNull(Config.myDB.getList("loaded"));
        assertNull(Config.myDB.getAllTasksByPrefix("loaded"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // The editor's delete button and Main's row menu ask the same question
    @Test
    public void deleteAsksFromEditorAndMainMenu() {
        addList("local", 0, 1, 0, 0, "A");
        // The editor's own delete button shows the same question; no keeps the list.
        screen(TasksEditActivity.class, "local").findViewById(R.id.button_task_list_edit_delete).performClick();
        idle(1);
        assertEquals(s(R.string.text_question_delete_task_list), dialogText());
        answer(DialogInterface.BUTTON_NEGATIVE);
        MainActivity main = screen(MainActivity.class, null);
        // On the main screen a long click on the first list row shows its menu; the question from
        // its delete button is left unanswered, so the list remains.
        row(main.lists, 1, R.id.list_layout).performLongClick();
        row(main.lists, 1, R.id.button_menu_list_delete).performClick();
        idle(1);
        assertEquals(s(R.string.text_question_delete_task_list), dialogText());
        assertNotNull(Config.myDB.getList("local"));
    }
}
