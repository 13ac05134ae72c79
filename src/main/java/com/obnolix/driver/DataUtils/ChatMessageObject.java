/*
 * Holds one chat message as body, time and id strings plus an isPassenger flag; all four are set
 * only by the constructor and read through getters, with no setters.
 */
package com.obnolix.driver.DataUtils;

public class ChatMessageObject {
    private String body,time,id;
    private boolean isPassenger;

    public boolean isPassenger()
    {
        return isPassenger;
    }
    public String getId()
    {
        return id;
    }
    public String getTime()
    {
        return time;
    }
    public String getBody()
    {
        return body;
    }
    public ChatMessageObject(String body, String time, String id, boolean isPassenger) {
        this.body = body;
        this.time = time;
        this.id = id;
        this.isPassenger = isPassenger;
    }
}
