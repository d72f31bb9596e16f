/*
 * Downloads one page of club news as RSS XML over HTTPS, asking for the device language, and
 * parses it with DOM. Each item element becomes an RssItem. Missing children turn into null
 * through text(), and the image is the url attribute of the first enclosure, if there is one.
 * Parser setup and XML errors are rethrown wrapped in IOException, so callers handle a single
 * checked type.
 */
package com.raldebex.madrid.parsers;

import android.content.Context;

import com.raldebex.madrid.models.RssItem;
import com.raldebex.madrid.utils.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NewsParser {

	// / Recupere la page demandee du flux RSS des actualites du club
	public static List<RssItem> getArticles(Context context, int page)
			throws IOException {
		URL url = new URL(
				"https://api.example/secure/getNews?api_version=2&club=madrid&language="
						+ Util.getLanguage(context) + "&page=" + page);
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(url.openStream());
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}

		List<RssItem> items = new ArrayList<RssItem>();
		// getElementsByTagName searches all descendants, so items nested under channel are found.
		NodeList nodeList = doc.getDocumentElement().getElementsByTagName("item");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element item = (Element) nodeList.item(i);
			Element enclosure = (Element) item.getElementsByTagName("enclosure").item(0);
			// new Date(String) parses RFC 822 dates such as the feed's pubDate. An unparseable
			// date throws IllegalArgumentException, which is not wrapped in IOException.
			items.add(new RssItem(text(item, "title"), text(item, "description"),
					new Date(text(item, "pubDate")), text(item, "link"),
					text(item, "source"), enclosure == null ? null
							: enclosure.getAttribute("url")));
		}
		return items;
	}

	// / Texte d'un element de l'article, null s'il est absent
	private static String text(Element item, String name) {
		// Only the first matching descendant is used, and getTextContent joins all text nested
		// inside it.
		Element element = (Element) item.getElementsByTagName(name).item(0);
		return element == null ? null : element.getTextContent();
	}
}
