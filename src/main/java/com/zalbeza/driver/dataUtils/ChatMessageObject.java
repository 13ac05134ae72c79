/*
 * Holds one chat message (body, time, id and whether the passenger sent it); the values are set
 * once in the constructor and only read afterwards.
 */
package com.zalbeza.driver.dataUtils;

public class ChatMessageObject {
	private String body;
	private String time;
	private String id;
	private boolean isPassenger;
	
	public boolean isPassenger() {
		return isPassenger;
	}

	public String getId() {
		return id;
	}

	public String getTime() {
		return time;
	}
	
	public String getBody() {
		return body;
	}

	public ChatMessageObject(String body, String time,String id,boolean isPassenger) {
		super();
		this.body = body;
		this.time = time;
		this.id = id;
		this.isPassenger = isPassenger;
	}
}
