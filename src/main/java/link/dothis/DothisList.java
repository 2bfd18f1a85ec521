/*
 * Data holder for one list, with package-visible fields and getter/setter pairs. The sync code in
 * Dothis loads an instance with Config.myDB.getList, changes its title or deleted flag, and writes
 * it back with updateList.
 */
package link.dothis;

public class DothisList {

    /**
     * Key for the list. It matches the server's list keys, each DothisTask.prefix of the list's
     * tasks, and Config.open_list_prefix for the open list.
     */
    String prefix;
    /**
     * Can be empty, in which case the tasks screen shows a gray placeholder.
     */
    String title;
    String title_alt;
    String secret;
    String token;

    int pry;
    int cloud;
    int owner;
    int modify;
    /**
     * Integer flag that sync_data sets to 1 when the server reports the list as deleted.
     */
    int deleted;
    int time_update;
    int item;
    int done;




    /**
     * The argument order differs from the field order: modify comes before cloud and owner.
     * Callers must pass pry, modify, cloud, owner, deleted in that sequence, or values land in the
     * wrong fields.
     */
    DothisList(String prefix_new, String title_new, String title_alt_new, String secret_new, String token_new, int pry_new, int modify_new, int cloud_new, int owner_new, int deleted_new, int time_update_new, int item_new, int done_new ){
        this.prefix = prefix_new;
        this.title = title_new;
        this.title_alt = title_alt_new;
        this.secret = secret_new;
        this.token = token_new;
        this.pry = pry_new;
        this.cloud = cloud_new;
        this.owner = owner_new;
        this.modify = modify_new;
        this.deleted = deleted_new;
        this.time_update = time_update_new;
        this.item = item_new;
        this.done = done_new;
    }

    public int getCloud() {
        return cloud;
    }

    public int getDeleted() {
        return deleted;
    }

    public int getDone() {
        return done;
    }

    public int getItem() {
        return item;
    }

    public int getModify() {
        return modify;
    }

    public int getOwner() {
        return owner;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getPry() {
        return pry;
    }

    public String getSecret() {
        return secret;
    }

    public int getTimeUpdate() {
        return time_update;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleAlt() {
        return title_alt;
    }

    public String getToken() {
        return token;
    }

    public void setCloud(int cloud) {
        this.cloud = cloud;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setDone(int done) {
        this.done = done;
    }

    public void setItem(int item) {
        this.item = item;
    }

    public void setModify(int modify) {
        this.modify = modify;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setPry(int pry) {
        this.pry = pry;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setTimeUpdate(int time_update) {
        this.time_update = time_update;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleAlt(String title_alt) {
        this.title_alt = title_alt;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
