/*
 * Each test drives the FaspManager singleton against a bash script that FakeAscp writes into the
 * test's folder and that Environment.setFasp2ScpPath registers as the program to launch. The
 * script's body decides which management messages reach the manager, and the Events listener
 * records what the manager reports. After a latch is released, the test checks the event order,
 * the last SessionStats and FileInfo, and the script's "args" and "received" logs. The path is a
 * static setting, so every test sets it before it starts its transfer.
 */
package com.valrinex.faspmanager;

import static com.valrinex.faspmanager.TransferEvent.CONNECTING;
import static com.valrinex.faspmanager.TransferEvent.FILE_START;
import static com.valrinex.faspmanager.TransferEvent.FILE_STOP;
import static com.valrinex.faspmanager.TransferEvent.SESSION_ERROR;
import static com.valrinex.faspmanager.TransferEvent.SESSION_START;
import static com.valrinex.faspmanager.TransferEvent.SESSION_STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FaspManagerTest {

	/**
	 * Each test gets its own root folder, so the "args" and "received" logs never hold lines of
	 * another test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Events arrive while the test thread waits on a latch, so the list is thread-safe and the
	 * fields are volatile for the test thread to read afterwards.
	 */
	static class Events implements TransferListener {
		final List<TransferEvent> seen = new CopyOnWriteArrayList<TransferEvent>();
		volatile SessionStats last;
		/**
		 * Keeps the last non-null FileInfo, so a later session event without one does not erase
		 * it.
		 */
		volatile FileInfo file;
		final CountDownLatch started = new CountDownLatch(1), end = new CountDownLatch(1);

		public void fileSessionEvent(TransferEvent event, SessionStats stats, FileInfo fileInfo) {
			seen.add(event);
			last = stats;
			if (fileInfo != null)
				file = fileInfo;
			if (event == SESSION_START)
				started.countDown();
			// A normal stop and an error both release end, so awaitEnd returns in either case; the
			// tests tell them apart by seen or the stats.
			if (event == SESSION_STOP || event == SESSION_ERROR)
				end.countDown();
		}

		void awaitStart() throws InterruptedException {
			// The 20-second bound makes a hung session fail with the events seen so far, instead
			// of blocking the build.
			assertTrue("the session did not start: " + seen, started.await(20, TimeUnit.SECONDS));
		}

		void awaitEnd() throws InterruptedException {
			assertTrue("the session did not end: " + seen, end.await(20, TimeUnit.SECONDS));
		}
	}

	/**
	 * The remote side is host files.example.com, user xfer and password "pw", with target /inbox;
	 * the first test finds these again in the logged arguments.
	 */
	private static TransferOrder upload(XferParams params, String... sources) {
		LocalLocation local = new LocalLocation();
		for (String source : sources)
			local.addPath(source);
		RemoteLocation remote = new RemoteLocation("files.example.com", "xfer", null, "pw");
		remote.addPath("/inbox");
		return new TransferOrder(local, remote, params);
	}

	@Test
	public void aFileTransferPassesTheOrderToAscpAndReportsItsEvents() throws Exception {
		// The script reports 2 of 5 bytes, then all 5, then DONE; the manager turns this into
		// FILE_START, FILE_STOP and SESSION_STOP, with 5 written bytes.
		Environment.setFasp2ScpPath(FakeAscp.write(tmp.getRoot(),
				"m STATS 'File: /data/a.txt' 'Size: 5' 'Written: 2'\n"
				+ "m STOP 'File: /data/a.txt' 'Size: 5' 'Written: 5' 'FileBytes: 5'\n"
				+ "m DONE 'TransfersPassed: 1'"));
		XferParams params = new XferParams();
		params.token = "tok";
		Events events = new Events();
		String id = FaspManager.getSingleton().startTransfer(upload(params, "/data/a.txt"), events);
		events.awaitEnd();

		assertEquals(Arrays.asList(CONNECTING, SESSION_START, FILE_START, FILE_STOP, SESSION_STOP), events.seen);
		assertEquals(SessionState.FINISHED, events.last.getState());
		assertEquals(5, events.last.getTotalWrittenBytes());
		assertEquals(FileState.FINISHED, events.file.getState());
		String args = FakeAscp.log(tmp.getRoot(), "args");
		// The returned id is passed with -u, and the script repeats it as UserStr in each message
		// it sends.
		assertTrue(args, args.contains("-u " + id));
		// The token and password reach the process as environment variables, which the script logs
		// after its arguments, not on the command line.
		assertTrue(args, args.contains("--mode send --host files.example.com --user xfer /data/a.txt /inbox token=tok pass=pw"));
	}

	@Test
	public void aStreamIsSentInChunksOfTheChunkSizeBetweenPutAndClose() throws Exception {
		// The script reads messages until one of type CLOSE, then stops the file and ends the
		// session.
		Environment.setFasp2ScpPath(FakeAscp.write(tmp.getRoot(),
				"until [[ $msg == *'Type: CLOSE'* ]]; do next; done\n"
				+ "m STOP 'File: out.txt'\n"
				+ "m DONE"));
		XferParams params = new XferParams();
		// With chunks of 4, "hello world" (11 bytes) goes out as 4, 4 and 3 bytes at offsets 0, 4
		// and 8.
		params.chunkSize = 4;
		Events events = new Events();
		FaspManager manager = FaspManager.getSingleton();
		String id = manager.startTransfer(new StreamOrder(new RemoteLocation("h", "u", null, null), params), events);
		manager.addSource(id, new ByteArrayInputStream("hello world".getBytes("UTF-8")), "out.txt");
		manager.lockPersistentSession(id);
		events.awaitEnd();

		assertEquals(SESSION_STOP, events.seen.get(events.seen.size() - 1));
		String received = FakeAscp.log(tmp.getRoot(), "received");
		String[] expected = { "Type: PUT;Destination: out.txt;", "Offset: 0;Size: 4;", "hell;", "Offset: 4;Size: 4;", "o wo;",
				"Offset: 8;Size: 3;", "rld;", "Type: CLOSE;Destination: out.txt;" };
		// Each search starts at the previous match, so the parts must appear in this order, not
		// merely somewhere.
		int at = 0;
		for (String part : expected) {
			at = received.indexOf(part, at);
			assertTrue("missing in order: " + part + " in " + received, at >= 0);
		}
		assertTrue(FakeAscp.log(tmp.getRoot(), "args").contains("--chunk-size 4 --faspmgr-io"));
	}

	@Test
	public void aCancelledSessionEndsAsCancelledAndTakesNoMoreRateChanges() throws Exception {
		// The two next calls read the RATE and CANCEL messages the test sends; sleep keeps the
		// connection open after the ERROR reply.
		Environment.setFasp2ScpPath(FakeAscp.write(tmp.getRoot(),
				"next\nnext\nm ERROR 'Code: 9' 'Description: cancelled by user'\nsleep 1"));
		Events events = new Events();
		FaspManager manager = FaspManager.getSingleton();
		String id = manager.startTransfer(upload(new XferParams(), "/data/a.txt"), events);
		// Waiting for SESSION_START means the session is running when setRate and cancelTransfer
		// are called.
		events.awaitStart();
		assertTrue(manager.setRate(id, 300, 10, Policy.FIXED));
		manager.cancelTransfer(id);
		events.awaitEnd();

		// After the cancel, the ERROR reply ends the session as CANCELLED, and a later setRate
		// returns false.
		assertEquals(SessionState.CANCELLED, events.last.getState());
		assertFalse(manager.setRate(id, 400, 10, Policy.FIXED));
		String received = FakeAscp.log(tmp.getRoot(), "received");
		assertTrue(received, received.contains("Type: RATE;Rate: 300;MinRate: 10;Adaptive: Fixed;"));
		assertTrue(received, received.contains("Type: CANCEL;"));
	}

	@Test
	public void anAscpThatCannotBeLaunchedFailsTheSessionWithCode11() throws Exception {
		// The file is never created, so the launch fails: the first event is SESSION_ERROR with
		// code 11, with no CONNECTING before it.
		Environment.setFasp2ScpPath(new File(tmp.getRoot(), "no-ascp").getPath());
		Events events = new Events();
		FaspManager.getSingleton().startTransfer(upload(new XferParams(), "/data/a.txt"), events);
		events.awaitEnd();
		assertEquals(SESSION_ERROR, events.seen.get(0));
		assertEquals(11, events.last.getErrorCode());
	}

	@Test
	public void invalidParametersAreRejectedBeforeAscpIsLaunched() throws Exception {
		// Even an empty body would log the arguments on launch, so an empty "args" log proves the
		// script never ran.
		Environment.setFasp2ScpPath(FakeAscp.write(tmp.getRoot(), ""));
		XferParams params = new XferParams();
		// A target rate below the minimum makes the parameters invalid.
		params.targetRateKbps = 100;
		params.minimumRateKbps = 200;
		try {
			FaspManager.getSingleton().startTransfer(upload(params, "/data/a.txt"));
			fail();
		} catch (ValidationException expected) {
		}
		assertEquals("", FakeAscp.log(tmp.getRoot(), "args"));
	}
}
