package com.ibm.ecm.cmis.app.servlet;

import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for parsing HTTP request headers; the private constructor keeps the class from
 * being instantiated.
 */
public class HttpHeaderFieldParser {
	private HttpHeaderFieldParser() {	
	}
	
	
	/**
	 * Parses the 'accept' header value.
	 * The accept value format is:
	 * accept = 1#( media-range [ accept-params ] )
	 *
	 * See: RFC 2616
	 *
	 * @param acceptHeader value of the 'accept' header.
	 * @return a list of acceptable media types (with associated q values) or null if the header is missing
	 */
	public static List<AcceptValue> parseAccept(String acceptHeader) {
		
		// A missing or blank header returns null rather than an empty list, so
		// isMediaTypeAcceptable can treat it as "anything is acceptable".
		if (acceptHeader == null || acceptHeader.trim().isEmpty()) {
			return null;
		}

		// A header of only commas splits to an empty array and yields an empty list, which then
		// matches no media type.
		String[] entries = acceptHeader.split(",");
		ArrayList<AcceptValue> ls = new ArrayList<AcceptValue>(entries.length);

		for (String entry : entries) {
			// Splits off the q parameter and tolerates spaces around ';', 'q' and '=', e.g.
			// "text/html ; q = 0.5" gives ["text/html", "0.5"].
			String[] params = entry.split(" *; *q *= *");

			String type = params[0].trim().toLowerCase();
			if (!type.isEmpty()) {
				
				// The type may still carry one media-type parameter before q, such as
				// "text/html;level=1"; a second ';' is rejected.
				int count = 0;
				for (int i = 0; i < type.length(); i++) {
					if (type.charAt(i) == ';') {
						count++;
						if (count > 1) {
							throw new InvalidArgumentException(
									MessageIds.MessageIdEnum.INVALID_HEADER_VALUE_2,
									new Object[] { "application/cmisatom+xml", type }
									);
						}
					}
				}

				if (params.length > 1) {
					
					// Anything after q is cut at the first ';', e.g. "0.5;ext=1" leaves "0.5".
					String qParam = params[1];
					//  remove accept extensions if present
					int index = qParam.indexOf(';');
					if (index != -1) {
						qParam = qParam.substring(0, index);
					}
					
					try {
						float quality = Float.valueOf(qParam);
						// q must lie in (0, 1]. Zero is rejected as invalid here, not recorded as
						// "not acceptable".
						if (quality > 1.0F || quality <= 0.0F) {
							throw new InvalidArgumentException(
									MessageIds.MessageIdEnum.INVALID_HEADER_VALUE_2,
									new Object[] { "application/cmisatom+xml", qParam }
									);
						}
						ls.add(new AcceptValue(type, quality)); 
					} catch (NumberFormatException e) {
						// A non-numeric q is reported with the same message as an out-of-range
						// one.
						throw new InvalidArgumentException(
								MessageIds.MessageIdEnum.INVALID_HEADER_VALUE_2,
								new Object[] { "application/cmisatom+xml", qParam }
								);
					}
					
				} else {
					// An entry without q gets the default quality 1.0.
					ls.add(new AcceptValue(type, 1.0F));
				}
			}
		}
		
		return ls;
	}
	
	
	/**
	 * Parses the 'range' header value.
	 * The 'range' header format is:
	 * Range = "Range" ":" ranges-specifier
	 * ranges-specifier = byte-ranges-specifier
     * byte-ranges-specifier = bytes-unit "=" byte-range-set
     * byte-range-set  = 1#( byte-range-spec | suffix-byte-range-spec )
     * byte-range-spec = ( first-byte-pos ) "-" last-byte-pos ]
     * first-byte-pos  = 1*DIGIT
     * last-byte-pos   = 1*DIGIT
	 *
	 * See RFC 2616
	 *
	 * @param rangeHeader header value
	 * @return the parsed header value or null if invalid or the header is missing 
	 */
	public static List<RangeValue> parseRange(String rangeHeader) {
		if (rangeHeader == null) {
			return null;
		}
		
		rangeHeader = rangeHeader.trim();
		if (rangeHeader.isEmpty()) {
			return null;
		}
		
		//  byte-ranges-specifier = bytes-unit "=" byte-range-set
		String[] rangeSpecifier = rangeHeader.split(" *= *", 2);
		// Only the "bytes" unit is supported; any other unit returns null, just like a malformed
		// header.
		if (rangeSpecifier.length != 2 || !rangeSpecifier[0].equalsIgnoreCase("bytes")) {
			return null;
		}
		
		//  byte-range-set
		String[] rangeSet = rangeSpecifier[1].split(" *, *");
		if (rangeSet.length < 1) {
			return null;
		}
		List<RangeValue> rangeValues = new ArrayList<RangeValue>(rangeSet.length);
		
		try {
			for (int i = 0; i < rangeSet.length; i++) {
				//  byte-range-spec
				String[] rangeSpec = rangeSet[i].split("-");
				
				long startPos;
				long endPos;
				if (rangeSpec.length == 1) {
					//  first-byte-pos "-" (open ended, up to the end of the representation)
					startPos = Long.valueOf(rangeSpec[0]);
					if (startPos < 0) {
						return null;
					}
					rangeValues.add(new RangeValue(startPos));
				} else if (rangeSpec.length == 2) {
					//  first-byte-pos "-" last-byte-pos
					if (rangeSpec[0] == null || rangeSpec[0].isEmpty()) {
						//  suffix-byte-range-spec = "-" suffix-length
						startPos = RangeValue.UNDEFINED;
					} else {
						startPos = Long.valueOf(rangeSpec[0]);
						if (startPos < 0) {
							return null;
						}
					}
					endPos = Long.valueOf(rangeSpec[1]);
					// Rejects reversed ranges such as "500-100". A single bad spec discards the
					// whole header, not just that entry.
					if (endPos < startPos || endPos < 0) {
						return null;
					}
					rangeValues.add(new RangeValue(startPos, endPos));
				} else {
					return null;
				}
			}
		} catch (NumberFormatException e) {
			//  malformed range value
			return null;
		}
		
		return rangeValues;
	}
	
	
	/**
	 * Checks if the given media type is acceptable according the given 'accept' header value.
	 *
	 * @param acceptHeader value of the 'accept' http header
	 * @param mediaType the media type to check the acceptability of
	 * @return true if the header is missing or the media type is acceptable,
	 *         false if there is no match in the 'accept' header.
	 */
	public static boolean isMediaTypeAcceptable(String acceptHeader, String mediaType) {
		// An invalid q value throws out of parseAccept and is not turned into false.
		List<AcceptValue> ls = parseAccept(acceptHeader);
		
		if (ls == null) {
			//  accept header is missing, any media type is acceptable
			return true;
		}
		
		// q values are not weighed here; any listed entry that matches counts.
		for (AcceptValue accept : ls) {
			if (accept.sameMediaType(mediaType)) {
				return true;
			}
		}
		
		return false;
	}
}
