/*
 * Logs in to a FileNet Content Engine over its web service, fetches one fixed compound document
 * and prints the title of each of its child documents, one page at a time. Control runs from main
 * to startTest, which pushes a JAAS subject onto the thread's UserContext and runs TestAction
 * under that subject; the action calls testCompoundDocuments, which fetches the parent and then
 * pages through its children. The domain and object store are held in static fields that
 * getObjectStore fills once, and the static child helpers read the store directly, so
 * getObjectStore must have run before them. Failures are printed and swallowed rather than
 * rethrown.
 */
package com.ibm.ecm.util.p8;

import com.filenet.api.collection.DocumentSet;
import com.filenet.api.collection.PageIterator;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;
import com.filenet.apiimpl.core.UserPasswordToken;
import com.filenet.apiimpl.util.J2EEUtil;

import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import javax.security.auth.Subject;

public class TestCompoundDocument {

    /**
     * Cached for the whole process and set together on the first successful getObjectStore call;
     * the static child helpers read os directly instead of calling getObjectStore.
     */
    private static Domain d = null;
    private static ObjectStore os = null;

    // === <<<< ==== Configuration parameters ==== >>>> ===
    private static final String URI_WSI = "http://ce-server.example:9080/wsi/FNCEWS40MTOM";

    private static final String DOMAIN_NAME = null;
    private static final String OBJECT_STORE_NAME = "NexusDSSQL";

    private static final String USER_NAME = "suser";
    private static final String PASSWORD = "<PASSWORD>";
    private static final String JAAS_WSI_STANZA = "WSI";

    /**
     * Id of the compound document whose children are listed; retrieveCompoundDocument fetches this
     * object.
     */
    private static final Id PARENT_DOCUMENT_ID = new Id("{2E3EB8E3-E382-40EB-BEC7-C52A2C8D12AC}");
    // === <<<< ==== ==== ==== ==== ==== ==== ==== >>>> ===


    public static void main(String[] args) {
        new TestCompoundDocument().startTest();
    }

    /**
     * The subject is pushed before the action runs and popped in finally, so the thread's
     * UserContext stack stays balanced even when the action throws.
     */
    void startTest() {
        // Construct a subject for the user name and password pair
        UserPasswordToken upToken = new UserPasswordToken(USER_NAME, PASSWORD,
                JAAS_WSI_STANZA);
        upToken.setProviderURL(URI_WSI);
        // make subject in use for this thread/process
        UserContext.get().pushSubject(upToken.getSubject());

        try {
            TestAction action = new TestAction();

            // The same subject that was pushed is handed to doAs, so both the UserContext stack
            // and the JAAS access context carry this user.
            Subject subject = upToken.getSubject();
            // run the action as this subject
            J2EEUtil.getInstance().doAs(subject, action);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // pop the subject from the stack of subject in use by thread
            UserContext.get().popSubject();

        }
    }

    /**
     * Connects lazily under the class lock, so concurrent callers share one connection and later
     * calls return the cached store without contacting the server; if a fetch throws, os stays
     * null and the next call retries.
     */
    protected ObjectStore getObjectStore() throws Exception {
        synchronized (TestCompoundDocument.class) {

            if (os == null) {

                // URI of the Content Engine web service
                String endpointURIString = URI_WSI;

                String objectStoreName = OBJECT_STORE_NAME;
                String domainName = DOMAIN_NAME;

                System.out.println("ce.URI = " + endpointURIString);
                System.out.println("ce.objectStoreName = " + objectStoreName);
                System.out.println("ce.domain = " + domainName);

                // create connection to the object store service
                com.filenet.api.core.Connection conn = Factory.Connection
                        .getConnection(endpointURIString);

                // The domain has to be fetched first because the object store fetch is scoped to
                // it.
                d = Factory.Domain.fetchInstance(conn, domainName, null);
                System.out.println("Domain fetched.");

                os = Factory.ObjectStore.fetchInstance(d, objectStoreName,
                        null);

                System.out.println("ObjectStore " + objectStoreName
                        + " fetched. id = " + os.get_Id().toString());
            }
        }

        return os;
    }

    /**
     * If the parent fetch throws, the child listing is skipped and only the stack trace is
     * printed.
     */
    public void testCompoundDocuments() {

        try {
            Document parentDoc = retrieveCompoundDocument();
            retrieveChildrenByPage(parentDoc);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * 
     * @return Compound Document
     * @throws Exception
     */
    private Document retrieveCompoundDocument() throws Exception {
        // The filter limits the fetch to the listed properties; ChildDocuments is included so the
        // parent's child set can be read afterwards.
        PropertyFilter pf = new PropertyFilter();
        pf.addIncludeProperty(0, // maxRecursion
                null, // No maximum size limit
                Boolean.FALSE, // levelDependents
                "DocumentTitle Id ContentElements ContentSize ChildDocuments",
                // Specify which properties to include
                null // No page size
        );
        pf.setPageSize(200);

        Document document = null;
        // This local shadows the static field, but the call also initialises the static os that
        // dumpChildDocument depends on.
        ObjectStore os = getObjectStore();
        if (os != null)
            document = Factory.Document.fetchInstance(os, // The target object
                                                          // store for the fetch
                    PARENT_DOCUMENT_ID, // Id of the parent document
                    pf // A PropertyFilter
            );

        return document;
    }

    /**
     * Re-fetches each child by its id with a narrower filter that leaves out ChildDocuments; it
     * uses the static os, so it must run after getObjectStore.
     */
    private static void dumpChildDocument(Document child) {

        PropertyFilter pf = new PropertyFilter();
        pf.addIncludeProperty(0, // maxRecursion
                null, // No maximum size limit
                Boolean.FALSE, // levelDependents
                "DocumentTitle ContentElements ContentSize",
                // Specify which properties to include so we don't
                // retrieve ChildDocuments.
                null // No page size
        );
        pf.setPageSize(200);

        Document doc = Factory.Document.fetchInstance(os,
                child.get_Id(), pf);
        String name = doc.getProperties().getStringValue("DocumentTitle");
        System.out.println("Child document found: " + name);

    }

    /**
     * Non-paged variant of retrieveChildrenByPage: walks the whole child set with a plain iterator
     * and dumps each element.
     */
    private static void retrieveChildren(Document doc) {

        doc.get_Id();

        DocumentSet ds = doc.get_ChildDocuments();
        Iterator it = ds.iterator();
        while (it.hasNext()) {
            Document child = (Document) it.next();
            dumpChildDocument(child);
        }
    }

    /**
     * Reads the parent's child set through a page iterator, dumping every child on every page and
     * printing the iterator state after each page.
     */
    private static void retrieveChildrenByPage(Document doc) {

        doc.get_Id();

        DocumentSet ds = doc.get_ChildDocuments();

        PageIterator pi = ds.pageIterator();

        // The 200 helps control the size of "pages". Increase or decrease this
        // as desired
        pi.setPageSize(200);

        // Pre-incremented when printed, so the first page is reported as page 1.
        int page = 0;

        pi.reset();

        pi.setPageSize(200);

        // nextPage returns false once no page is left, so an empty child set prints nothing.
        while (pi.nextPage()) {
            System.out.println("Processing Page " + ++page);
            Object[] children = pi.getCurrentPage();
            for (int n = 0; n < children.length; n++) {

                dumpChildDocument((Document) children[n]);
            }

            System.out.println("pageIterator.toString():  " + pi.toString());

            pi.getCurrentPageCheckpoint();
        }

    }

    /**
     * Runs the compound document test under the pushed subject.
     * 
     */
    class TestAction implements PrivilegedExceptionAction {
        /**
         * Only Errors get this far, because testCompoundDocuments already catches every Exception;
         * doAs therefore always sees a normal return with null.
         */
        @Override
        public Object run() {

            try {
                testCompoundDocuments();
            } catch (Throwable t) {
                System.out.println("Error: " + t.getLocalizedMessage() + "\n\n");
                t.printStackTrace();
            }

            return null;
        }

    }

}
