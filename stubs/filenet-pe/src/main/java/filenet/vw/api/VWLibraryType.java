/* Stand-in for the process-engine client API (filenet.vw.api): names of the attachment library types. */
package filenet.vw.api;

public class VWLibraryType {
	public static String getLocalizedString(int type) {
		switch (type) {
		case 3: return "Object store";
		case 6: return "CMIS repository";
		case 7: return "Box";
		default: return "Library type " + type;
		}
	}
}
