package com.talmeza.pojo;

/**
 * One media entry: its title, its content URI and the path of its file.
 */
public class Ringtone {
	private String displayName;
	private String url;
	private String data;

	public Ringtone(String displayName, String url, String data)
	{
		this.displayName = displayName;
		this.url = url;
		this.data = data;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getUrl() {
		return url;
	}

	public String getData() {
		return data;
	}
}
