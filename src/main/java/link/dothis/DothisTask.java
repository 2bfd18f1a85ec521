/*
 * Data holder for one task row. The sync code in Dothis builds these from server JSON and stores
 * them through Config.myDB.addTask after clearing the list's old tasks.
 */
package link.dothis;

public class DothisTask {

    /**
     * Prefix of the owning list. deleteTasksByPrefix removes tasks by this value.
     */
    String prefix;
    String t_id;
    String text;
    String comment;
    /**
     * 1 when done, 0 otherwise. The sync code keeps a comment only when this is 1.
     */
    int done;
    int time_update;
    /**
     * Position within the list as set during sync, counting from 0.
     */
    int item;

    DothisTask(String prefix_new, String t_id_new, String text_new, String comment_new, int done_new, int time_update_new, int item_new){

        this.prefix = prefix_new;
        this.t_id = t_id_new;
        this.text = text_new;
        this.comment = comment_new;
        this.done = done_new;
        this.time_update = time_update_new;
        this.item = item_new;
    }

    public String getComment() {
        return comment;
    }

    public int getDone() {
        return done;
    }

    public int getItem() {
        return item;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getTId() {
        return t_id;
    }

    public String getText() {
        return text;
    }

    public int getTimeUpdate() {
        return time_update;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDone(int done) {
        this.done = done;
    }

    public void setItem(int item) {
        this.item = item;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setTId(String t_id) {
        this.t_id = t_id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimeUpdate(int time_update) {
        this.time_update = time_update;
    }
}
