/* Stand-in for the process-engine client utilities (filenet.vw.base.util): Base64 encoding. */
package filenet.vw.base.util;

public class Base64 {
	public static String encode(byte[] data) { return java.util.Base64.getEncoder().encodeToString(data); }
}
