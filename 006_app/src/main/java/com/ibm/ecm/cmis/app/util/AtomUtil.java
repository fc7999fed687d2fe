/*
 * Converts between plain Java values and the JAXB-bound Atom, AtomPub and CMIS REST types used
 * when reading requests and building responses. Static factory methods wrap dates, names, text,
 * ids, links and service collections into those types. The deserialize methods read an input
 * stream with the shared unmarshaller from CmisSingletonMarshaller and return the bound value, or
 * null when unmarshalling fails. The two content-stream builders turn either an entry's
 * cmisra:content or its atom:content, or a caller's stream, into a CmisContentStreamType with MIME
 * type, data handler and length. The only shared state is the static logger and restatom
 * ObjectFactory.
 */
package com.ibm.ecm.cmis.app.util;

import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.util.InputStreamDataSource;
import com.ibm.ecm.integration.common.util.EncodingUtil;
import com.ibm.ecm.integration.common.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisAccessControlListType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisAllowableActionsType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisProperty;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyBoolean;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDateTime;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDecimal;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyHtml;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyId;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyInteger;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyString;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyUri;
import org.oasis_open.docs.ns.cmis.core._200908.CmisQueryType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;
import org.oasis_open.docs.ns.cmis.messaging._200908.CmisContentStreamType;
import org.oasis_open.docs.ns.cmis.restatom._200908.CmisContentType;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumCollectionType;
import org.oasis_open.docs.ns.cmis.restatom._200908.ObjectFactory;
import org.w3._2005.atom.AtomDateConstruct;
import org.w3._2005.atom.AtomPersonConstruct;
import org.w3._2005.atom.AtomTextConstruct;
import org.w3._2005.atom.Content;
import org.w3._2005.atom.EntryType;
import org.w3._2005.atom.FeedType;
import org.w3._2005.atom.Id;
import org.w3._2005.atom.Link;
import org.w3._2007.app.AppCollectionType;
import org.w3._2007.app.AppServiceType;
import org.w3c.dom.Element;

/**
 * Holds only static helpers and keeps no per-call state, so its methods can be called in any
 * order.
 */
public class AtomUtil {
	private static Log logger = LogFactory.getLog(AtomUtil.class);

	/**
	 * Restatom element factory, shared across calls; getServiceCollection uses it to build the
	 * cmisra:collectionType extension element.
	 */
	private static ObjectFactory raFactory = new ObjectFactory();

	/**
	 * Returns the first value of a single- or multi-valued property as a string, or null when p is
	 * null, its value list is null or empty, or its subclass matches no branch. For an integer
	 * property holding [42, 7] the result is "42". Date-times come back in the
	 * XMLGregorianCalendar lexical form.
	 */
	public static String getSingleCmisPropAsString(CmisProperty p) {
		String value = null;
		if (p != null) {
			if (p instanceof CmisPropertyId) {
				CmisPropertyId pid = (CmisPropertyId) p;
				List listTemp = pid.getValue();
				if (listTemp != null && listTemp.size() > 0) {
					value = (String) pid.getValue().get(0);
				}
			} else if (p instanceof CmisPropertyBoolean) {
				CmisPropertyBoolean pid = (CmisPropertyBoolean) p;
				List listTemp = pid.getValue();
				if (listTemp != null && listTemp.size() > 0) {
					value = ((Boolean) pid.getValue().get(0)).toString();
				}
			} else if (p instanceof CmisPropertyDateTime) {
				CmisPropertyDateTime pid = (CmisPropertyDateTime) p;
				List listTemp = pid.getValue();
				if (listTemp != null && listTemp.size() > 0) {
					value = ((XMLGregorianCalendar) pid.getValue().get(0)).toString();
				}
			} else if (p instanceof CmisPropertyDecimal) {
				CmisPropertyDecimal pid = (CmisPropertyDecimal) p;
				List listTemp = pid.getValue();
				if (listTemp != null && listTemp.size() > 0) {
					value = ((BigDecimal) pid.getValue().get(0)).toString();
				}
			} else if (p instanceof CmisPropertyHtml) {
				// The HTML branch does not read a value list; it prefixes the property object's
				// own toString(), so the text depends on that class rather than on a stored value.
				value = "HTML Value: " + p.toString();
			} else if (p instanceof CmisPropertyInteger) {
				CmisPropertyInteger pid = (CmisPropertyInteger) p;
				List listTemp = pid.getValue();
				if (listTemp != null && listTemp.size() > 0) {
					value = ((BigInteger) pid.getValue().get(0)).toString();
				}
			} else if (p instanceof CmisPropertyString) {
				CmisPropertyString pid = (CmisPropertyString) p;
				List listTemp = pid.getValue();
				if (listTemp != null && listTemp.size() > 0) {
					value = ((String) pid.getValue().get(0)).toString();
				}
			} else if (p instanceof CmisPropertyUri) {
				CmisPropertyUri pid = (CmisPropertyUri) p;
				List listTemp = pid.getValue();
				if (listTemp != null && listTemp.size() > 0) {
					value = ((String) pid.getValue().get(0)).toString();
				}
			}
		}
		return value;
	}

	/**
	 * A null date yields a construct with no value set. Otherwise the date is placed in a
	 * GregorianCalendar in the default time zone before conversion. If the DatatypeFactory cannot
	 * be created, the stack trace is printed and the construct is still returned, without a value.
	 */
	public static AtomDateConstruct createAtomDateConstruct(Date d) {
		AtomDateConstruct adc = new AtomDateConstruct();
		if (d == null) {
			return adc;
		}
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(d);
		try {
			adc.setValue(DatatypeFactory.newInstance().newXMLGregorianCalendar(c));
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
		}
		return adc;
	}

	/**
	 * Unlike the Date overload, an unparseable or null string does not give an empty construct:
	 * when StringUtil.convertStringToDate returns null, the calendar keeps the time it was created
	 * with, so the construct carries the current time.
	 */
	public static AtomDateConstruct createAtomDateConstruct(String dateToParse) {
		AtomDateConstruct adc = new AtomDateConstruct();
		Date d = StringUtil.convertStringToDate(dateToParse);
		GregorianCalendar c = new GregorianCalendar();
		if (d != null) {
			c.setTime(d);
		}
		try {
			adc.setValue(DatatypeFactory.newInstance().newXMLGregorianCalendar(c));
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
		}
		return adc;
	}

	public static AtomPersonConstruct createAtomPersonConstruct(String name) {
		AtomPersonConstruct apc = new AtomPersonConstruct();
		apc.setName(name);
		return apc;
	}

	/**
	 * A null type leaves the type attribute unset; the title is appended as the first item of the
	 * construct's mixed content list.
	 */
	public static AtomTextConstruct createAtomTextConstruct(String title, String type) {
		AtomTextConstruct atc = new AtomTextConstruct();
		if (type != null) {
			atc.setType(type);
		}
		atc.getContent().add(title);
		return atc;
	}

	/**
	 * Content from cmisra:content takes precedence; atom:content is read only when the entry has
	 * no cmisra:content. Either way the filename is set first, and a missing media type leaves the
	 * result with only the filename. The stored length is the byte count of what the stream
	 * returns, not the length of the XML text.
	 */
	public static CmisContentStreamType createContentStreamType(EntryTypeHelper wrapper, String name) {
		CmisContentStreamType c = new CmisContentStreamType();

		c.setFilename(name);
		CmisContentType cmisContent = wrapper.getCmisContent();
		InputStream is = null;
		if (cmisContent != null) {
			String type = cmisContent.getMediatype();

			if (type != null) {
				c.setMimeType(type);

				// Base64 text is required here regardless of media type, because cmisra:content
				// carries encoded bytes.
				if (cmisContent.getBase64().length() > 0) {
					String sTemp = cmisContent.getBase64();
					int sLength = sTemp.length();

					if (sLength > 0) {
						byte[] decodedContent = EncodingUtil.decodeBase64(sTemp);
						// A null result from decodeBase64 is taken as invalid encoding; the error
						// carries the encoded character count and the media type.
						if (decodedContent == null) {
							throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ENCODED_CONTENT_2,
								new Object[] { Integer.valueOf(sLength), type });
						}
						// Length switches to the decoded size; an 8-character base64 value ending
						// in one '=' decodes to 5 bytes, so 5 is stored, not 8.
						sLength = decodedContent.length;
						is = new ByteArrayInputStream(decodedContent);

						c.setStream(new DataHandler(new InputStreamDataSource(is, type)));

						c.setLength(BigInteger.valueOf(sLength));
					}
				}
			}
		} else if (wrapper.getContent() != null) {
			Content gc = wrapper.getContent();
			String type = null;

			// Only the first entry of the type attribute list is used.
			if (gc.getType() != null && gc.getType().size() > 0) {
				type = (String) gc.getType().get(0);
			}

			if (type != null) {
				boolean isText = false;

				if (type.equalsIgnoreCase("text")) {
					c.setMimeType("text/plain");
					isText = true;
				} else if (type.equalsIgnoreCase("html")) {
					c.setMimeType("text/html");
					isText = true;
				} else if (type.equalsIgnoreCase("xhtml")) {
					c.setMimeType("text/xhtml");
					isText = true;
				} else if (type.toLowerCase().startsWith("text/")) {
					c.setMimeType(type);
					isText = true;
				} else if (type.endsWith("+xml") || type.endsWith("/xml")) {
					c.setMimeType(type);
					isText = true;
				} else {
					c.setMimeType(type);
				}
				// An empty content list or an empty first string leaves stream and length unset.
				if (gc.getContent().size() > 0) {
					String sTemp = (String) gc.getContent().get(0);
					int sLength = sTemp.length();

					if (sLength > 0) {
						if (isText) {
							// getBytes uses the platform default charset, so the byte count
							// depends on it; "é" is 2 bytes in UTF-8 but 1 in ISO-8859-1.
							byte[] textBytes = sTemp.getBytes();
							sLength = textBytes.length;
							is = new ByteArrayInputStream(textBytes);
							c.setStream(new DataHandler(new InputStreamDataSource(is, type)));
						} else {
							byte[] decodedContent = EncodingUtil.decodeBase64(sTemp);
							if (decodedContent == null) {
								throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ENCODED_CONTENT_2,
									new Object[] { Integer.valueOf(sLength), type });
							}
							sLength = decodedContent.length;
							is = new ByteArrayInputStream(decodedContent);

							c.setStream(new DataHandler(new InputStreamDataSource(is, type)));
						}

						// For text this is the byte count of the encoded sTemp. For decoded content it is
						// the byte count set above.
						c.setLength(BigInteger.valueOf(sLength));
					}
				}

			}
		}

		return c;
	}

	/**
	 * Wraps an existing stream without reading it. The caller's length is stored as given and is
	 * not checked against the stream. A null mimeType sets only the filename and leaves stream,
	 * MIME type and length unset.
	 */
	public static CmisContentStreamType createContentStreamType(InputStream is, String name, String mimeType,
			int length) {
		CmisContentStreamType c = new CmisContentStreamType();
		String type = mimeType;
		c.setFilename(name);

		if (type != null) {
			c.setMimeType(type);
			c.setStream(new DataHandler(new InputStreamDataSource(is, type)));

			c.setLength(BigInteger.valueOf(length));
		}

		return c;
	}

	public static Id createIdConstruct(String id) {
		Id i = new Id();
		i.setContent(id);
		return i;
	}

	/**
	 * Shortcut for a link with only rel and href; type, title and length are passed as null.
	 */
	public static Link createLinkElement(String rel, String url) {
		return createLinkElement(rel, url, null, null, null);
	}

	/**
	 * Null arguments are stored as null, and JAXB leaves null attributes out of the XML.
	 */
	public static Link createLinkElement(String rel, String href, String type, String title, String length) {
		Link l = new Link();
		l.setHref(href);
		l.setRel(rel);
		l.setType(type);
		l.setLength(length);
		l.setTitle(title);
		return l;
	}

	public static Link createLinkElement(String rel, String href, String type, String title, String length,
			CmisId id) {
		Link l = new Link();
		l.setHref(href);
		l.setRel(rel);
		l.setType(type);
		l.setLength(length);
		l.setTitle(title);
		// The CMIS id is attached as an extra cmisra:id attribute in the restatom namespace, using
		// CmisId.toString() as its text.
		if (id != null) {
			l.getOtherAttributes().put(
				new QName("http://docs.oasis-open.org/ns/cmis/restatom/200908/", "id"),
					id.toString());
		}
		return l;
	}

	public static Link createLinkElement(String rel, String href, String type, String title, String length,
			EnumBaseObjectTypeIds id) {
		Link l = new Link();
		l.setHref(href);
		l.setRel(rel);
		l.setType(type);
		l.setLength(length);
		l.setTitle(title);
		// The enum overload writes value(), the schema's lexical form of the base type id, into
		// the same cmisra:id attribute.
		if (id != null) {
			l.getOtherAttributes().put(
				new QName("http://docs.oasis-open.org/ns/cmis/restatom/200908/", "id"),
					id.value());
		}
		return l;
	}

	/**
	 * Scans the extension elements under cmisra:content for one whose qualified node name equals
	 * "chemistry:filename" ignoring case, so the prefix itself must be "chemistry". Any exception
	 * during the scan, such as a ClassCastException from a list item that is not a DOM Element, is
	 * logged at error level and leaves the result false.
	 */
	public static boolean containsChemistryFilename(EntryTypeHelper wrapper) {
		boolean contain = false;
		try {
			CmisContentType cmisContent = wrapper.getCmisContent();
			if (cmisContent != null) {
				List<Object> list;
				if (cmisContent.getAny() != null) {
					list = cmisContent.getAny();
					for (int i = 0; i < list.size(); i++) {
						Element e = (Element) list.get(i);
						if (e.getNodeName().equalsIgnoreCase("chemistry:filename")) {
							contain = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("chemistry:filename extension is only supported on WebSphere. Error:" + e.getMessage());
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("check if contains chemistry:filename: contain=" + contain);
		}
		return contain;
	}

	/**
	 * Returns the text of the first child of the first matching chemistry:filename element, or the
	 * empty string when none is found. A matching element with no child is skipped and the search
	 * continues. Exceptions are logged and leave the result at "".
	 */
	public static String getChemistryFilename(EntryTypeHelper wrapper) {
		String filename = "";
		try {
			CmisContentType cmisContent = wrapper.getCmisContent();
			if (cmisContent != null) {
				List<Object> list;
				if (cmisContent.getAny() != null) {
					list = cmisContent.getAny();
					for (int i = 0; i < list.size(); i++) {
						Element e = (Element) list.get(i);
						if (e.getNodeName().equalsIgnoreCase("chemistry:filename")) {
							if (e.getFirstChild() != null) {
								filename = e.getFirstChild().getTextContent();
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("chemistry:filename extension is only supported on WebSphere. Error:" + e.getMessage());
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("getChemistryFilename() returns  " + filename);
		}
		return filename;
	}

	/**
	 * Uses the shared unmarshaller, so the stream's root element must be one that context knows.
	 * Returns null when unmarshalling throws a JAXBException, which is printed to standard error
	 * rather than logged, or when the element has no value.
	 */
	public static CmisAllowableActionsType deserializeAllowableActions(InputStream input) {
		JAXBElement<CmisAllowableActionsType> allowableActions = null;
		CmisAllowableActionsType allowableActionsToReturn = null;

		try {
			Unmarshaller unmarshaller = CmisSingletonMarshaller.getSingletonObject().getUnMarshaller();
			allowableActions = (JAXBElement<CmisAllowableActionsType>) unmarshaller.unmarshal(input);

			if (allowableActions != null && allowableActions.getValue() != null) {
				allowableActionsToReturn = allowableActions.getValue();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("(deserializeEntryType)Entry deserialzed ok: entry class type="
					+ allowableActions.getClass().toString());
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}

		return allowableActionsToReturn;
	}

	/**
	 * Same unmarshal-and-unwrap pattern as the other deserializers, but a JAXBException is written
	 * to the error log with its stack trace instead of being printed.
	 */
	public static CmisAccessControlListType deserializeACL(InputStream input) {
		JAXBElement<CmisAccessControlListType> acl = null;
		CmisAccessControlListType aclToReturn = null;
		try {
			Unmarshaller unmarshaller = CmisSingletonMarshaller.getSingletonObject().getUnMarshaller();
			acl = (JAXBElement<CmisAccessControlListType>) unmarshaller.unmarshal(input);

			if (acl != null && acl.getValue() != null) {
				aclToReturn = acl.getValue();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("ACL deserialzed ok: xml class type=" + acl.getClass().toString());
			}
		} catch (JAXBException e) {
			if (logger.isErrorEnabled()) {
				logger.error("Error in de-serializing ACL from request.", e);
			}
		}

		return aclToReturn;
	}

	/**
	 * Reads an AtomPub service document; returns null on a JAXBException or an empty element.
	 */
	public static AppServiceType deserializeAppServiceType(InputStream input) {
		JAXBElement<AppServiceType> serviceType = null;
		AppServiceType serviceTypeToReturn = null;
		try {
			Unmarshaller unmarshaller = CmisSingletonMarshaller.getSingletonObject().getUnMarshaller();
			serviceType = (JAXBElement<AppServiceType>) unmarshaller.unmarshal(input);

			if (serviceType != null && serviceType.getValue() != null) {
				serviceTypeToReturn = serviceType.getValue();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("(deserializeEntryType)Feed deserialzed ok: feed class type="
					+ serviceType.getClass().toString());
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}

		return serviceTypeToReturn;
	}

	/**
	 * Catches every Exception, not just JAXBException, so any failure while unmarshalling or
	 * unwrapping gives null.
	 */
	public static EntryType deserializeEntryType(InputStream input) {
		JAXBElement<EntryType> entryType = null;
		EntryType entryTypeToReturn = null;

		try {
			Unmarshaller unmarshaller = CmisSingletonMarshaller.getSingletonObject().getUnMarshaller();
			entryType = (JAXBElement<EntryType>) unmarshaller.unmarshal(input);

			if (entryType != null && entryType.getValue() != null) {
				entryTypeToReturn = entryType.getValue();
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return entryTypeToReturn;
	}

	/**
	 * The helper wraps whatever deserializeEntryType returns, including null after a failed read.
	 */
	public static EntryTypeHelper deserializeEntryTypeHelper(InputStream input) {
		EntryTypeHelper eth = new EntryTypeHelper(deserializeEntryType(input));
		return eth;
	}

	/**
	 * Reads an Atom feed; returns null on a JAXBException or when the element has no value.
	 */
	public static FeedType deserializeFeedType(InputStream input) {
		JAXBElement<FeedType> feedType = null;

		FeedType feedTypeToReturn = null;
		try {
			Unmarshaller unmarshaller = CmisSingletonMarshaller.getSingletonObject().getUnMarshaller();
			feedType = (JAXBElement<FeedType>) unmarshaller.unmarshal(input);

			if (feedType != null && feedType.getValue() != null) {
				feedTypeToReturn = feedType.getValue();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("(deserializeEntryType)Feed deserialzed ok: feed class type="
					+ feedType.getClass().toString());
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}

		return feedTypeToReturn;
	}

	/**
	 * Reads a cmis:query document; returns null on a JAXBException or when the element has no
	 * value.
	 */
	public static CmisQueryType deserializeQueryType(InputStream input) {
		JAXBElement<CmisQueryType> queryType = null;
		CmisQueryType queryTypeToReturn = null;

		try {
			Unmarshaller unmarshaller = CmisSingletonMarshaller.getSingletonObject().getUnMarshaller();
			queryType = (JAXBElement<CmisQueryType>) unmarshaller.unmarshal(input);

			if (queryType != null && queryType.getValue() != null) {
				queryTypeToReturn = queryType.getValue();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("(deserializeEntryType)Query deserialized ok: query class type="
					+ queryType.getClass().toString());
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}

		return queryTypeToReturn;
	}

	/**
	 * Reads a CMIS type definition; returns null on a JAXBException or when the element has no
	 * value.
	 */
	public static CmisTypeDefinitionType deserializeTypeType(InputStream input) {
		JAXBElement<CmisTypeDefinitionType> jType = null;
		CmisTypeDefinitionType toReturn = null;
		try {
			Unmarshaller unmarshaller = CmisSingletonMarshaller.getSingletonObject().getUnMarshaller();
			jType = (JAXBElement<CmisTypeDefinitionType>) unmarshaller.unmarshal(input);

			if (jType != null && jType.getValue() != null) {
				toReturn = jType.getValue();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("(deserializeEntryType)Query deserialzed ok: query class type="
					+ jType.getClass().toString());
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}

		return toReturn;

	}

	/**
	 * Returns the href of the first link whose rel equals rel exactly and whose type equals
	 * mimeType ignoring case; links with no type never match. For rel "edit-media", a link typed
	 * "IMAGE/PNG" matches mimeType "image/png". A null wrapper, null link list or no match gives
	 * null.
	 */
	public static String getLinkUrl(EntryTypeHelper wrapper, String rel, String mimeType) {
		if (wrapper == null) {
			return null;
		}
		List<Link> lList = wrapper.getLinks();
		if (lList == null) {
			return null;
		}
		Iterator<Link> itLink = lList.iterator();
		while (itLink.hasNext()) {
			Link l = itLink.next();
			String linkRel = l.getRel();
			if (linkRel != null) {
				if (linkRel.equals(rel)) {
					if (l.getType() != null && l.getType().equalsIgnoreCase(mimeType)) {
						return l.getHref();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Matches on rel alone, so the first link in list order with that rel wins whatever its type.
	 */
	public static String getLinkUrl(EntryTypeHelper wrapper, String rel) {
		if (wrapper == null) {
			return null;
		}
		List<Link> lList = wrapper.getLinks();
		if (lList == null) {
			return null;
		}
		Iterator<Link> itLink = lList.iterator();
		while (itLink.hasNext()) {
			Link l = itLink.next();
			String linkRel = l.getRel();
			if (linkRel != null) {
				if (linkRel.equals(rel)) {
					return l.getHref();
				}
			}
		}

		return null;
	}

	/**
	 * Same rel-only search over a feed's links, but returns the Link itself so the caller can read
	 * its type, title and other attributes.
	 */
	public static Link getLinkFromFeed(FeedTypeHelper wrapper, String rel) {
		if (wrapper == null) {
			return null;
		}
		List<Link> lList = wrapper.getLinks();
		if (lList == null) {
			return null;
		}
		Iterator<Link> itLink = lList.iterator();
		while (itLink.hasNext()) {
			Link l = itLink.next();
			String linkRel = l.getRel();
			if (linkRel != null) {
				if (linkRel.equals(rel)) {
					return l;
				}
			}
		}

		return null;
	}

	/**
	 * Builds an AtomPub collection with its href, title and a cmisra:collectionType element;
	 * colType must be non-null because value() is called on it. Root, checkedout and unfiled
	 * collections accept Atom entries and cmisatom documents, query collections accept cmisquery
	 * documents, and any other type gets an empty accept list.
	 */
	public static AppCollectionType getServiceCollection(String url, String name, EnumCollectionType colType,
			String title) {
		AppCollectionType apt = new AppCollectionType();
		apt.setHref(url);

		apt.getAny().add(raFactory.createCollectionType(colType.value()));

		apt.setTitle(createAtomTextConstruct(title, null));

		List<String> accepts = apt.getAccept();

		switch (colType) {
			case ROOT:
			case CHECKEDOUT:
			case UNFILED:
				accepts.add("application/atom+xml;type=entry");
				accepts.add("application/cmisatom+xml");
				break;
			case QUERY:
				accepts.add("application/cmisquery+xml");
				break;
			default:
				break;
		}
		return apt;
	}

	/**
	 * Produces two table cells, key then value; ("Name", "a") gives "<td>Name</td><td>a</td>".
	 */
	public static String toTablePropertyEntry(String key, String value) {
		return toXmlTag("td", key) + toXmlTag("td", value);
	}

	/**
	 * The key becomes the tag name and the value is inserted as given.
	 */
	private static String toXmlTag(String key, String value) {
		return "<" + key + ">" + value + "</" + key + ">";
	}
}
