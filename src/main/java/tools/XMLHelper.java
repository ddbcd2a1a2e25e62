package tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML strings to DOM documents, streams to strings.
 */
public class XMLHelper {

	/**
	 * @return the parsed document, or null for a null, empty or malformed string
	 */
	public static Document getDomElement(String xml) {
		if (xml == null || xml.trim().length() == 0) return null;
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// DefaultHandler ignores recoverable errors and rethrows fatal ones, which end in null
			// here.
			db.setErrorHandler(new DefaultHandler());
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			return db.parse(is);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it; "" when it cannot be read.
	 */
	public static String convertStreamToString(InputStream is) {
		StringBuilder sb = new StringBuilder();
		// A null stream gives "" and has nothing to close.
		if (is == null) return "";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line, the last one included, ends in '\n', and "\r\n" endings become '\n'.
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			// A read error keeps the text read up to that point.
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return sb.toString();
	}
}
