/*
 * Serializable sound content wrapping one ChatAudio, which is null until set and must itself be
 * Serializable.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.obj.ChatAudio;

import java.io.Serializable;

public class ChatSound implements Serializable {
	private static final long serialVersionUID = 1L;

	private ChatAudio audio;

	public ChatAudio getAudio() {
		return audio;
	}

	public void setAudio(ChatAudio audio) {
		this.audio = audio;
	}

}
