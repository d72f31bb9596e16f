/*
 * Holds one poll comment, tied to its poll by idPoll, with getters and no setters. compareTo
 * reverses date order, so sorting puts the newest comment first.
 */
package com.raldebex.madrid.models;

import java.util.Date;

// Un commentaire d'un sondage, les plus recents en premier
public class Comment implements Comparable<Comment> {

	private String id;
	private String idPoll;
	private String user;
	private String message;
	private Date date;
	private String link;

	public Comment(String id, String idPoll, String user, String message,
			Date date, String link) {
		this.id = id;
		this.idPoll = idPoll;
		this.user = user;
		this.message = message;
		this.date = date;
		this.link = link;
	}

	public String getId() {
		return id;
	}

	public String getIdPoll() {
		return idPoll;
	}

	public String getUser() {
		return user;
	}

	public String getMessage() {
		return message;
	}

	public Date getDate() {
		return date;
	}

	public String getLink() {
		return link;
	}

	/**
	 * Compares the other comment's date to this one's. A comment from day 3 therefore sorts before
	 * one from day 1. A null date on either side throws NullPointerException.
	 */
	public int compareTo(Comment other) {
		return other.date.compareTo(date);
	}
}
