/*
 * Parses dealer entries from an XML resource into objects that hold a name, an address, a phone
 * number and coordinates. getResult walks the pull parser's events from its current position to
 * the end of the document. It builds one object for each concesionario start tag, reading
 * everything from that tag's attributes, and closes the parser once the end is reached.
 */
package com.telnoto.puntoevo.util;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A dealer, as listed in res/xml/concesionarios.
 */
public class Concesionario {

	public String nombre;
	public String direccion;
	public String telefono;
	public double latitude;
	public double longitude;

	/**
	 * Reads every concesionario element of the dealers' file.
	 */
	public ArrayList<Concesionario> getResult(XmlResourceParser xpp) throws XmlPullParserException, IOException {
		ArrayList<Concesionario> result = new ArrayList<Concesionario>();
		for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
			if (event == XmlPullParser.START_TAG && xpp.getName().equals("concesionario")) {
				Concesionario c = new Concesionario();
				c.nombre = xpp.getAttributeValue(null, "nombre");
				c.direccion = xpp.getAttributeValue(null, "direccion");
				c.telefono = xpp.getAttributeValue(null, "telefono");
				// If the latitude or longitude attribute is missing, parseDouble gets null and
				// throws, which ends the whole read. A missing name, address or phone number just
				// stays null.
				c.latitude = Double.parseDouble(xpp.getAttributeValue(null, "latitude"));
				c.longitude = Double.parseDouble(xpp.getAttributeValue(null, "longitude"));
				result.add(c);
			}
		}
		// The parser is closed here, so the caller can't read from it again after this call.
		xpp.close();
		return result;
	}
}
