package com.selmetec.lichess.challenge.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The challenger or the challenged user of a lichess challenge.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Player {
	String id, name;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
}
