// Stand-in for the JPEG encoder of the old JDK codec package (com.sun.image.codec.jpeg, removed from the JDK).
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

/** Writes an image as JPEG to the stream it was made for. */
public interface JPEGImageEncoder {

	void encode(BufferedImage image) throws IOException;
}
