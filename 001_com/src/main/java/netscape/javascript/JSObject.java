/*
 * Provides the call, eval, member lookup and window lookup shape of a browser scripting object,
 * but every method here returns null.
 */
package netscape.javascript;

import java.applet.Applet;

public final class JSObject
{
  public static JSObject getWindow(Applet applet)
  {
    return null;
  }
  
  public Object call(String methodname, Object[] args)
  {
    return null;
  }
  
  public Object eval(String s)
  {
    return null;
  }
  
  public Object getMember(String name)
  {
    return null;
  }
}
