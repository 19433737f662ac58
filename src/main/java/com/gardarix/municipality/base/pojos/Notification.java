/*
 * One list entry as Gson reads it: the server's date string, left unformatted for
 * DateUtils.parseDate, plus its content under "notification_content".
 */
package com.gardarix.municipality.base.pojos;

import com.google.gson.annotations.SerializedName;

public class Notification {
    private String date;
    @SerializedName("notification_content")
    private News notificationContent;

    public String getDate() {
        return date;
    }

    public News getNotificationContent() {
        return notificationContent;
    }
}
