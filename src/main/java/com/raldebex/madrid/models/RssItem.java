/*
 * Holds one news article as parsed from the feed: title, description, publication date, link, site
 * name and optional image URL. compareTo puts the newest article first.
 */
package com.raldebex.madrid.models;

import java.util.Date;

// Un article d'un site d'actualite, les plus recents en premier
public class RssItem implements Comparable<RssItem> {

	private String title;
	private String description;
	private Date pubDate;
	private String link;
	private String site;
	private String image;

	public RssItem(String title, String description, Date pubDate, String link,
			String site, String image) {
		this.title = title;
		this.description = description;
		this.pubDate = pubDate;
		this.link = link;
		this.site = site;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public String getLink() {
		return link;
	}

	public String getSite() {
		return site;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Reversed pubDate comparison, so a later article sorts before an earlier one. A null pubDate
	 * throws NullPointerException.
	 */
	public int compareTo(RssItem other) {
		return other.pubDate.compareTo(pubDate);
	}
}
