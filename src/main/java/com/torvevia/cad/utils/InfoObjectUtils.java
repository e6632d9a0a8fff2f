package com.torvevia.cad.utils;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.Iterator;

/**
 * Utility class to dump the contents of Business Objects SDK structures.
 */
public class InfoObjectUtils {

	/** Dump infoobjects to stdout. */
	public static void Dump(IInfoObjects infoObjects) {
		// Takes each element as an IInfoObject; any other element type makes the cast throw
		// ClassCastException.
		Iterator<?> it = infoObjects.iterator();
		while (it.hasNext()) {
			IInfoObject infoObject = (IInfoObject) it.next();
			Dump(infoObject);
		}
	}

	/** Dump IInfoObject to stdout. */
	public static void Dump(IInfoObject infoObject) {
		Dump(infoObject.properties(), 0);
	}

	/** Dump IProperties to stdout. */
	public static void Dump(IProperties props) {
		Dump(props, 0);
	}

	/** Dump IProperties to stdout, indenting nested properties by one space per level. */
	public static void Dump(IProperties props, int indent) {
		// Keys are integer property IDs, turned into readable names for the output.
		Iterator<Object> keys = props.keySet().iterator();
		while (keys.hasNext()) {
			// A property that fails to read or cast is skipped so the rest still print.
			try {
				Integer id = (Integer) keys.next();
				String name = PropertyIDs.idToName(id.intValue());
				IProperty prop = props.getProperty(id);
				Object value = prop.getValue();
				// Nested property bags print their name alone, then their children one space
				// deeper; a bag two levels down is indented two spaces.
				if (value instanceof IProperties) {
					for (int i = 0; i < indent; i++)
						System.out.print(' ');
					System.out.println(name);
					Dump((IProperties) value, indent + 1);
				} else {
					for (int i = 0; i < indent; i++)
						System.out.print(' ');
					System.out.println(name + " = " + value);
				}
			} catch (Throwable t) {
				// ignore exception
			}
		}
	}
}
