// Stand-in for the Windows look and feel class of the JDK (com.sun.java.swing.plaf.windows, present only in
// Windows builds of the JDK): a plain look and feel that hands on to the JDK's Metal look and feel.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel {

	private static final long serialVersionUID = 1L;
}
