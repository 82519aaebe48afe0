package com.selmetec.lichess.challenge.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The chess variant of a challenge, e.g. key "standard".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Variant {
	String key, name;

	public String getKey() {
		return key;
	}
	public String getName() {
		return name;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setName(String name) {
		this.name = name;
	}
}
