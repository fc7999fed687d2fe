/*
 * Wraps one image as a Transferable for the clipboard. A receiver asks which flavors there are,
 * may check one, then fetches the data, which is the Image handed to the constructor.
 */
package com.ibm.mm.viewer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts an image on a clipboard, offered in the image flavor only.
 */
class PImageSelection implements Transferable
{
	private Image image;

	public PImageSelection(Image image)
	{
		this.image = image;
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return DataFlavor.imageFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		// Any flavor but imageFlavor, null included, ends here with the exception instead of
		// giving the image.
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return image;
	}
}
