package com.valrinex.faspex.client.sdklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valrinex.faspex.client.sdklite.callbacks.PackageCallback;
import com.valrinex.faspex.client.sdklite.callbacks.PackagesCallback;
import com.valrinex.faspex.client.sdklite.callbacks.StorageLocationCallback;
import com.valrinex.faspex.client.sdklite.data.DownloadSettings;
import com.valrinex.faspex.client.sdklite.data.ErrorInfo;
import com.valrinex.faspex.client.sdklite.data.FaspexPackage;
import com.valrinex.faspex.client.sdklite.data.SampleProps;
import com.valrinex.faspex.client.sdklite.data.Source;
import com.valrinex.faspex.client.sdklite.data.StorageLocation;
import com.valrinex.faspex.client.sdklite.data.TransferSessionInfo;
import com.valrinex.faspex.client.sdklite.data.UploadSettings;
import com.valrinex.faspmanager.FakeAscp;
import com.valrinex.faspmanager.TransferEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FaspexTest {

	private static final String FEED = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:package='urn:package'><title>Sent</title>"
			+ "<entry><id> 11 </id><title>First</title><published>2024-05-01T10:20:30.123Z</published>"
			+ "<author><email>me@example.com</email></author><package:to><package:email>bob@example.com</package:email></package:to>"
			+ "<content>note</content><link rel='package' href='https://faspex/pkg/11'/></entry>"
			+ "<entry><id>12</id><title>Second</title><published>2024-05-02T10:20:30Z</published>"
			+ "<link rel='package' href='https://faspex/pkg/12'/></entry></feed>";

	private static final String SEND_SPEC = ("{'links':{'status':'http://faspex/status/1'},'xfer_sessions':[{'remote_host':'10.0.0.5',"
			+ "'remote_user':'faspex','token':'T1','ssh_port':22,'fasp_port':33001,'cookie':'c1','min_rate_kbps':0,"
			+ "'target_rate_kbps':1000,'rate_policy':'fair','create_dir':true,'cipher':'aes-128',"
			+ "'destination_root':'/Q3 - 1234.aspera-package/contents'}]}").replace('\'', '"');

	/** Adds each file it is told about and ends the session when asked to. */
	private static final String PERSISTENT_ASCP = "while next; do case $msg in\n"
			+ " *'Type: START'*) f=${msg#*Source: }; f=${f%%;*}; m STATS \"File: $f\" 'Size: 3'; m STOP \"File: $f\" 'Size: 3';;\n"
			+ " *'Type: DONE'*) m DONE; exit 0;;\n"
			+ "esac; done";

	private static final String DOWNLOAD_HREF = "fasp://xfer@127.0.0.1:33001/pkgs/11?port=22&tags64=abc";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private volatile String authorization;
	private File ascpDir;

	@Before
	public void setUp() throws Exception {
		ascpDir = tmp.newFolder("ascp");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/aspera/faspex/", ex -> {
			String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
			String key = query == null ? path : path + "?" + query;
			requests.add(ex.getRequestMethod() + " " + key + " " + read(ex.getRequestBody()));
			authorization = ex.getRequestHeaders().getFirst("Authorization");
			String answer = answers.containsKey(key) ? answers.get(key) : answers.get(path);
			byte[] out = (answer == null ? "no such page" : answer).getBytes("UTF-8");
			ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		return out.toString("UTF-8");
	}

	private Faspex faspex() {
		return new Faspex("http://127.0.0.1:" + server.getAddress().getPort(), "alice", "pw", false, false);
	}

	static class Transfer implements PackageTransferListener {
		final List<TransferEvent> events = new CopyOnWriteArrayList<TransferEvent>();
		final List<ErrorInfo> errors = new CopyOnWriteArrayList<ErrorInfo>();
		final CountDownLatch done = new CountDownLatch(1);

		public void onTransferEvent(TransferEvent event, TransferSessionInfo info) {
			events.add(event);
		}

		public void onError(ErrorInfo error) {
			errors.add(error);
		}

		public void onDone() {
			done.countDown();
		}

		void awaitDone() throws InterruptedException {
			assertTrue("not done, errors: " + errors, done.await(30, TimeUnit.SECONDS));
		}
	}

	/** Collects what one asynchronous callback delivers. */
	static class Result implements PackagesCallback, PackageCallback, StorageLocationCallback {
		volatile Object value;
		volatile ErrorInfo error;
		final CountDownLatch arrived = new CountDownLatch(1);

		private void set(Object v) {
			value = v;
			arrived.countDown();
		}

		public void onPackages(List<FaspexPackage> packages) { set(packages); }
		public void onPackage(FaspexPackage pkg) { set(pkg); }
		public void onStorageLocations(List<StorageLocation> locations) { set(locations); }
		public void onError(ErrorInfo e) { error = e; arrived.countDown(); }

		Object await() throws InterruptedException {
			assertTrue(arrived.await(10, TimeUnit.SECONDS));
			return value;
		}
	}

	private static List<String> ids(List<?> items) {
		List<String> ids = new ArrayList<String>();
		for (Object item : items)
			ids.add(item instanceof FaspexPackage ? ((FaspexPackage) item).getId() : ((StorageLocation) item).getId());
		return ids;
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(50))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	@Test
	public void aFilePackageIsAnnouncedToFaspexAndItsFilesAreSentThroughAscp() throws Exception {
		answers.put("/aspera/faspex/send", SEND_SPEC);
		File report = tmp.newFile("report.txt");
		FaspexPackage pkg = new FaspexPackage();
		pkg.setTitle("Q3");
		pkg.setRecipients(Arrays.asList("bob@example.com"));
		final String[] packageId = new String[1];
		Transfer transfer = new Transfer();
		faspex().sendPackageAndGetSpec(pkg, Arrays.asList(Source.createFileSource(report.getPath())),
				UploadSettings.forFiles(null, FakeAscp.write(ascpDir, PERSISTENT_ASCP), null), transfer,
				(spec, id) -> packageId[0] = id);
		transfer.awaitDone();

		JSONObject delivery = new JSONObject(requests.get(0).substring("POST /aspera/faspex/send ".length())).getJSONObject("delivery");
		assertEquals("Q3", delivery.getString("title"));
		assertEquals("bob@example.com", delivery.getJSONArray("recipients").getString(0));
		assertEquals(report.getPath(), delivery.getJSONArray("sources").getJSONObject(0).getJSONArray("paths").getString(0));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("alice:pw".getBytes()), authorization);
		assertEquals("1234", packageId[0]);
		String received = FakeAscp.log(ascpDir, "received");
		assertTrue(received, received.contains("Type: START;Source: " + report.getPath() + ";Destination: report.txt;"));
		String args = FakeAscp.log(ascpDir, "args");
		assertTrue(args, args.contains("--keepalive --mode send --host 10.0.0.5 --user faspex") && args.contains("token=T1"));
	}

	@Test
	public void aClientWithoutCertificateValidationLeavesTheProcessHttpsDefaultsAlone() {
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		new Faspex("https://127.0.0.1:" + server.getAddress().getPort(), "alice", "pw", true, false);
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
	}

	@Test
	public void unusableSourcesOrSettingsAreReportedWithoutContactingFaspex() throws Exception {
		File a = tmp.newFile("x.txt"), b = new File(tmp.newFolder("b"), "x.txt");
		b.createNewFile();
		UploadSettings files = UploadSettings.forFiles(null, "ascp", null);
		Object[][] cases = {
				{ Arrays.asList(Source.createFileSource(new File(tmp.getRoot(), "absent.txt").getPath())), files, "File doesn't exist" },
				{ Arrays.asList(Source.createFileSource(a.getPath()), Source.createFileSource(b.getPath())), files, "duplicate file names: x.txt" },
				{ Arrays.asList(Source.createFileSource(a.getPath()), Source.createRemoteSource("1", "/r")), files, "Don't mix remote" },
				{ Arrays.asList(Source.createFileSource(a.getPath())), null, "UploadSettings.forFiles()" } };
		for (Object[] c : cases) {
			Transfer transfer = new Transfer();
			FaspexPackage pkg = new FaspexPackage();
			pkg.setRecipients(Arrays.asList("bob@example.com"));
			@SuppressWarnings("unchecked")
			List<Source> sources = (List<Source>) c[0];
			faspex().sendPackage(pkg, sources, (UploadSettings) c[1], transfer);
			assertTrue(c[2] + " in " + transfer.errors, transfer.errors.get(0).getInternalMessage().contains((String) c[2]));
		}
		assertTrue(requests.isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void sentPackagesAreListedNewestFirstFromTheAtomFeed() throws Exception {
		answers.put("/aspera/faspex/sent.atom?page=1", FEED);
		Result result = new Result();
		faspex().getSentPackages(1, result);
		List<FaspexPackage> packages = (List<FaspexPackage>) result.await();

		assertEquals(Arrays.asList("12", "11"), ids(packages));
		FaspexPackage first = packages.get(1);
		assertEquals("First", first.getTitle());
		assertEquals("https://faspex/pkg/11", first.getHref());
		assertEquals(Arrays.asList("bob@example.com"), first.getRecipients());
		assertEquals("note", first.getNote());
	}

	@Test
	public void oneSentPackageIsSearchedPageByPageUntilThePagesRunOut() throws Exception {
		answers.put("/aspera/faspex/sent.atom?page=1", FEED);
		answers.put("/aspera/faspex/sent.atom?page=2", "<feed><title>Sent</title></feed>");
		Result found = new Result(), missing = new Result();
		faspex().getSentPackage("12", found);
		faspex().getSentPackage("99", missing);
		assertEquals("https://faspex/pkg/12", ((FaspexPackage) found.await()).getHref());
		missing.await();
		assertNull(missing.value);
		assertNull(missing.error);
	}

	@Test
	public void anErrorReplyToAListingReachesTheCallback() throws Exception {
		answers.put("/aspera/faspex/inbox.atom", "<error><message>not allowed</message></error>");
		Result result = new Result();
		faspex().getReceivedPackages(1, result);
		result.await();
		assertEquals("not allowed", result.error.getInternalMessage());
	}

	@Test
	public void aReplyWithADoctypeIsRefusedAndItsEntitiesAreNotExpanded() throws Exception {
		answers.put("/aspera/faspex/sent.atom?page=1", "<!DOCTYPE feed [<!ENTITY first 'Entity'>]>" + FEED.replace(">First<", ">&first;<"));
		Result result = new Result();
		faspex().getSentPackages(1, result);
		result.await();
		assertNull(result.value);
		assertNotNull(result.error);
	}

	@Test
	public void aPackageIsDownloadedWithAnIssuedTokenThroughAscp() throws Exception {
		answers.put("/aspera/faspex/issue-token?direction=down", "TOK");
		File key = tmp.newFile("id_rsa"), target = tmp.newFolder("downloads");
		String ascp = FakeAscp.write(ascpDir, "m STATS 'File: a.txt' 'Size: 3'\nm STOP 'File: a.txt' 'Size: 3'\nm DONE");
		Transfer transfer = new Transfer();
		faspex().downloadPackage(DOWNLOAD_HREF, target.getPath(), new DownloadSettings(key.getPath(), ascp), transfer);
		transfer.awaitDone();

		assertTrue(requests.get(0), requests.get(0).contains("<url href=\"" + DOWNLOAD_HREF + "\" />"));
		String args = FakeAscp.log(ascpDir, "args");
		assertTrue(args, args.contains("-i " + key.getPath() + " --mode recv --host 127.0.0.1 --user xfer /pkgs/11 " + target.getPath() + " token=TOK"));
		assertTrue(transfer.events.contains(TransferEvent.SESSION_STOP));
	}

	@Test
	public void aFailedDownloadIsTriedFourTimesInAll() throws Exception {
		answers.put("/aspera/faspex/issue-token?direction=down", "TOK");
		String ascp = FakeAscp.write(ascpDir, "m ERROR 'Code: 5' 'Description: disk full'\nsleep 1");
		final Transfer transfer = new Transfer();
		faspex().downloadPackage(DOWNLOAD_HREF, tmp.newFolder("downloads").getPath(), new DownloadSettings(tmp.newFile("key").getPath(), ascp), transfer);
		waitFor(() -> transfer.errors.size() == 4);
		Thread.sleep(1000);
		assertEquals(4, FakeAscp.log(ascpDir, "args").split("\n").length);
		assertEquals(4, transfer.errors.size());
		assertEquals(1, transfer.done.getCount());
	}

	@Test
	public void aStoppedDownloadIsNotTriedAgain() throws Exception {
		answers.put("/aspera/faspex/issue-token?direction=down", "TOK");
		String ascp = FakeAscp.write(ascpDir, "m STATS 'File: a.txt'\nnext\nm ERROR 'Code: 9' 'Description: cancelled'\nsleep 1");
		final Faspex faspex = faspex();
		faspex.downloadPackage(DOWNLOAD_HREF, tmp.newFolder("downloads").getPath(), new DownloadSettings(tmp.newFile("key").getPath(), ascp), new Transfer());
		waitFor(() -> faspex.downloadSessionInfo.sessionId != null);
		faspex.stop();
		waitFor(() -> FakeAscp.log(ascpDir, "received").contains("Type: CANCEL"));
		Thread.sleep(3000);
		assertEquals(1, FakeAscp.log(ascpDir, "args").split("\n").length);
	}

	@Test
	public void aDownloadNeedsAPackageIdAndAnExistingKeyFile() throws Exception {
		Transfer noId = new Transfer(), noKey = new Transfer();
		faspex().downloadPackageById(" ", "dl", new DownloadSettings("key", "ascp"), noId);
		faspex().downloadPackage(DOWNLOAD_HREF, "dl", new DownloadSettings(new File(tmp.getRoot(), "absent").getPath(), "ascp"), noKey);
		assertEquals("You need to specify a package ID to download", noId.errors.get(0).getInternalMessage());
		assertTrue(noKey.errors.get(0).getInternalMessage().contains("does not exist"));
		assertTrue(requests.isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void storageLocationsAreListed() throws Exception {
		answers.put("/aspera/faspex/file_sources", "{\"items\":[{\"id\":1,\"name\":\"Main\"},{\"id\":2,\"name\":\"Archive\"}]}");
		Result result = new Result();
		faspex().getStorageLocations(result);
		assertEquals(Arrays.asList("1", "2"), ids((List<StorageLocation>) result.await()));
	}

	@Test
	public void aUserWithoutRightsGetsAnErrorInsteadOfLocations() throws Exception {
		answers.put("/aspera/faspex/file_sources", "{\"code\":403,\"user_message\":\"no\"}");
		Result result = new Result();
		faspex().getStorageLocations(result);
		result.await();
		assertEquals("403", result.error.getCode());
		assertEquals("Forbidden", result.error.getUserMessage());
	}

	@Test
	public void aRunningDownloadCanBePausedAndResumed() throws Exception {
		answers.put("/aspera/faspex/issue-token?direction=down", "TOK");
		String ascp = FakeAscp.write(ascpDir, "m STATS 'File: a.txt'\nm STATS 'File: a.txt' 'Rate: 700' 'MinRate: 5'\nnext\nnext\n"
				+ "m STOP 'File: a.txt'\nm DONE");
		final Faspex faspex = faspex();
		Transfer transfer = new Transfer();
		faspex.downloadPackage(DOWNLOAD_HREF, tmp.newFolder("downloads").getPath(), new DownloadSettings(tmp.newFile("key").getPath(), ascp), transfer);
		waitFor(() -> faspex.downloadSessionInfo != null && faspex.downloadSessionInfo.targetRate == 700);
		faspex.pause();
		assertTrue(faspex.downloadSessionInfo.paused);
		faspex.resume();
		transfer.awaitDone();

		String received = FakeAscp.log(ascpDir, "received");
		int pause = received.indexOf("Type: RATE;Rate: 0;MinRate: 0;");
		assertTrue(received, pause >= 0 && received.indexOf("Type: RATE;Rate: 700;MinRate: 5;", pause) > pause);
		assertNotNull(faspex.downloadSessionInfo.sessionId);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aPackageWithOneMetadataFieldIsListed() throws Exception {
		answers.put("/aspera/faspex/sent.atom?page=1", "<feed><title>Sent</title><entry><id>13</id><title>Third</title>"
				+ "<published>2024-05-03T10:20:30Z</published><metadata><field name='Project'>Apollo</field></metadata>"
				+ "<link rel='package' href='https://faspex/pkg/13'/></entry></feed>");
		Result result = new Result();
		faspex().getSentPackages(1, result);
		List<FaspexPackage> packages = (List<FaspexPackage>) result.await();

		assertEquals(Arrays.asList("13"), ids(packages));
		assertEquals("Apollo", packages.get(0).getMetadata().get("Project"));
	}

	@Test(timeout = 30000)
	public void aSentPackageIsFoundAgainAfterAFailedSearch() throws Exception {
		Faspex faspex = faspex();
		Result failed = new Result(), found = new Result();
		faspex.getSentPackage("12", failed);
		assertNotNull(failed.error);
		answers.put("/aspera/faspex/sent.atom?page=1", FEED);
		faspex.getSentPackage("12", found);
		assertEquals("https://faspex/pkg/12", ((FaspexPackage) found.await()).getHref());
	}

	@Test
	public void theSamplePropertiesListEachRecipientOnItsOwn() throws Exception {
		File file = new File(Util.getPropertiesPath());
		file.getParentFile().mkdirs();
		try {
			Files.write(file.toPath(), ("faspexServer=http://faspex\nfaspexUserName=alice\npassword=pw\ntitle=Q3\nnote=n\ncertValidationOff=false\n"
					+ "recipients=bob@example.com, carol@example.com\ndownloadNotifyRecipients=dan@example.com,erin@example.com\n").getBytes("UTF-8"));
			SampleProps props = SampleProps.load();
			assertEquals(Arrays.asList("bob@example.com", "carol@example.com"), props.recipients);
			assertEquals(Arrays.asList("dan@example.com", "erin@example.com"), props.downloadNotifyRecipients);
		} finally {
			Util.deleteDir(new File("examples"));
		}
	}
}
