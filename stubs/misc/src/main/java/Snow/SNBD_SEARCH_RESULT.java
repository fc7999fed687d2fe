// Stand-in for the imaging library's text search hit (package Snow), as the project reads it.
package Snow;

public class SNBD_SEARCH_RESULT {

	/** The rectangles the hit covers on the page. */
	public IMG_RECT[] rc;
}
