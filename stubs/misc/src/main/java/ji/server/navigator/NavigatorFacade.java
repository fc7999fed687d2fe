// Stand-in for the viewer server facade (ji.server.navigator): plain stand-in. The viewer server is a
// separate product that is not installed here, so the facade reports that it could not start.
package ji.server.navigator;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The viewer server as the web app talks to it. */
public class NavigatorFacade {

	static final String NOT_INSTALLED = "The viewer server is not installed on this server.";

	NavigatorFacade() {
	}

	/** Whether the viewer server has started. */
	public boolean isReady() {
		return false;
	}

	public boolean isStartupError(String language, String component) {
		return true;
	}

	public String getStartupError(String language, String component) {
		return NOT_INSTALLED;
	}

	/** Answers a viewer request: the viewer server is not available. */
	public void processPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, NOT_INSTALLED);
	}

	/** A download address for a document prepared by the viewer server; none without it. */
	public URL createDownloadURL(HashMap<String, Serializable> sessionMap, String documentUri) {
		return null;
	}

	public void releasePlatformService(ServletContext context) {
	}
}
