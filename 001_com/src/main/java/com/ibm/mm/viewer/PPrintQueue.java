/*
 * A first-in, first-out queue of print items served by a single background worker thread. put adds
 * an item and starts the worker if none is alive. The worker takes items in order, records each
 * one as currItemPrinting, runs executePrint, and stops once the queue is empty after a job. The
 * cancel methods remove matching waiting items and call executeCancel on them and on the current
 * item. All shared state is guarded by the queue's own monitor.
 */
package com.ibm.mm.viewer;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

class PPrintQueue
{
	/**
	 * Items waiting to print, oldest first. take removes an item from here before it is printed.
	 */
	Vector items = new Vector();
	
	/**
	 * The item most recently handed to the worker by take.
	 */
	PPrintQueueItem currItemPrinting = null;
	
	Thread printThread = null;
	
	PPrintQueue()
	{
		items = new Vector();
	}
	
	/**
	 * Waiting items are cancelled and dropped first. The current item is no longer in items, so
	 * cancel(PPrintQueueItem) reaches its else branch and only calls executeCancel on it.
	 */
	void cancelAll()
	{
		synchronized(this)
		{
			// Mark them canceled
			Iterator it = items.iterator();
			while(it.hasNext())
			{
				PPrintQueueItem r = (PPrintQueueItem)it.next();
				r.executeCancel();
			}
			
			// Remove them all
			items.removeAllElements();
			
			// Cancel the one printing now
			if( currItemPrinting != null )
				cancel( currItemPrinting );
		}
	}
	
	/**
	 * Cancels every item for the document, whether it is current or waiting. Matching is done with
	 * equals.
	 */
	void cancel(CMBDocument doc)
	{
		synchronized(this)
		{
			Vector foundItems = find( doc );
			Enumeration en = foundItems.elements();
			while(en.hasMoreElements())
			{
				PPrintQueueItem r = (PPrintQueueItem)en.nextElement();
				cancel( r );
			}
		}
	}
	
	/**
	 * Both branches call executeCancel; a waiting item is also removed so the worker never takes
	 * it.
	 */
	private void cancel(PPrintQueueItem r)
	{
		if( items.contains( r ) )
		{
			items.remove( r );
			r.executeCancel();
		}
		else
			r.executeCancel();
	}
	
	private Vector find(CMBDocument doc)
	{
		Vector foundItems = new Vector();
		synchronized(this)
		{
			if( currItemPrinting != null )
			{
				CMBDocument rDoc = currItemPrinting.getPagePrintable().getPageModel().getDocument();
				if( rDoc.equals( doc ) )
					foundItems.add( currItemPrinting );
			}
			
			Enumeration en = items.elements();
			while( en.hasMoreElements() )
			{
				// find the documents
				PPrintQueueItem r = (PPrintQueueItem)en.nextElement();
				// Waiting items without a page printable cannot belong to any document, so they
				// are skipped.
				if( r.getPagePrintable() == null )
					continue;
				CMBDocument rDoc = r.getPagePrintable().getPageModel().getDocument();
					
				if( rDoc.equals( doc ) )
					foundItems.add( r );
			}
		}
		return( foundItems );
	}
	
	/**
	 * True while an item is current or any item is waiting.
	 */
	boolean hasDocumentsPrinting()
	{
		if( currItemPrinting != null )
			return true;
		return( items.isEmpty() ? false : true );
	}
	
	boolean isDocumentPrinting(CMBDocument doc)
	{
		synchronized(this)
		{
			if( currItemPrinting != null )
			{	
				CMBDocument rDoc = currItemPrinting.getPagePrintable().getPageModel().getDocument();
				if( rDoc.equals( doc ) )
					return( true );
			}
			
			Enumeration en = items.elements();
			while( en.hasMoreElements() )
			{
				// find the documents
				PPrintQueueItem r = (PPrintQueueItem)en.nextElement();
				if( r.getPagePrintable() == null )
					continue;
				CMBDocument rDoc = r.getPagePrintable().getPageModel().getDocument();
				if( rDoc.equals( doc ) )
					return( true );
			}
			return( false );
		}
	}
	
	private synchronized void checkToStartThread()
	{
		// A new worker is created when none exists or the previous one has finished, for example
		// after take returned null.
		if( printThread == null || !printThread.isAlive() )
		{
			printThread = new Thread(new Worker(),"PPrintQueue");
			try
			{
				// As a daemon the worker does not keep the JVM running; if a SecurityException
				// blocks this, the thread runs as a non-daemon thread.
				printThread.setDaemon(true);
			}
			catch(SecurityException x)
			{
				// keep running as a non-daemon thread
			}
				
			printThread.start();
		}
	}
	
	/**
	 * Runs under the same lock as put. Either put has already added an item, so the worker
	 * continues, or put runs afterwards, finds printThread null, and starts a new worker. This
	 * means no item is left without a worker.
	 */
	private synchronized boolean checkToEndThread()
	{
		if( items.isEmpty() )
		{	
			printThread.interrupt();	
			printThread = null;
			
			return( true );
		}
		return( false );
	}
	
	synchronized void put(PPrintQueueItem r)
	{
		// Starting the thread before adding the item works because the worker's take must wait for
		// this lock, and by then the item is in the queue.
		checkToStartThread();
		items.add( r );
	}
	
	private synchronized PPrintQueueItem take()
	{
		if( items.isEmpty() )
			return( null );
		// Recorded as current before removal so that find and isDocumentPrinting can still match
		// the item while it prints.
		currItemPrinting = (PPrintQueueItem)items.firstElement();	
		return (PPrintQueueItem)items.remove(0);
	}
	
	private class Worker implements Runnable
	{
		private boolean done;
		
		public void run()
		{
			done = false;
			while( !done )
			{
				// A null result means the queue was emptied, for example by cancelAll, so the
				// worker ends without clearing printThread; checkToStartThread later sees the
				// thread is dead and replaces it.
				PPrintQueueItem r = take();
				if( r == null )
					return;
				r.executePrint();
				// Checked after each job, so the worker exits as soon as the queue is empty.
				done = checkToEndThread();
			}
		}
	}
}
