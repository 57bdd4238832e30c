/*
 * Walks an XML pull parser from its current event to the end of the document, and for each type
 * element with both extension and mimetype attributes adds the lowercased extension and its MIME
 * type to a new MimeTypes table.
 */
package com.cyvato.android.util;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads res/xml/mimetypes.xml (&lt;type extension=".ext" mimetype="..."/&gt;) into a MimeTypes table.
 */
public class MimeTypeParser {

	public MimeTypes load(XmlResourceParser in) throws XmlPullParserException, IOException {
		MimeTypes types = new MimeTypes();
		int event = in.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG && "type".equals(in.getName())) {
				String extension = in.getAttributeValue(null, "extension");
				String mimetype = in.getAttributeValue(null, "mimetype");
				// Elements missing either attribute are skipped.
				if (extension != null && mimetype != null) {
					// MimeTypes.put keys by its first argument: ".ext" -> mimetype
					types.put(extension.toLowerCase(), mimetype);
				}
			}
			event = in.next();
		}
		return types;
	}
}
