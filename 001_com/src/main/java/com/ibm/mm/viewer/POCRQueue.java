/*
 * Runs queued OCR items one at a time on a single background worker thread, in the order they were
 * put. put starts the worker when none is alive. The worker takes the head item, records it as the
 * current item, runs its OCR, and stops once it finds the queue empty. Cancellation works per
 * document or for everything, and covers both waiting items and the current one, with queue state
 * read and changed under the queue's own monitor. The SelectTextListener helpers register one-shot
 * viewer listeners that react to OCR completion events.
 */
package com.ibm.mm.viewer;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

class POCRQueue
{
	Vector<POCRQueueItem> items = new Vector<POCRQueueItem>();
	/**
	 * The item the worker last took; it stays set while its OCR runs and until the queue is found
	 * empty, which is why find and hasDocumentsOCR also check isActive.
	 */
	POCRQueueItem currItemOCR = null;
	Thread ocrThread = null;

	POCRQueue()
	{
		items = new Vector<POCRQueueItem>();
	}

	void cancelAll()
	{
		synchronized (this)
		{
			Iterator<POCRQueueItem> it = items.iterator();
			while (it.hasNext())
			{
				POCRQueueItem r = it.next();

				r.executeCancel();
			}

			items.removeAllElements();

			// The current item is no longer in items, so cancel reaches its else branch and
			// cancels it directly.
			if (currItemOCR != null)
				cancel(currItemOCR);
		}
	}

	void cancel(CMBDocument doc)
	{
		synchronized (this)
		{
			Vector<POCRQueueItem> foundItems = find(doc);
			Enumeration<POCRQueueItem> en = foundItems.elements();
			while (en.hasMoreElements())
			{
				POCRQueueItem r = en.nextElement();
				cancel(r);
			}
		}
	}

	private void cancel(POCRQueueItem r)
	{
		// A queued item is removed so the worker never runs it; the current item was already taken
		// off the queue, so only its cancel is executed.
		if (items.contains(r))
		{
			items.remove(r);
			r.executeCancel();
		}
		else
		{
			r.executeCancel();
		}
	}

	private Vector<POCRQueueItem> find(CMBDocument doc)
	{
		Vector<POCRQueueItem> foundItems = new Vector<POCRQueueItem>();

		synchronized (this)
		{
			// The current item counts only while active, so a finished item that has not yet been
			// cleared is not matched.
			if (currItemOCR != null && currItemOCR.isActive())
			{
				CMBDocument rDoc = currItemOCR.getDocument();
				if (rDoc.equals(doc))
				{
					foundItems.add(currItemOCR);
				}
			}

			Enumeration<POCRQueueItem> en = items.elements();
			while (en.hasMoreElements())
			{
				POCRQueueItem r = en.nextElement();
				CMBDocument rDoc = r.getDocument();
				if (rDoc.equals(doc))
				{
					foundItems.add(r);
				}
			}
		}

		return foundItems;
	}

	boolean contains(CMBDocument doc)
	{
		Vector<POCRQueueItem> foundItems = find(doc);
		if (foundItems.isEmpty())
		{
			return false;
		}

		return true;
	}

	synchronized boolean hasDocumentsOCR()
	{
		if (currItemOCR != null && currItemOCR.isActive())
			return true;

		return !items.isEmpty();
	}

	private synchronized void checkToStartThread()
	{
		if (ocrThread == null || !ocrThread.isAlive())
		{
			// A new thread is made when the previous worker has ended; since put holds the monitor
			// while starting it and adding the item, the worker's first take waits until the item
			// is queued.
			ocrThread = new Thread(new Worker(), "POCRQueue");
			try
			{
				// If setDaemon is refused, the exception is ignored and the thread starts as a
				// non-daemon thread.
				ocrThread.setDaemon(true);
			}
			catch (SecurityException e)
			{
			}
			ocrThread.start();
		}
	}

	private synchronized boolean checkToEndThread()
	{
		if (items.isEmpty())
		{
			// Clears the thread and current item under the monitor, so a later put sees no thread
			// and starts a new worker.
			ocrThread.interrupt();
			ocrThread = null;
			currItemOCR = null;
			return true;
		}
		return false;
	}

	synchronized void put(POCRQueueItem r)
	{
		checkToStartThread();
		items.add(r);
	}

	private synchronized POCRQueueItem take()
	{
		if (items.isEmpty())
		{
			ocrThread = null;
			currItemOCR = null;
			return null;
		}

		// Takes from the head, so items run in put order: putting A then B runs A first.
		currItemOCR = items.firstElement();
		return items.remove(0);
	}

	private class Worker implements Runnable
	{
		private boolean done;

		public void run()
		{
			done = false;
			while (!done)
			{
				POCRQueueItem r = take();
				if (r == null)
					return;

				// Runs outside the monitor, so put, cancel and the status queries are not blocked
				// during OCR.
				r.executeOCR();

				// The loop ends only when the queue was empty after this item; otherwise the next
				// take picks the following item.
				done = checkToEndThread();
			}
		}
	}

	void addListenerForSelectTextAction(CMBGenericDocViewer viewer, CMBDocument document)
	{
		viewer.addDocStateChangedListener(new SelectTextListener(viewer, document, null));
	}

	void addListenerForSelectTextAction(CMBGenericDocViewer viewer, CMBPage page)
	{
		viewer.addDocStateChangedListener(new SelectTextListener(viewer, null, page));
	}

	/**
	 * Switches the viewer to text selection once OCR of the watched
	 * document (change type 24) or page (change type 23) is done.
	 */
	private class SelectTextListener implements CMBGenericDocStateChangedListener
	{
		CMBGenericDocViewer viewer = null;
		CMBDocument document = null;
		CMBPage page = null;
		
		public SelectTextListener(CMBGenericDocViewer viewer, CMBDocument document, CMBPage page)
		{
			this.viewer = viewer;
			this.document = document;
			this.page = page;
		}

		public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt)
		{
			if (evt.getChangeType() == 24)
			{
				// Compares by reference, unlike find, which uses equals.
				if (evt.getDocument() == document)
				{
					viewer.setCurrentMode(113);
					viewer.setCursor("select_text");
					// Removes itself so the switch happens once per registration.
					viewer.removeDocStateChangedListener(this);
				}
			}
			else if (evt.getChangeType() == 23)
			{
				if (document == null)
				{
					// Only page listeners, whose document is null, react to type 23; they match
					// when the event's document is the page's document by reference and the
					// current page number equals the page's number.
					if (evt.getDocument() == page.getDocument() && evt.getCurrentPageNumber() == page.getPageNumber())
					{
						viewer.setCurrentMode(113);
						viewer.setCursor("select_text");
						viewer.removeDocStateChangedListener(this);
					}
				}
			}
		}
	}
}
