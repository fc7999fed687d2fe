// Stand-in for the JPEG codec factory of the old JDK codec package (com.sun.image.codec.jpeg, removed
// from the JDK): the encoder writes through javax.imageio.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGCodec {

	private JPEGCodec() {
	}

	/** An encoder that writes to the stream and leaves it open. */
	public static JPEGImageEncoder createJPEGEncoder(final OutputStream out) {
		return new JPEGImageEncoder() {
			public void encode(BufferedImage image) throws IOException {
				BufferedImage rgb = image;
				if (image.getColorModel().hasAlpha()) {
					// the JPEG writer takes no alpha channel
					rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
					rgb.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
				}
				if (!ImageIO.write(rgb, "jpeg", out))
					throw new IOException("No JPEG writer is available");
			}
		};
	}
}
