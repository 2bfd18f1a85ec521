/*
 * Handles Firebase push messages. On an "all_tasks_completed" command it looks up the named list
 * in the local database and posts a notification with the list's title. The notification is
 * skipped when the app is in the foreground with that same list open.
 */
package link.dothis;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Functions.myLog("onMessageReceived() ");
        Functions.myLog("From: " + remoteMessage.getFrom());

        // Only data payloads are read.
        if (remoteMessage.getData().size() > 0) {

            Functions.myLog("Message data payload: " + remoteMessage.getData());

            //получаем сообщение
            Map<String, String> data_send = remoteMessage.getData();
            if (data_send != null && data_send.size() >= 1) {

                String cmd = "";
                String cmd_prefix = "";

                if (data_send.get("cmd") != null) {
                    cmd = data_send.get("cmd");
                }

                // The command is matched without regard to case; any other command is ignored.
                if ("all_tasks_completed".equalsIgnoreCase(cmd)) {

                    if (data_send.get("prefix") != null && data_send.get("prefix").length() >= 1) {

                        cmd_prefix = data_send.get("prefix");

                        // Notifies when the app is in the background, or when no list is open or a
                        // different list is open.
                        if (Dothis.isAppInBackground == true || (Config.open_list_prefix == null || !Config.open_list_prefix.equalsIgnoreCase(cmd_prefix))) {

                            DothisList sel_list = Config.myDB.getList(cmd_prefix);

                            if (sel_list != null) {

                                String notify_title = "";

                                // Falls back to the alternate title when the main title is empty.
                                if (sel_list.getTitle().length() > 0) {
                                    notify_title = sel_list.getTitle();
                                } else {
                                    notify_title = sel_list.getTitleAlt();
                                }

                                //пытаемся сделать уникальное число
                                int notify_id = 0;
                                // The same prefix always maps to the same id, so a repeat message
                                // replaces its earlier notification. When the absolute hash is 0,
                                // or stays negative (for the minimum int value), the current time
                                // in seconds is used instead.
                                int hashCode_abs = Math.abs(sel_list.getPrefix().hashCode());
                                if (hashCode_abs > 0) {
                                    notify_id = hashCode_abs;
                                } else {
                                    notify_id = (int) (new Date().getTime() / 1000L);
                                }

                                Functions.showNotification(getApplicationContext(), notify_id, notify_title, "");
                            }
                        }
                    }
                }
            }
        }

    }

}
