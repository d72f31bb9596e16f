/*
 * Holds one match event tied to its match by matchRef. Only the minute is exposed, and it drives
 * the sort order.
 */
package com.raldebex.madrid.models;

// Un fait de match (but, carton, remplacement), trie par minute
public class Incident implements Comparable<Incident> {

	private Integer matchRef;
	private String type;
	private String info;
	private String player;
	private String playerOut;
	private Integer minute;
	private Integer team;

	public Incident(Integer matchRef, String type, String info, String player,
			String playerOut, Integer minute, Integer team) {
		this.matchRef = matchRef;
		this.type = type;
		this.info = info;
		this.player = player;
		this.playerOut = playerOut;
		this.minute = minute;
		this.team = team;
	}

	public Integer getMinute() {
		return minute;
	}

	/**
	 * Ascending by minute, so 10 sorts before 80. A null minute throws NullPointerException when
	 * sorted.
	 */
	public int compareTo(Incident other) {
		return minute.compareTo(other.minute);
	}
}
