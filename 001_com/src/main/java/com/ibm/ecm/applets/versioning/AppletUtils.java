package com.ibm.ecm.applets.versioning;

import com.ibm.ecm.applets.AppletLogger;

import java.applet.Applet;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

import sun.awt.AppContext;

/*
 * Title:          AppletUtils Install: AppletUtils contains commonly
 * used utilities/methods
 */
public class AppletUtils implements AppletConstants
{	
	/**
	 * Static, so one flag is shared by all AppletUtils instances from this class loader.
	 * setAppletLocale recomputes it on every call; setLocale reads it to
	 * choose the orientation.
	 */
	public static boolean isBIDI = false;
	public Locale locale = Locale.getDefault();
	
	public static String APPLET_MESSAGES = "com.ibm.ecm.applets.AppletMessages";
	
	static public ResourceBundle getResourceBundle(Locale locale)
	{
		// Uses this class's own loader so the bundle is looked up where the applet classes came
		// from. getBundle throws MissingResourceException when no bundle matches.
		ClassLoader loader = AppletUtils.class.getClassLoader();
		return ResourceBundle.getBundle(APPLET_MESSAGES, locale, loader);
	}

	/**sets the applets locale from parameterlist passed into an applet
	 * If specific locale parameters are NOT passed into the applet, then try and get the lcoale from the environemnt
	 * @return none
	 */
	public void setAppletLocale(Applet applet)
	{
		String methodName = "setAppletLocale";
		String language = applet.getParameter(APPLET_LANGUAGE);
		String country = applet.getParameter(APPLET_COUNTRY);
		// Reset on every call. Unless both language and country are passed, the JVM default locale
		// is used.
		locale = Locale.getDefault();
		if(language != null && country != null)
		{
			locale = new Locale(language, country);
			AppletLogger.logInfo(this, methodName, "Applet locale set to " +  locale);
		}
		else
		{
			try
			{
				// Here locale already equals the default, so this only re-applies it. Under a
				// sandbox this may throw SecurityException, which is logged and ignored.
				Locale.setDefault(locale);
				AppletLogger.logInfo(this, methodName, "Default locale set to =" + locale);
			}
			catch(SecurityException e)
			{
				AppletLogger.logError(this, methodName, e);
			}
		}
		
		applet.setLocale(locale);
		// Swing reads this AppContext key as the default locale for components created afterwards.
		AppContext.getAppContext().put("JComponent.defaultLocale", locale);
		String thisLocale = locale.getLanguage();
		// Match on the language alone: "ar", "ar_EG", "he_IL" and "iw_IL" all turn on right-to-left.
		isBIDI = false;
		if(thisLocale != null && (thisLocale.equals("ar") || thisLocale.equals("he") ||  thisLocale.equals("iw") ||  thisLocale.equals("iw_IL"))) //bidi languages
		{
			isBIDI = true;
		}
	}

	/**sets the applets locale and component orientation (right to left/ left to right );  
	 * from parameterlist passed into an applet
	 * @return none
	 */
	public void setLocale(Component comp)
	{
		//Ok now set the applicable locale
		comp.setLocale(locale);
		if(isBIDI)
		{
			comp.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		}
		else
		{
			//default
			comp.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		}
	}
	
	/**open a browser window with the applet online help
	 * @return none
	 */
	public static void getHelp(Applet applet)
	{
		 String strHelp = applet.getParameter(APPLET_HELP);
		openJSWindow(applet, strHelp, "'width=400,height=400,resizable=yes,scrollbars=yes'");
	}

	/**open a browser window with the applet specifed URL
	 * @param urlToOpen - URL to open
	 * @return always null
	 */
	public static Object openJSWindow(Applet applet, String urlToOpen, String windowFeatures)
	{
		// The host page can name its own open function in the openWin parameter. Null or empty
		// falls back to window.open.
		String strOpenWinFn = applet.getParameter(JS_OPEN_WINDOW);
		if(strOpenWinFn == null || "".equals(strOpenWinFn))
		{//THEN
			strOpenWinFn = "window.open"; //default value...
		}
		// Example: url "help.html" gives window.open('help.html','helpWindow', 'width=400,...');
		// The fixed window name makes repeated calls reuse one browser window.
		strOpenWinFn = strOpenWinFn.concat("('" + urlToOpen + "','helpWindow', '" + windowFeatures + "');");
		//execute the JavaScript
		return execJavaScript(applet, strOpenWinFn, null);
	}


	/**
	* execJSToken(Applet parentApplet, String strToken)
	* When the applet performs an action, whose result is available to the host HTML page, known as
  	*      integration, it obtains the appropriate javascript token from the parameter, and
	*      executes it on the host page
  	* @param parentApplet The applet which requires the return of the token
  	* @param strToken The name of the applet parameter holding the token
  	* @return always null
  	**/
	static public Object execJSToken(Applet parentApplet, String strToken)
	{
		// A missing parameter yields null, which parseToken turns into a logged error and a null
		// result.
		String strTemp = parentApplet.getParameter(strToken);
		//parse the returned string token to a java script function
		strTemp = parseToken(strTemp);
		return AppletUtils.execJavaScript(parentApplet, strTemp, null);
	}		
	

	/**
	* parseToken(String strJSAlias)
	* When the applet performs an action, whose result is available to the host HTML page, known as
  	*      integration, it obtains the appropriate javascript token from the parameter, and sends
	*      this back to applet, after parsing the token from name&param1&param2&param3 format to the
	*	   executable javaScriptToken("param1","param2","param3");
  	* @param strJSAlias the java Script token, taken from the javaScript token pid, (from the parameter list)
  	* @return the parsed token, or null if parsing failed
  	**/
	public static String parseToken(String strJSAlias)
	{
		String methodName = "parseToken";
		String strJavaScriptFunction = null;
		try
		{
			// An alias already written as name(...), with '(' after position 0, is passed through
			// unchanged.
			int iLeft = strJSAlias.indexOf('(');
			int iRight = strJSAlias.indexOf(')');
			//check to see if alias surrounds parameters in parentheses 
			if (iLeft>0 && iRight > iLeft ) // then it does not need to be parsed
			{
				strJavaScriptFunction = strJSAlias;
			}
			else
			{
				//The alias has the following form <jsFunctionName>[&param1&param2 ...&paramN], e.g. JSToken&mimetype1, parse the name and parameters out
				//and compile the javascript function
				StringTokenizer st = new StringTokenizer(strJSAlias, "&");
				// Example: "JSToken&mime1&mime2" becomes JSToken("mime1","mime2"); and "JSToken"
				// becomes JSToken(); An empty alias, or one made only of '&', throws here and
				// yields null.
				strJavaScriptFunction = new String(st.nextToken());
				strJavaScriptFunction = strJavaScriptFunction.concat("(");
				while (st.hasMoreTokens())
				{
	            			strJavaScriptFunction = strJavaScriptFunction.concat("\"");
					strJavaScriptFunction = strJavaScriptFunction.concat(st.nextToken());
					strJavaScriptFunction = strJavaScriptFunction.concat(st.hasMoreTokens()? "\"," : "\"");
				}
				strJavaScriptFunction = strJavaScriptFunction.concat(")" + STR_TOKEN);
			}
		}
		catch (Exception e)
		{
			strJavaScriptFunction = null;
			AppletLogger.logError(AppletUtils.class, methodName, e);
		}
		return strJavaScriptFunction;
	}
	
	/**
	* executeJavaScript(Applet parentApplet, String strJavaScriptFunction, String[] arguments)
	* This function executes the string ECMASeript form the given applet
  	* @param parentApplet The parent applet form which the javaScript function is executed
  	* @param strJavaScriptFunction String format of the ECMAScript method to be called from the given applet
  	* @param arguments the arguments passed to the call, may be null
  	* @return always null
  	**/
	public static Object execJavaScript(Applet parentApplet, String strJavaScriptFunction, String[] arguments)
	{
		String methodName = "executeJavaScript";
		try
		{
			if (null == arguments) 
				arguments = new String[0];
			// getWindow throws when no browser window is reachable. Every failure is logged and
			// swallowed, so callers get null either way.
			JSObject jsObject = JSObject.getWindow(parentApplet);
			if (jsObject != null && strJavaScriptFunction.indexOf('(') >= 0)
				jsObject.eval(strJavaScriptFunction);
			else if (jsObject != null) 
				jsObject.call(strJavaScriptFunction, arguments);
		}
		catch (Exception e)
		{
			AppletLogger.logError(AppletUtils.class, methodName, e.getLocalizedMessage());
		}
		return null;
	}	
}
