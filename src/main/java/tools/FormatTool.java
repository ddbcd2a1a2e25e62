/*
 * Turns a span of seconds into a short localized label that names only its largest nonzero unit.
 * It also rewrites marked-up text into HTML at three levels: with tag and mention links, without
 * links, or with only wrapper tags and literal "\n" removed.
 */
package tools;

import android.content.Context;

import tortevan.es.core.R;

public class FormatTool {

	/**
	 * Peels off units largest first, using 365-day years and 30-day months. For example, 90061
	 * gives day 1, hour 1, min 1 and sec 1, and returns "1 " plus the day string; zero returns "0
	 * " plus the second string.
	 */
	public static String getTimeElapsed(Context contex, long timespan) {
		int year = (int) (timespan / 31536000);

		int month = (int) ((timespan - 31536000 * year) / 2592000);
		int week = (int) ((timespan - 31536000 * year - 2592000 * month) / 604800);
		int day = (int) ((timespan - 31536000 * year - 2592000 * month - 604800
				* week) / 86400);
		int hour = (int) ((timespan - 31536000 * year - 2592000 * month
				- 604800 * week - 86400 * day) / 3600);
		int min = (int) ((timespan - 31536000 * year - 2592000 * month - 604800
				* week - 86400 * day - hour * 3600) / 60);
		int sec = (int) (timespan - 31536000 * year - 2592000 * month - 604800
				* week - 86400 * day - hour * 3600 - min * 60);

		if (year != 0) {
			return String.valueOf(year) + " " + contex.getString(R.string.year);
		} else if (month != 0) {
			return String.valueOf(month) + " "
					+ contex.getString(R.string.month);
		} else if (week != 0) {
			return String.valueOf(week) + " " + contex.getString(R.string.week);
		} else if (day != 0) {
			return String.valueOf(day) + " " + contex.getString(R.string.day);
		} else if (hour != 0) {
			return String.valueOf(hour) + " " + contex.getString(R.string.hour);
		} else if (min != 0) {
			return String.valueOf(min) + " " + contex.getString(R.string.min);
		} else if (sec != 0) {
			return String.valueOf(sec) + " " + contex.getString(R.string.sec);
		} else
			return "0 " + contex.getString(R.string.sec);
	}

	public static String PrepareHTML(String text) {
		String retText = text;
		// The greedy [\S\s]+ spans from the first opening tag to the last closing one, so only
		// those outer tags are removed.
		retText = retText.replaceAll("\\<u\\>([\\S\\s]+)\\</u\\>", "$1");
		retText = retText.replaceAll("\\<p\\>([\\S\\s]+)\\</p\\>", "$1");
		// A tag needs at least one letter, underscore or hyphen, so "#123" stays plain. $0 keeps
		// the leading space inside the link, and the link ends in #1 for hash tags or #0 for
		// mentions.
		retText = retText
				.replaceAll("(^|\\s)#(\\w*[a-zA-Z_-]+\\w*)",
						"<b><font color=\"#0088bb\"><a href=\"com.photon.search:$2#1\">$0</a></font></b>");
		retText = retText
				.replaceAll("(^|\\s)@(\\w*[a-zA-Z_-]+\\w*)",
						"<b><font color=\"#33ff11\"><a href=\"com.photon.search:$2#0\">$0</a></font></b>");
		retText = retText.replaceAll("\\{\\{([0-9]+)\\}\\}",
				"<img src=\"smile$1\"/>");
		// Removes a literal backslash followed by n, not a newline character.
		retText = retText.replaceAll("\\\\n", "");
		// The match is greedy, so bold runs from the first asterisk to the last.
		retText = retText.replaceAll("\\*([\\S\\s]+)\\*", "<b>$1</b>");

		return retText;
	}

	public static String PrepareHTMLforEditText(String text) {
		String retText = text;
		retText = retText.replaceAll("\\<u\\>([\\S\\s]+)\\</u\\>", "$1");
		retText = retText.replaceAll("\\<p\\>([\\S\\s]+)\\</p\\>", "$1");
		retText = retText.replaceAll("\\{\\{([0-9]+)\\}\\}",
				"<img src=\"smile$1\"/>");
		retText = retText.replaceAll("\\\\n", "");
		retText = retText.replaceAll("\\*([\\S\\s]+)\\*", "<b>$1</b>");

		return retText;
	}

	public static String PrepareClearHTML(String text) {
		String retText = text;
		retText = retText.replaceAll("\\<u\\>([\\S\\s]+)\\</u\\>", "$1");
		retText = retText.replaceAll("\\<p\\>([\\S\\s]+)\\</p\\>", "$1");
		retText = retText.replaceAll("\\\\n", "");

		return retText;
	}

}
