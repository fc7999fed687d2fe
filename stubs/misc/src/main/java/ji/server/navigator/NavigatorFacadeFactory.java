// Stand-in for the viewer server facade (ji.server.navigator): plain stand-in. The viewer server is a
// separate product that is not installed here, so the facade reports that it could not start.
package ji.server.navigator;

import java.util.Properties;

import javax.servlet.ServletContext;

public class NavigatorFacadeFactory {

	private static final NavigatorFacade FACADE = new NavigatorFacade();

	private NavigatorFacadeFactory() {
	}

	public static NavigatorFacade getPlatformService() {
		return FACADE;
	}

	public static NavigatorFacade getPlatformService(Properties properties, String parentId, ServletContext context) {
		return FACADE;
	}
}
