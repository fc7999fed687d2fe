/*
 * Holds one process-wide JAXB marshaller and unmarshaller pair, built over a fixed colon-separated
 * list of generated packages, and uses it to turn XML streams into objects and objects into XML
 * files, streams or strings. The pair is built lazily on first use, or eagerly with a validating
 * Schema through initializeSingletonWithSchema, which replaces the shared instance. Each marshal
 * or unmarshal call locks the object it uses, since one JAXB marshaller or unmarshaller is not
 * safe for concurrent use. Most JAXB failures are traced with their cause chain and rethrown as
 * case management exceptions coded A0105E.XML_PARSING_ERROR.
 */
package com.ibm.casemgmt.intgimpl.jaxb;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.sdf.ObjectFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class JAXBSingleton {
private static final Log logger;

	private static final String JAXB_PACKAGE_LIST = "com.ibm.xmlns.prod.ecm.acm.sdf:org.oasis_open.docs.ns.cmis.core._200908:"+
	"com.ibm.xmlns.prod.ecm.cmis.caseextensions"+":"+
	"com.ibm.xmlns.prod.ecm.acm.sec:com.ibm.xmlns.prod.ecm.acm.secdef"+
	":com.ibm.xmlns.prod.ecm.acm.audit";

/**
 * Shared instance, written only inside the synchronized static methods below.
 */
private static JAXBSingleton me = null;

/**
 * Percent-decodes a resource path as UTF-8, so "/my%20dir/a.xsd" becomes "/my dir/a.xsd".
 * URLDecoder also turns "+" into a space. On a decoding error the input is returned unchanged.
 */
private static final String decodeURL(String url) {
    String decoded = url;

    try {
        decoded = URLDecoder.decode(decoded, "UTF-8");
    } catch (UnsupportedEncodingException e) {
        CaseMgmtLogger.error(logger, e.getLocalizedMessage(), e);
        decoded = url;
    }

    return decoded;
}

/**
 * Initialize JAXBSingleton instance using schemas retrieved via input streams.
 *
 * @param schemaStreams
 * @throws CaseMgmtException
 */
public synchronized static void initializeSingletonWithSchema(InputStream[] schemaStreams) {
    try {
        SchemaFactory sf = SchemaFactory.newInstance(
                XMLConstants.W3C_XML_SCHEMA_NS_URI);

        // Each stream becomes one source of a single combined Schema, and schema compile errors
        // surface as SAXException.
        Source[] sources = new Source[schemaStreams.length];
        for (int i = 0; i < schemaStreams.length; i++)
            sources[i] = new StreamSource(schemaStreams[i]);

        Schema schema = sf.newSchema(sources);

        initializeSingletonWithSchema(schema);
    } catch (SAXException saxe) {
        logExceptionDebugInformation(saxe);

        throw ApiBridge.getCaseMgmtExceptionClassBridge()
                       .createException("A0105E.XML_PARSING_ERROR", saxe, new Object[0]);
    }
}

/**
 * Initialize JAXBSingleton instance using the indicated File schema.
 *
 * @param schemaFile
 * @throws CaseMgmtException
 */
public synchronized static void initializeSingletonWithSchema(File schemaFile) {
    try {
        SchemaFactory sf = SchemaFactory.newInstance(
                XMLConstants.W3C_XML_SCHEMA_NS_URI);

        Schema schema = sf.newSchema(schemaFile);

        initializeSingletonWithSchema(schema);
    } catch (SAXException saxe) {
        logExceptionDebugInformation(saxe);

        throw ApiBridge.getCaseMgmtExceptionClassBridge()
                       .createException("A0105E.XML_PARSING_ERROR", saxe, new Object[0]);
    }
}

/**
 * Initialize JAXBSingleton instance using the indicated Schema.
 *
 * @param schema
 * @throws CaseMgmtException
 */
public synchronized static void initializeSingletonWithSchema(Schema schema) {
    // The instance is cleared first so that a failed build leaves no stale instance. A later
    // getSingleton then creates a fresh instance without a schema.
    JAXBSingleton.me = null;

    Exception failEx = null;

    JAXBSingleton jaxbs = null;
    try {
        jaxbs = new JAXBSingleton();

        jaxbs.loadMarshallerAndUnmarshaller(schema);

        JAXBSingleton.me = jaxbs;
    } catch (JAXBException je) {
        failEx = je;
    }

    if (failEx != null) {
        logExceptionDebugInformation(failEx);

        throw ApiBridge.getCaseMgmtExceptionClassBridge()
                       .createException("A0105E.XML_PARSING_ERROR", failEx, new Object[0]);
    }
}

/**
 * Walks the exception and every nested cause at trace level, one line each. For a
 * SAXParseException it adds the column, line, public id and system id so the faulty schema or
 * document spot can be found.
 */
private static void logExceptionDebugInformation(Exception e) {
    CaseMgmtLogger.trace(logger, "[XML parsing exception types]");

    Throwable nextCause = e;

    while (nextCause != null) {
        String clsName = nextCause.getClass().getName();

        if (nextCause instanceof SAXParseException) {
            SAXParseException spe = (SAXParseException)nextCause;

            int colNum   = spe.getColumnNumber();
            int lineNum  = spe.getLineNumber();
            String pubId = spe.getPublicId();
            String sysId = spe.getSystemId();

            CaseMgmtLogger.trace(logger, clsName + ": Column # [" + colNum +
                "]; Line # [" + lineNum + "]; Public id [" + pubId +
                "]; System id [" + sysId + "]");
        } else {
            CaseMgmtLogger.trace(logger, clsName);
        }

        nextCause = nextCause.getCause();
    }

    CaseMgmtLogger.trace(logger, "[End XML parsing exception types]");
}

/**
 * Creates an instance with no schema when none exists. Its marshaller pair is not built until the
 * first read or write.
 */
public synchronized static JAXBSingleton getSingleton() {
    if (JAXBSingleton.me == null) {
        JAXBSingleton.me = new JAXBSingleton();
    }

    return JAXBSingleton.me;
}

private JAXBSingleton() {
}

/**
 * Builds the marshaller pair on first use, unmarshals the stream, and returns the value inside the
 * root JAXBElement rather than the wrapper.
 */
public Object deserializeStream(InputStream input) {
    JAXBElement<Object> element;
    try {
        loadMarshallerAndUnmarshaller();

        element = doUnmarshal(input);
    } catch (JAXBException e) {
        logExceptionDebugInformation(e);

        throw ApiBridge.getCaseMgmtExceptionClassBridge()
                       .createException("A0105E.XML_PARSING_ERROR", e, new Object[0]);
    }

    return element.getValue();
}

private JAXBElement<Object> doUnmarshal(InputStream input)
    throws JAXBException {
    // Parse through a reader that does not resolve external entities
    XMLStreamReader reader;
    try {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        reader = factory.createXMLStreamReader(input);
    } catch (XMLStreamException e) {
        // Stream-reader creation errors are wrapped so that callers handle JAXBException only.
        throw new JAXBException(e);
    }

    // A JAXB Unmarshaller is not safe for concurrent use, so concurrent calls on the shared
    // instance wait on this lock.
    synchronized (unmarshaller) {
        return (JAXBElement) unmarshaller.unmarshal(reader);
    }
}

/**
 * Schema-less variant used by every read and write path. It builds nothing once the marshaller
 * exists, so a schema set earlier stays in force.
 */
private void loadMarshallerAndUnmarshaller()
    throws JAXBException {
    loadMarshallerAndUnmarshaller(null);
}

/**
 * Does work only while marshaller is null. After the first build, a schema passed later has no
 * effect. JAXB errors here are logged and rethrown, leaving the marshaller unbuilt.
 */
private synchronized void loadMarshallerAndUnmarshaller(Schema schema)
    throws JAXBException {
    if (marshaller == null) {
        try {
            // The context is loaded through the class loader of the generated classes rather than
            // the thread context loader.
            ClassLoader cl = ObjectFactory.class.getClassLoader();
            JAXBContext jaxbContext = JAXBContext.newInstance("com.ibm.xmlns.prod.ecm.acm.sdf:org.oasis_open.docs.ns.cmis.core._200908:"+
            "com.ibm.xmlns.prod.ecm.cmis.caseextensions"+":"+
            "com.ibm.xmlns.prod.ecm.acm.sec:com.ibm.xmlns.prod.ecm.acm.secdef"+
            ":com.ibm.xmlns.prod.ecm.acm.audit", cl);

            this.marshaller = jaxbContext.createMarshaller();
            this.unmarshaller = jaxbContext.createUnmarshaller();

            // With a null schema neither side validates. With a schema, unmarshalling rejects
            // non-conforming input and marshalling refuses non-conforming objects.
            if (schema != null) {
                this.marshaller.setSchema(schema);

                this.unmarshaller.setSchema(schema);
            }

            // A PropertyException is only logged. Properties after the failing one are skipped,
            // but the marshaller is kept.
            try {
                this.marshaller.setProperty("jaxb.encoding", "UTF-8");
                this.marshaller.setProperty("jaxb.formatted.output", Boolean.TRUE);
                this.marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new NamespacePrefixMapperImpl());
                this.marshaller.setProperty("jaxb.formatted.output", Boolean.TRUE);
     } catch (PropertyException e1) {
                CaseMgmtLogger.error(logger, e1.getLocalizedMessage(), e1);
            }
        } catch (JAXBException e) {
            CaseMgmtLogger.error(logger, e.getLocalizedMessage(), e);
            // Both are reset because createUnmarshaller can fail after the marshaller was set.
            // Without the reset, the non-null marshaller would stop every later retry.
            this.marshaller = null;
            this.unmarshaller = null;
            throw e;
        }
    }
}

/**
 * Looks the name up on the class path first and opens the decoded file path of the URL it finds.
 * If no resource matches, the name is opened as a file-system path. If opening fails, for example
 * for a jar entry whose URL path is not a plain file, it falls back to getResourceAsStream.
 * Returns null when every attempt fails, and the caller must close the stream.
 */
public InputStream openFile(String name) {
    InputStream in = null;

    try {
        URL urlFile = getClass().getClassLoader().getResource(name);

        if (urlFile == null)
            in = new FileInputStream(name);
        else {
            String path = urlFile.getFile();
            path = decodeURL(path);

            in = new FileInputStream(path);
        }
    } catch (FileNotFoundException e) {
        in = getClass().getClassLoader().getResourceAsStream(name);
    }

    if (in != null)
        CaseMgmtLogger.trace(logger, "LOADED:" + name);
    else {
        CaseMgmtLogger.trace(logger, "Unable to load: " + name);
    }

    return in;
}

/**
 * Creates or truncates the file, marshals into it, and closes it in finally even when marshalling
 * throws; a close failure is only logged. A path that cannot be opened is also reported as
 * A0105E.XML_PARSING_ERROR.
 */
public void writeOutput(String file, Object o) {
    FileOutputStream out = null;

    String fname = file;

    try {
        out = new FileOutputStream(fname, false);
    } catch (FileNotFoundException e) {
        logExceptionDebugInformation(e);

        throw ApiBridge.getCaseMgmtExceptionClassBridge()
                       .createException("A0105E.XML_PARSING_ERROR", e, new Object[0]);
    }

    try {
        writeOutput(out, o);
    } finally {
        try {
            out.close();
        } catch (IOException e) {
            CaseMgmtLogger.error(logger, e.getLocalizedMessage(), e);
        }
    }
}

public void writeOutput(OutputStream ostream, Object o) {
    try {
        loadMarshallerAndUnmarshaller();

        doMarshal(o, ostream);
    } catch (JAXBException e) {
        logExceptionDebugInformation(e);

        throw ApiBridge.getCaseMgmtExceptionClassBridge()
                       .createException("A0105E.XML_PARSING_ERROR", e, new Object[0]);
    }
}

/**
 * Marshals into memory and returns the XML text. The 10000 is only the starting buffer size, which
 * grows as needed. Unlike the other methods, JAXB errors here surface as an untraced
 * RuntimeException.
 */
public String getContentAsAString(Object o) {
    StringWriter writer = new StringWriter(10000);
    try {
        loadMarshallerAndUnmarshaller();

        doMarshal(o, writer);
    } catch (JAXBException e) {
        throw new RuntimeException(e.getLocalizedMessage(), e);
    }

    return writer.toString();
}

/**
 * Both doMarshal overloads lock the same marshaller, so stream output and string output never
 * interleave.
 */
private void doMarshal(Object o, OutputStream ostream)
    throws JAXBException {
    synchronized (marshaller) {
        marshaller.marshal(o, ostream);
    }
}

private void doMarshal(Object o, Writer writer)
    throws JAXBException {
    synchronized (marshaller) {
        marshaller.marshal(o, writer);
    }
}

/**
 * Null means the pair is not built yet or the last build failed.
 */
private Marshaller marshaller;

private Unmarshaller unmarshaller;
static {
    logger = LogFactory.getLog("com.ibm.casemgmt.api");
}
}
