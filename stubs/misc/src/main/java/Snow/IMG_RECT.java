// Stand-in for the imaging library's rectangle (package Snow), as the project reads it.
package Snow;

public class IMG_RECT {

	public int left;
	public int top;
	public int right;
	public int bottom;
}
