package com.selmetec.lichess.chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selmetec.lichess.ResponseVO;

/**
 * One chat line of a game: who wrote it, the text and the room ("player" or "spectator").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Chat extends ResponseVO {
	String username, text, room;

	public String getUsername() {
		return username;
	}
	public String getText() {
		return text;
	}
	public String getRoom() {
		return room;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setRoom(String room) {
		this.room = room;
	}
}
