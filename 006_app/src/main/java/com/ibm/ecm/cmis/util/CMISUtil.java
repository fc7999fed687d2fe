package com.ibm.ecm.cmis.util;

import java.util.List;

import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyHtml;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyId;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyString;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyUri;

/**
 * Escaping of the text values of CMIS properties that XML 1.0 cannot carry. The marshaller and
 * unmarshaller listeners call these for every object when the setting
 * cmis.escapeUnsafeStringCharacters is on. A character that is not allowed in XML 1.0 (control
 * characters other than tab, line feed and carriage return, U+FFFE, U+FFFF and unpaired
 * surrogates) is written as backslash, u and four hex digits; a backslash is written as two
 * backslashes, so that unescaping gives back the original text.
 */
public class CMISUtil
{
	/** Escapes the values of a string-valued property; other objects are left alone. */
	public static void escapeProperty(Object source)
	{
		List<String> values = stringValues(source);
		if (values != null)
		{
			for (int i = 0; i < values.size(); i++)
			{
				values.set(i, escape(values.get(i)));
			}
		}
	}

	/** Reverses escapeProperty on the values of a string-valued property. */
	public static void unescapeProperty(Object target)
	{
		List<String> values = stringValues(target);
		if (values != null)
		{
			for (int i = 0; i < values.size(); i++)
			{
				values.set(i, unescape(values.get(i)));
			}
		}
	}

	private static List<String> stringValues(Object o)
	{
		if (o instanceof CmisPropertyString)
			return ((CmisPropertyString) o).getValue();
		if (o instanceof CmisPropertyId)
			return ((CmisPropertyId) o).getValue();
		if (o instanceof CmisPropertyHtml)
			return ((CmisPropertyHtml) o).getValue();
		if (o instanceof CmisPropertyUri)
			return ((CmisPropertyUri) o).getValue();
		return null;
	}

	public static String escape(String s)
	{
		if (s == null)
			return null;
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			boolean pairedSurrogate = Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))
					|| Character.isLowSurrogate(c) && i > 0 && Character.isHighSurrogate(s.charAt(i - 1));
			if (c == '\\')
			{
				b.append("\\\\");
			}
			else if ((c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == 0xFFFE || c == 0xFFFF
					|| (Character.isSurrogate(c) && !pairedSurrogate))
			{
				b.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				b.append(c);
			}
		}
		return b.toString();
	}

	public static String unescape(String s)
	{
		if (s == null || s.indexOf('\\') < 0)
			return s;
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				char n = s.charAt(i + 1);
				if (n == '\\')
				{
					b.append('\\');
					i++;
					continue;
				}
				if (n == 'u' && i + 5 < s.length())
				{
					try
					{
						b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
						i += 5;
						continue;
					}
					catch (NumberFormatException e)
					{
						// not an escape: keep the text as it is
					}
				}
			}
			b.append(c);
		}
		return b.toString();
	}
}
