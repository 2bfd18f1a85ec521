package link.dothis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {

    // Rule: the progress stat "done/total (pct%)" and each list's stored done flag follow its tasks
    @Test
    public void progressStatAndListDoneFlag() {
        Config.myDB.refreshCountListStat();
        assertEquals("0/0 (0%)", Config.progress_stat);
        ListsTest.addList("shop", 0, 1, 0, 0, "A", "B", "C");
        Config.myDB.setTaskDoneAndComment("shop0", 1, "");
        assertStat("1/3 (33%)", 0);
        Config.myDB.setTaskDoneAndComment("shop1", 1, "");
        Config.myDB.setTaskDoneAndComment("shop2", 1, "");
        assertStat("3/3 (100%)", 1);
        Config.myDB.setTaskDoneAndComment("shop2", 0, "");
        assertStat("2/3 (67%)", 0);
    }

    static void assertStat(String stat, int list_done) {
        Functions.reloadListsArrayAndAdapter();
        assertEquals(stat, Config.progress_stat);
        assertEquals(list_done, Config.myDB.getList("shop").getDone());
    }

    // Rule: the month counts restart when m_tl_stat is another month; the all-time counts keep growing
    @Test
    public void monthCountsRestart() {
        int month = Calendar.getInstance().get(Calendar.MONTH);
        Functions.tagSaveInt("m_tl_stat", (month + 1) % 12);
        Functions.tagSaveInt("m_tl_total", 5);
        Functions.tagSaveInt("m_tl_cloud", 2);
        Functions.tagSaveInt("tl_total", 10);
        Functions.tagSaveInt("tl_cloud", 3);
        Functions.plusCountListsStats(1, 0);
        Functions.plusCountListsStats(1, 1);
        assertEquals(month, Functions.tagLoadInt("m_tl_stat"));
        assertEquals(2, Functions.tagLoadInt("m_tl_total"));
        assertEquals(1, Functions.tagLoadInt("m_tl_cloud"));
        assertEquals(12, Functions.tagLoadInt("tl_total"));
        assertEquals(4, Functions.tagLoadInt("tl_cloud"));
    }

    // Rule: list ids are 5-13 lower-case letters or digits (a typed code is lower-cased), and differ
    @Test
    public void listIdShape() {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            String id = Functions.gen_list_id();
            assertTrue(id, id.matches("[a-z0-9]{5,13}"));
            ids.add(id);
        }
        assertEquals(100, ids.size());
    }

    // Rule: one task a line, trimmed, empty lines dropped; commas split only with the setting on
    @Test
    public void tasksFromText() {
        String text = " Milk \n\n  a, b\r\nc ,\n ";
        assertArrayEquals(new String[] {"Milk", "a, b", "c ,"}, Functions.getTasksArrayFromTextList(text));
        Functions.tagSaveBool("enable_comma_as_separator", true);
        assertArrayEquals(new String[] {"Milk", "a", "b", "c"}, Functions.getTasksArrayFromTextList(text));
    }

    // Rule: saving a list stores its tasks in order and a title_alt of the first 30 characters of their texts
    @Test
    public void saveTaskListTitleAlt() {
        ListsTest.addList("shop", 0, 1, 0, 0);
        ArrayList<DothisTask> tasks = new ArrayList<>();
        for (String text : new String[] {"Buy milk", "Call the plumber", "Pay rent"}) {
            tasks.add(new DothisTask("shop", text, text, "", 0, 0, 9));
        }
        Functions.saveTaskList(Config.myDB.getList("shop"), tasks);
        assertEquals("Buy milk Call the plumber Pay ", Config.myDB.getList("shop").getTitleAlt());
        assertEquals("Pay rent", Config.myDB.getAllTasksByPrefix("shop").get(2).getText());
        Functions.saveTaskList(Config.myDB.getList("shop"), new ArrayList<>(tasks.subList(0, 2)));
        assertEquals("Buy milk Call the plumber", Config.myDB.getList("shop").getTitleAlt());
    }
}
