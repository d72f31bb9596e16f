package com.raldebex.madrid.models;

// Un site d'actualite dont viennent les articles
public class Source {

	private String site;
	private String url;

	public Source(String site, String url) {
		this.site = site;
		this.url = url;
	}

	public String getSite() {
		return site;
	}
}
