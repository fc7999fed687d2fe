/*
 * Sends, lists and downloads packages on a package-delivery server. REST calls through RestClient
 * carry the metadata, and the FaspManager singleton moves the bytes. A send copies the package's
 * fields onto the instance and validates the sources and settings. It then starts a server-side
 * delivery for any remote source, or asks the server for a transfer spec and opens one file
 * session plus one session per stream source, polling their listeners until each ends. A download
 * gets a token for the package link and runs a TransferJob with up to four attempts. Each send or
 * download overwrites the shared fields, including the session listener list that stop, pause and
 * resume work on.
 */
package com.valrinex.faspex.client.sdklite;

import com.valrinex.faspex.client.sdklite.callbacks.PackageCallback;
import com.valrinex.faspex.client.sdklite.callbacks.PackagesCallback;
import com.valrinex.faspex.client.sdklite.callbacks.ResultsCallback;
import com.valrinex.faspex.client.sdklite.callbacks.StorageLocationCallback;
import com.valrinex.faspex.client.sdklite.callbacks.StringCallback;
import com.valrinex.faspex.client.sdklite.callbacks.TransferSpecCallback;
import com.valrinex.faspex.client.sdklite.data.DownloadSettings;
import com.valrinex.faspex.client.sdklite.data.ErrorInfo;
import com.valrinex.faspex.client.sdklite.data.FaspexPackage;
import com.valrinex.faspex.client.sdklite.data.Format;
import com.valrinex.faspex.client.sdklite.data.Source;
import com.valrinex.faspex.client.sdklite.data.StorageLocation;
import com.valrinex.faspex.client.sdklite.data.TransferSessionInfo;
import com.valrinex.faspex.client.sdklite.data.TransferType;
import com.valrinex.faspex.client.sdklite.data.UploadSettings;
import com.valrinex.faspex.client.sdklite.internal.FaspManagerListener;
import com.valrinex.faspex.client.sdklite.internal.RestClient;
import com.valrinex.faspex.client.sdklite.internal.TransferJob;
import com.valrinex.faspmanager.Encryption;
import com.valrinex.faspmanager.Environment;
import com.valrinex.faspmanager.FaspManager;
import com.valrinex.faspmanager.InitializationException;
import com.valrinex.faspmanager.LocalLocation;
import com.valrinex.faspmanager.Policy;
import com.valrinex.faspmanager.RemoteLocation;
import com.valrinex.faspmanager.Resume;
import com.valrinex.faspmanager.StreamOrder;
import com.valrinex.faspmanager.TransferEvent;
import com.valrinex.faspmanager.TransferOrder;
import com.valrinex.faspmanager.XferParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of the latest send or download in instance fields, so the callbacks created by
 * one call read the values that call stored.
 */
public class Faspex {
	private String title, note;
	private List<String> recipients;
	private List<String> downloadNotifyRecipients, uploadNotifyRecipients;
	private String faspexServer, userName, password, earPassphrase, ascpPath, ascp4Path;
	private boolean certValidationOff;
	/**
	 * Created by downloadPackage; its stopped flag is set by stop() and ends the download retry
	 * loop.
	 */
	public 	TransferSessionInfo downloadSessionInfo;
	/**
	 * Replaced by every send or download, so stop, pause and resume reach only the sessions of the
	 * most recent one.
	 */
	private List<FaspManagerListener> sessionListeners;
	/**
	 * Read inside the send callback to build the RemoteLocation; send and download strip
	 * "target/jfx/app/" from it before checking that the file exists.
	 */
	public String privateKeyPath;
	private List<Source> sources;
	private Map<String, String> metadata;
	/**
	 * fetchingPackages keeps getSentPackage to one outstanding page request; transferringRemote is
	 * cleared when a remote delivery completes or fails.
	 */
	private boolean fetchingPackages, transferringFiles, transferringStreams, transferringRemote, autoShutdown;
	/**
	 * Computed by sendPackageImpl; monitorRemoteTransfer reads the file and stream counts to
	 * decide whether a finished remote delivery ends the whole package.
	 */
	private int numFilesInPackage, numStreamsInPackage, numRemoteSourcesInPackage;
	private boolean debugOn;
	/**
	 * Comes from UploadSettings and may be null; getTransferParams creates it when needed and
	 * fills it from the server's transfer spec.
	 */
	private XferParams xferParams;

	private static final String TYPE_JSON = "application/json";
	private static final String TYPE_XML = "application/xml";
	private static final String TYPE_PLAIN = "text/plain";

	// the trust-all socket factory and host name verifier of clients built with certificate validation off,
	// set on this SDK's own connections only
	private static SSLSocketFactory trustAllSocketFactory;
	private static HostnameVerifier trustAllHostnameVerifier;

	private Faspex() {}
	
	/**
	 * Failures during setup are printed rather than thrown, so the constructor always returns an
	 * instance; the ascp path set here is replaced by the configured path when a send or download
	 * starts.
	 */
	public Faspex(String faspexServer, String userName, String password, boolean certValidationOff, boolean debugOn) {
		this.faspexServer = faspexServer;
		this.userName = userName;
		this.password = password;
		this.certValidationOff = certValidationOff;
		this.debugOn = debugOn;

		try {
			Environment.setFasp2ScpPath("*");
			// FASP debugging follows the debugOn flag, which transferStreams also reads to choose
			// its error message.
			FaspManager.getSingleton().setFaspDebug(debugOn);

			if (certValidationOff) {
				try {
					trustAllHttpsCertificates();
					disableCertValidation();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			System.out.println("Unable to load Faspex: " + e);
		}
	}

	private void sendFilePackage(FaspexPackage pkg, List<Source> sources, UploadSettings settings,
			final PackageTransferListener transferListener) {
		sendPackageImpl(pkg, sources, settings, transferListener, null);
	}

	/**
	 * Results and failures come back only through transferListener; nothing is thrown to the
	 * caller.
	 */
	public void sendPackage(FaspexPackage pkg, List<Source> sources, UploadSettings settings,
			final PackageTransferListener transferListener) {
		sendPackageImpl(pkg, sources, settings, transferListener, null);
	}

	/**
	 * Same as sendPackage, but specListener also receives the transfer spec and a package id
	 * parsed from its destination_root before any session starts.
	 */
	public void sendPackageAndGetSpec(FaspexPackage pkg, List<Source> sources, UploadSettings settings,
			final PackageTransferListener transferListener, final TransferSpecListener specListener) {
		sendPackageImpl(pkg, sources, settings, transferListener, specListener);
	}

	/**
	 * Validation problems go to transferListener.onError and return early. Once the server returns
	 * a spec, the callback starts the sessions and blocks while polling until every session has
	 * stopped or failed.
	 */
	private void sendPackageImpl(final FaspexPackage pkg, final List<Source> sources, final UploadSettings settings,
			final PackageTransferListener transferListener, final TransferSpecListener specListener) {
		// These values are kept on the instance because getFaspexSendData and
		// transferRemoteSources read them from the fields, not from pkg.
		title = pkg.getTitle();
		recipients = pkg.getRecipients();
		note = pkg.getNote();
		earPassphrase = pkg.getEarPassphrase();
		metadata = pkg.getMetadata();
		this.sources = sources;

		// With null settings the key path, ascp paths, autoShutdown and xferParams keep whatever
		// an earlier call stored; checkUseOfSettings rejects null settings whenever file or stream
		// sources are present.
		if (settings != null) {
			privateKeyPath = settings.getPrivateKeyPath();
			if (privateKeyPath != null) {
				privateKeyPath = privateKeyPath.replace("target/jfx/app/", "");
				try {
					// A missing key file stops the send before any network request is made.
					checkPrivateKeyPath(privateKeyPath);
				} catch (Exception e) {
					transferListener.onError(new ErrorInfo(e.getLocalizedMessage()));
					return;
				}
			}

			ascpPath = settings.getAscpPath();
			ascp4Path = settings.getAscp4Path();
			autoShutdown = settings.isAutoShutdown();
			xferParams = settings.getXferParams();
		}

		uploadNotifyRecipients = pkg.getUploadNotifyRecipients();
		downloadNotifyRecipients = pkg.getDownloadNotifyRecipients();

		try {
			// checkSources collects every source problem into one exception message, and
			// checkUseOfSettings then matches the sources against the settings.
			checkSources(sources);
			checkUseOfSettings(sources, settings);
		} catch (Exception e) {
			transferListener.onError(new ErrorInfo(e.getLocalizedMessage()));
			return;
		}

		// The stream count includes web sources, while checkSources and checkUseOfSettings count
		// only isStream sources.
		numFilesInPackage = getFileTransferCount(sources);
		numStreamsInPackage = getStreamTransferCount(sources);
		numRemoteSourcesInPackage = getRemoteSourceTransferCount(sources);

		// The remote delivery runs through REST callbacks and reports to the same
		// transferListener.
		if (numRemoteSourcesInPackage > 0) {
			transferringRemote = true;
			List<Source> remoteSources = new ArrayList<Source>();
			for (Source source : sources) {
				if (source.isRemoteSource()) {
					remoteSources.add(source);
				}
			}
			transferRemoteSources(pkg, remoteSources, transferListener);
		}

		// A package holding only a remote source stops here; its completion is reported by
		// monitorRemoteTransfer.
		if (numFilesInPackage == 0 && numStreamsInPackage == 0) {
			return;
		}

		getFaspexTransferSpecForSend(new TransferSpecCallback() {
			@Override
			public void onTransferSpec(Map transferSpec, String statusLink) {
				// getFaspexTransferSpecForSend passes a null spec when the response had neither a
				// usable spec nor a coded error message.
				if (transferSpec == null) {
					ErrorInfo error = new ErrorInfo("Unable to get transfer spec");
					transferListener.onError(error);
					return;
				}

				if (specListener != null) {
					// The id is the text between " - " and ".aspera-package"; for example "x -
					// 42.aspera-package" yields "42". If either marker is missing, the listener
					// gets a null id.
					String packageId = null;
					String destinationRoot = (String) transferSpec.get("destination_root");
					if (destinationRoot != null && destinationRoot.trim().length() > 0) {
						int index = destinationRoot.indexOf(" - ");
						if (index != -1) {
							destinationRoot = destinationRoot.substring(index + 3);
							index = destinationRoot.indexOf(".aspera-package");
							if (index != -1) {
								packageId = destinationRoot.substring(0, index);
							}
						}
					}
					specListener.onTransferSpec(transferSpec, packageId);
				}

				try {
					String transferHost = (String) transferSpec.get("remote_host");
					String transferUser = (String) transferSpec.get("remote_user");
					
					// The host and user come from the server's spec, while the key and EAR
					// passphrase come from this instance.
					RemoteLocation remoteDestination = new RemoteLocation(transferHost, transferUser, Faspex.this.privateKeyPath, Faspex.this.earPassphrase);
					// The new list replaces the previous send's listeners before the sessions are
					// registered.
					sessionListeners = new ArrayList<FaspManagerListener>();

					if (numFilesInPackage > 0) {
						transferringFiles = true;

						// transferFiles reads the instance's sources field and adds every file
						// source to a single persistent session.
						FaspManagerListener listener = transferFiles(pkg, Faspex.this.ascpPath, transferSpec,
								remoteDestination, xferParams, transferListener);
						sessionListeners.add(listener);
					}

					if (numStreamsInPackage > 0) {
						transferringStreams = true;

						// One session is opened per non-file source, and each session's listener
						// is added to the list that gets polled.
						List<FaspManagerListener> listeners = transferStreams(pkg, Faspex.this.ascp4Path,
								settings.getAscp4TransferUserPassword(), transferSpec, remoteDestination, xferParams,
								transferListener);
						for (FaspManagerListener listener : listeners) {
							sessionListeners.add(listener);
						}
					}

					// A copy is polled so that removing finished sessions leaves sessionListeners
					// intact for stop, pause and resume. Every 500 ms, listeners whose session
					// stopped or failed are dropped, and onDone fires once none remain, even if
					// some failed.
					List<FaspManagerListener> onGoingSessions = new LinkedList<FaspManagerListener>(sessionListeners);
					while (onGoingSessions.size() > 0) {
						Iterator<FaspManagerListener> iter = onGoingSessions.iterator();
						while (iter.hasNext()) {
							FaspManagerListener listener = iter.next();
							if (listener.isSessionStopped() || listener.isTransferFailure()) {
								iter.remove();
							}
						}
						Thread.sleep(500);
					}

					transferListener.onDone();

					// autoShutdown destroys the shared FaspManager singleton after the package is
					// done.
					if (autoShutdown) {
						FaspManager.getSingleton().destroy();
					}
				} catch (Exception e) {
					ErrorInfo error = new ErrorInfo(e.toString());
					transferListener.onError(error);
				}

			}

			@Override
			public void onError(ErrorInfo error) {
				transferListener.onError(error);
				if (autoShutdown) {
					try {
						FaspManager.getSingleton().destroy();
					} catch (Exception e1) {
						// no work
					}
				}
			}
		});
	}

	public boolean isTransferringFiles() {
		return transferringFiles;
	}

	public boolean isTransferringStreams() {
		return transferringStreams;
	}

	public boolean isTransferringRemote() {
		return transferringRemote;
	}

	public int getNumFilesInPackage() {
		return numFilesInPackage;
	}

	public int getNumStreamsInPackage() {
		return numStreamsInPackage;
	}

	/**
	 * Blocks the calling thread while paging through the sent feed from page 1. Every 500 ms it
	 * issues the next page request if the previous callback has returned. It stops when the id is
	 * found, when a page comes back empty (reporting null), or on an error.
	 */
	public void getSentPackage(final String packageId, final PackageCallback callback) {
		// The list serves as a stop flag that the anonymous callback can change, since a local
		// boolean would have to be final.
		final List<Boolean> quit = new ArrayList<Boolean>();

		int pageNumber = 0;
		while (quit.size() == 0) {
			if (!fetchingPackages) {
				fetchingPackages = true;
				pageNumber++;
				final int page = pageNumber;
				System.out.println("Searching for package - page: " + page + "...");
				getSentPackages(pageNumber, new PackagesCallback() {
					@Override
					public void onPackages(List<FaspexPackage> packages) {
						fetchingPackages = false;
						// getPackagesImpl hands over an empty list when the server returned
						// nothing, so the search ends with a null package instead of paging
						// forever.
						if (packages == null || packages.size() == 0) {
							quit.add(true);
							callback.onPackage(null);
						} else {
							for (FaspexPackage pkg : packages) {
								// A page without a match adds nothing to quit, so the loop
								// requests the next page.
								if (pkg.getId().equals(packageId)) {
									quit.add(true);
									System.out.println("Found package");
									callback.onPackage(pkg);
									break;
								}
							}
						}
					}

					@Override
					public void onError(ErrorInfo error) {
						fetchingPackages = false;
						quit.add(true);
						callback.onError(error);
					}
				});
			}

			try {
				Thread.sleep(500);
			} catch (Exception e) {
				// no work
			}
		}
	}

	/**
	 * Reads the sent feed; a page number starting at 1 gives the numbering in getPackagesImpl.
	 */
	public void getSentPackages(int pageNumber, final PackagesCallback callback) {
		getPackagesImpl(pageNumber, "sent.atom", callback);
	}

	/**
	 * Reads the inbox feed with the same parsing and numbering as the sent feed.
	 */
	public void getReceivedPackages(int pageNumber, final PackagesCallback callback) {
		getPackagesImpl(pageNumber, "inbox.atom", callback);
	}

	/**
	 * Requests one page of the Atom feed as XML and turns each entry into a FaspexPackage. An
	 * "error" key in the result becomes onError; otherwise the callback gets the list, which is
	 * empty when the result was null or had no entries.
	 */
	private void getPackagesImpl(final int pageNumber, String atom, final PackagesCallback callback) {
		final String credentials = getBase64EncodedCredentials(userName, password);

		Map<String, String> headers = new HashMap<String, String>() {
			{
				put("Authorization", credentials);
				put("Content-Type", TYPE_JSON);
				put("Accept", TYPE_XML);
			}
		};

		Map<String, String> params = new HashMap<String, String>() {
			{
				put("page", "" + pageNumber);
			}
		};

		String url = faspexServer + "/aspera/faspex/" + atom;
		RestClient.call("GET", url, params, null, headers, Format.FormatXml, new ResultsCallback() {

			@SuppressWarnings("rawtypes")
			@Override
			public void onResults(Map results) {
				List<FaspexPackage> packages = new ArrayList<FaspexPackage>();

				if (results != null) {
					// An error from the server reaches the caller as onError, with the server's
					// message appended.
					HashMap errData = (HashMap) results.get("error");

					if (errData != null) {
						String value = (String) errData.get("message");
						String message = "Unable to get packages: " + value;
						ErrorInfo error = new ErrorInfo(message);
						callback.onError(error);
						return;
					}

					@SuppressWarnings("unchecked")
					Map<String, Object> feedMap = (Map<String, Object>) results.get("feed");
					Object entries = feedMap.get("entry");
					if (entries != null) {

						// The code accepts both shapes of the feed's entry value: an ArrayList of
						// entry maps or one entry map on its own.
						if (entries.getClass() == ArrayList.class) {
							List<?> list = (List<?>) entries;
							for (Object entry : list) {
								addPackageImpl((HashMap) entry, packages);
							}
						} else {
							addPackageImpl((HashMap) entries, packages);
						}
					}

					// The order is reversed before numbering, so the display numbers follow the
					// reversed list.
					Collections.reverse(packages);

					for (int i = 0; i < packages.size(); i++) {
						FaspexPackage pkg = packages.get(i);
						// Numbering assumes ten entries per page; for example, on page 2 the first
						// package is numbered "11." and the third "13.".
						int num = i + (pageNumber - 1) * 10 + 1;

						pkg.setNum("" + num + ".");
					}
				}

				callback.onPackages(packages);
			}

			@Override
			public void onError(ErrorInfo error) {
				callback.onError(error);
			}
		});
	}

	/**
	 * settings and its private key path must be non-null, since the path is used without a check.
	 * The download listener is registered in sessionListeners before the token request, so stop()
	 * can mark it stopped at any point.
	 */
	public void downloadPackage(final String packageHref, final String downloadPath, final DownloadSettings settings,
			final PackageTransferListener transferListener) {
		privateKeyPath = settings.getPrivateKeyPath();
		privateKeyPath = privateKeyPath.replace("target/jfx/app/", "");
		ascpPath = settings.getAscpPath();
		autoShutdown = settings.isAutoShutdown();
		try {
			checkPrivateKeyPath(privateKeyPath);
		} catch (Exception e) {
			transferListener.onError(new ErrorInfo(e.getLocalizedMessage()));
			return;
		}
		// The configured ascp path replaces the one set in the constructor before the job is
		// built.
		Environment.setFasp2ScpPath(ascpPath);

		downloadSessionInfo = new TransferSessionInfo(TransferType.FILE, null);
		downloadSessionInfo.download = true;
		final FaspManagerListener listener = new FaspManagerListener(downloadSessionInfo, transferListener);
		sessionListeners = new ArrayList<FaspManagerListener>();
		sessionListeners.add(listener);

		getToken(packageHref, new StringCallback() {
			@Override
			public void onString(String token) {
				String faspUrl = packageHref;

				// Everything from "&tags64" onward is dropped before the token is appended; for
				// example, "...?a=1&tags64=x&b=2" becomes "...?a=1&token=T".
				int pos = faspUrl.indexOf("&tags64");
				if (pos != -1) {
					faspUrl = faspUrl.substring(0, pos);
				}

				faspUrl += "&token=" + token;
				TransferJob job = null;
				boolean done;
				int triesRemaining;

				try {
					// If the job cannot be created, the error is reported and no attempt is made.
					job = new TransferJob(faspUrl, downloadPath, privateKeyPath, listener);

					done = false;
					// Three retries give four attempts in all, so triesRemaining starts at 4.
					int numRetries = 3;
					triesRemaining = numRetries + 1;
				} catch (Exception e) {
					System.out.println(e.toString());
					ErrorInfo error = new ErrorInfo(e.toString());
					transferListener.onError(error);
					return;
				}

				// The loop ends on the first success, after four attempts, or once stop() has set
				// the session's stopped flag.
				while (done == false && triesRemaining > 0 && !downloadSessionInfo.stopped) {
					try {
						if (job != null) {
							job.startTransfer();
						}
					} catch (Exception e) {
						// A failed start is only printed; the error code read after monitoring
						// decides whether this attempt counts as a success.
						System.out.println(e);
					}

					job.monitorTransfer();

					triesRemaining--;
					// Error code 0 is the only success case: progress is forced to 100, a
					// SESSION_STOP event is sent, and then onDone follows.
					if (job.getErrorCode() == 0) {
						done = true;
						downloadSessionInfo.progress = 100;
						TransferEvent event = TransferEvent.SESSION_STOP;
						transferListener.onTransferEvent(event, downloadSessionInfo);
						transferListener.onDone();
						if (autoShutdown) {
							try {
								FaspManager.getSingleton().destroy();
							} catch (InitializationException e) {
								// no work
							}
						}
					} else {
						if (triesRemaining > 0) {
							System.out.println("Retrying transfer.");
						}
					}
				}
			}

			@Override
			public void onError(ErrorInfo error) {
				transferListener.onError(error);
			}
		});
	}

	/**
	 * Only the sent feed is searched, through getSentPackage, so this call blocks until that
	 * search ends. The package's href is then passed to downloadPackage with the same settings and
	 * listener.
	 */
	public void downloadPackageById(final String packageId, final String downloadPath, final DownloadSettings settings,
			final PackageTransferListener transferListener) {

		// A null or blank id is rejected before any network request.
		if (packageId == null || packageId.trim().length() == 0) {
			ErrorInfo error = new ErrorInfo("You need to specify a package ID to download");
			transferListener.onError(error);
			
			return;
		}

		if (ascpPath == null) {
			ascpPath = settings.getAscpPath();
		}

		getSentPackage(packageId, new PackageCallback() {
			@Override
			public void onPackage(FaspexPackage pkg) {
				// getSentPackage reports null when the feed ran out without a match, and that case
				// becomes a "couldn't find" error.
				if (pkg != null) {
					try {
						downloadPackage(pkg.getHref(), downloadPath, settings, transferListener);
					} catch (Exception e) {
						ErrorInfo error = new ErrorInfo(e.toString());
						transferListener.onError(error);
					}

				} else {
					ErrorInfo error = new ErrorInfo("Couldn't find package by that ID: " + packageId);
					transferListener.onError(error);
				}
			}

			@Override
			public void onError(ErrorInfo error) {
				transferListener.onError(error);
			}
		});
	}

	/**
	 * Marks every registered session stopped and asks FaspManager to cancel it by session id.
	 * Cancel failures are ignored so that the remaining sessions are still processed.
	 */
	public void stop() {
		if (sessionListeners != null) {
			for (FaspManagerListener listener : sessionListeners) {
				TransferSessionInfo sessionInfo = listener.getSessionInfo();

				if (sessionInfo != null) {
					sessionInfo.stopped = true;
					try {
						FaspManager.getSingleton().cancelTransfer(sessionInfo.sessionId);
					} catch (Exception e) {
						// no work
					}
				}
			}
		}
	}

	/**
	 * Static, so it destroys the shared manager for every instance in the process.
	 */
	public static void shutdown() {
		try {
			FaspManager.getSingleton().destroy();
		} catch (InitializationException e) {
			// no work
		}
	}

	/**
	 * Pausing sets the session's target and minimum rates to 0 and flags it paused; resume
	 * restores the rates.
	 */
	public void pause() {
		if (sessionListeners != null) {
			for (FaspManagerListener listener : sessionListeners) {
				TransferSessionInfo sessionInfo = listener.getSessionInfo();

				sessionInfo.paused = true;
				try {
					FaspManager.getSingleton().setRate(sessionInfo.sessionId, 0, 0, Policy.DEFAULT);
				} catch (Exception e) {
					// no work
				}
			}
		}
	}

	/**
	 * Rates come back from the values stored on each session's info, under the default policy.
	 */
	public void resume() {
		if (sessionListeners != null) {
			for (FaspManagerListener listener : sessionListeners) {
				TransferSessionInfo sessionInfo = listener.getSessionInfo();
				if (sessionInfo != null) {
					sessionInfo.paused = false;
					try {
						FaspManager.getSingleton().setRate(sessionInfo.sessionId, 
								sessionInfo.targetRate, sessionInfo.minTargetRate, Policy.DEFAULT);
					} catch (Exception e) {
						System.out.print(e);
					}
				}
			}
		}
	}

	/**
	 * Opens one persistent session for all file sources, waits, registers the listener, and then
	 * adds each file. Each addSource is retried every second until it succeeds or the case is
	 * hopeless. The session is locked only after every file has been added.
	 */
	private FaspManagerListener transferFiles(FaspexPackage pkg, String ascpPath, Map transferSpec,
			RemoteLocation remoteDestination, XferParams xferParams,
			PackageTransferListener transferListener) throws Exception {

		Environment.setFasp2ScpPath(ascpPath);
		// Passing true puts the spec's token into the parameters; stream sessions pass false and
		// get no token.
		xferParams = getTransferParams(transferSpec, xferParams, true);

		// The location starts with no files, because getTransferParams sets persist so that files
		// can be added to the running session with addSource.
		LocalLocation localSourceFiles = new LocalLocation();

		TransferOrder fileOrder = new TransferOrder(localSourceFiles, remoteDestination,
				xferParams);
		String sessionId = FaspManager.getSingleton().startTransfer(fileOrder);

		try {
			// A fixed 6.5-second wait comes between starting the session and registering its
			// listener.
			Thread.sleep(6500);
		} catch (Exception e) {
			// no work
		}
		TransferSessionInfo sessionInfo = new TransferSessionInfo(TransferType.FILE, pkg.getTitle());
		FaspManagerListener listener = new FaspManagerListener(sessionInfo, transferListener);
		FaspManager.getSingleton().addSessionListener(sessionId, listener);
		// Uses the instance's sources field, which sendPackageImpl set before this call.
		for (Source source : sources) {
			if (source.isFile()) {

				boolean isReady = false;
				while (!isReady) {
					try {
						String filePath = source.getPath();
						// The destination name is the text after the last "/"; for example,
						// "/data/a/report.pdf" is sent as "report.pdf", and a path without "/" is
						// used whole.
						int index = filePath.lastIndexOf("/");
						String destFile = filePath;
						if (index != -1) {
							destFile = filePath.substring(index + 1);
						}

						FaspManager.getSingleton().addSource(sessionId, filePath, destFile);
						isReady = true;

					} catch (Exception e) {
						System.out.println(source.getPath() + ": " + e.getMessage());
						// Retrying stops and the exception propagates when the session has stopped
						// or failed, when the manager reports "Session already ended", or when the
						// local file no longer exists.
						if (listener.isSessionStopped() || listener.isTransferFailure()
								|| e.toString().contains("Session already ended")
								|| !new File(source.getPath()).exists()) {
							throw e;
						}

						try {
							Thread.sleep(1000);
						} catch (Exception e1) {
							// no work
						}
					}
				}
			}
		}

		FaspManager.getSingleton().lockPersistentSession(sessionId);

		return listener;
	}

	/**
	 * Builds a delivery whose files are pulled by the server from its own storage. It first
	 * fetches the storage locations so that each source's storage id can be checked. It then posts
	 * the delivery and follows the returned status link through monitorRemoteTransfer.
	 */
	private void transferRemoteSources(final FaspexPackage pkg, final List<Source> remoteSources,
			final PackageTransferListener transferListener) {

		JSONObject json = new JSONObject();
		JSONArray recipients = new JSONArray();

		try {
			// Uses the recipients that sendPackageImpl copied to the instance.
			for (String recipient : this.recipients) {
				recipients.put(recipient);
			}

			json.put("title", pkg.getTitle());
			json.put("recipients", recipients);
			json.put("note", pkg.getNote());
			// Upload results are always requested here, whereas getFaspexSendData requests them
			// only when upload notify recipients exist.
			json.put("send_upload_result", true);
			if (pkg.getUploadNotifyRecipients() != null && pkg.getUploadNotifyRecipients().size() > 0) {
				json.put("notify_on_upload", true);
				json.put("notifiable_on_upload", uploadNotifyRecipients);
			}

			if (pkg.getDownloadNotifyRecipients() != null && pkg.getDownloadNotifyRecipients().size() > 0) {
				json.put("notify_on_download", true);
				json.put("notifiable_on_download", downloadNotifyRecipients);
			}

			if (earPassphrase != null && earPassphrase.length() > 0) {
				json.put("ear_passphrase", earPassphrase);
			}

			if (metadata != null) {
				json.put("metadata", metadata);
			}

			getStorageLocations(new StorageLocationCallback() {

				@Override
				public void onStorageLocations(List<StorageLocation> locations) {
					List<String> storageIds = new ArrayList<String>();
					for (StorageLocation location : locations) {
						storageIds.add(location.getId());
					}

					JSONArray sources = new JSONArray();
					JSONObject source = null;

					int index = 0;
					for (Source remoteSource : remoteSources) {
						source = new JSONObject();
						String storageId = remoteSource.getStorageId();

						// The first storage id not offered by the server aborts the whole delivery
						// before anything is posted.
						if (!storageIds.contains(storageId)) {
							ErrorInfo error = new ErrorInfo("", "Error",
									"Invalid storage ID: " + storageId + " - aborting transfer");
							transferListener.onError(error);
							return;
						}

						source.put("id", remoteSource.getStorageId());

						JSONArray paths = new JSONArray();
						// Each remote source becomes an object with its storage id and a
						// single-entry paths array.
						paths.put(0, remoteSource.getPath());
						source.put("paths", paths);

						sources.put(index, source);
						index++;
					}

					json.put("sources", sources);

					JSONObject delivery = new JSONObject();
					delivery.put("delivery", json);

					String payload = delivery.toString();
					String url = faspexServer + "/aspera/faspex/send";
					final String credentials = getBase64EncodedCredentials(userName, password);

					Map<String, String> headers = new HashMap<String, String>() {
						{
							put("Authorization", credentials);
							put("Content-Type", TYPE_JSON);
							put("Accept", TYPE_JSON);
						}
					};

					final TransferSessionInfo sessionInfo = new TransferSessionInfo(TransferType.REMOTE, pkg.getTitle());
					RestClient.call("POST", url, null, payload, headers, Format.FormatJson, new ResultsCallback() {

						@SuppressWarnings("rawtypes")
						@Override
						public void onResults(Map results) {
							// Progress tracking starts only when the response holds a links map
							// with a status URL.
							if (results != null && results.containsKey("links")) {
								Map links = (Map) results.get("links");
								if (links.containsKey("status")) {
									String statusUrl = (String) links.get("status");
									
									monitorRemoteTransfer(statusUrl, sessionInfo, transferListener);
								}
							}
						}

						@Override
						public void onError(ErrorInfo error) {
							transferringRemote = false;
							transferListener.onError(error);
						}
					});
				}

				@Override
				public void onError(ErrorInfo error) {
					transferListener.onError(error);
				}
			});
		} catch (Exception e) {
			// JSON building errors end the remote delivery and clear its flag.
			transferringRemote = false;
			ErrorInfo error = new ErrorInfo("", "Error", e.getLocalizedMessage());
			transferListener.onError(error);
		}
	}

	/**
	 * Lists the storage locations available to the user. A "code" key in the result is turned into
	 * an error, with 403 and 401 mapped to fixed messages. An "items" list is turned into
	 * locations, and the callback is not called when the result is null.
	 */
	public void getStorageLocations(final StorageLocationCallback callback) {
		String url = faspexServer + "/aspera/faspex/file_sources";
		final String credentials = getBase64EncodedCredentials(userName, password);

		Map<String, String> headers = new HashMap<String, String>() {
			{
				put("Authorization", credentials);
				put("Accept", TYPE_JSON);
			}
		};

		RestClient.call("GET", url, null, null, headers, Format.FormatJson,
				new ResultsCallback() {

					@SuppressWarnings({ "rawtypes", "unchecked" })
					@Override
					public void onResults(Map results) {
						if (results != null) {
							List<StorageLocation> locations = new ArrayList<StorageLocation>();

							if (results.containsKey("code")) {
								int code = (Integer) results.get("code");
								if (code == 403) {
									ErrorInfo error = new ErrorInfo("" + code, "Forbidden",
											"This user doesn't have rights to create packages from remote sources");
									callback.onError(error);
									return;
								} else if (code == 401) {
									ErrorInfo error = new ErrorInfo("" + code, "Unauthorized",
											"This user or the credentials is invalid.");
									callback.onError(error);
									return;
								} else {
									// Codes other than 401 and 403 use the server's user_message,
									// or "Unknown" when it is missing.
									String msg = (String) results.get("user_message");
									if (msg == null) {
										msg = "Unknown";
									}
									ErrorInfo error = new ErrorInfo("" + code, "Error", msg);
									callback.onError(error);
									return;
								}
							} else if (results.containsKey("items")) {
								List<Map> items = (List<Map>) results.get("items");

								if (items != null && items.size() > 0) {
									for (Map item : items) {
										String name = (String) item.get("name");
										int id = (Integer) item.get("id");
										
										// The numeric id is turned into a string so it compares
										// equal to the storage id strings in
										// transferRemoteSources.
										locations.add(new StorageLocation("" + id, name));
									}
								}
							}

							callback.onStorageLocations(locations);
						}
					}

					@Override
					public void onError(ErrorInfo error) {
						callback.onError(error);
					}
				});
	}

	/**
	 * Polls the delivery status by issuing the next request from inside the previous callback,
	 * with no delay between requests. Each reply with upload data sends a PROGRESS event. A
	 * "Completed" status with no file or stream sources ends the package with SESSION_STOP and
	 * onDone, and an "error" status ends it with onError.
	 */
	private void monitorRemoteTransfer(final String statusUrl, final TransferSessionInfo sessionInfo,
			final PackageTransferListener transferListener) {
		final String credentials = getBase64EncodedCredentials(userName, password);

		Map<String, String> headers = new HashMap<String, String>() {
			{
				put("Authorization", credentials);
				put("Content-Type", TYPE_JSON);
				put("Accept", TYPE_XML);
			}
		};

		RestClient.call("GET", statusUrl, null, null, headers, Format.FormatXml,
				new ResultsCallback() {

					@SuppressWarnings({ "rawtypes", "serial" })
					@Override
					public void onResults(Map results) {
						// Any reply without an entry holding upload data ends the polling with an
						// "Unable to get progress" error.
						boolean problem = true;
						if (results != null && results.containsKey("entry")) {
							Map data = (Map) results.get("entry");
							if (data.containsKey("upload")) {
								problem = false;

								Map uploadData = (Map) data.get("upload");
								String bytesTransferred = (String) uploadData.get("bytes_transferred");
								String percentage = (String) uploadData.get("percentage");

								// The server sends these counters as strings, so they are parsed
								// before being stored on the session info.
								sessionInfo.bytesTransferred = Long.valueOf(bytesTransferred);
								sessionInfo.progress = Integer.valueOf(percentage);
								TransferEvent event = TransferEvent.PROGRESS;
								transferListener.onTransferEvent(event, sessionInfo);

								String status = (String) uploadData.get("status");
								if (status.equalsIgnoreCase("Completed")) {
									transferringRemote = false;

									if (numFilesInPackage == 0 && numStreamsInPackage == 0) {
										event = TransferEvent.SESSION_STOP;
										transferListener.onTransferEvent(event, sessionInfo);
										transferListener.onDone();
										return;
									}
								} else if (status.equalsIgnoreCase("error")) {
									String errorDescription = (String) uploadData.get("error_description");
									String errorMsg = errorDescription;
									// A description containing "no such file", in any case, is
									// replaced by a shorter message.
									if (errorDescription.toLowerCase().contains("no such file")) {
										errorMsg = "Remote file doesn't exist";
									}
									ErrorInfo error = new ErrorInfo(null, "Can't transfer", errorMsg);
									transferListener.onError(error);

									return;
								}

								monitorRemoteTransfer(statusUrl, sessionInfo, transferListener);
							}
						}

						if (problem) {
							ErrorInfo error = new ErrorInfo("", "Unable to get progress", "");
							transferringRemote = false;
							transferListener.onError(error);
						}
					}

					@Override
					public void onError(ErrorInfo error) {
						transferringRemote = false;
						transferListener.onError(error);
					}
				});
	}

	/**
	 * Opens one stream session per non-file source, feeding it either the response body of a web
	 * URL or the source's own input stream, and locks each session after its source is added.
	 * Listeners are returned even after an early error, so the caller still polls the sessions
	 * already started.
	 */
	private List<FaspManagerListener> transferStreams(FaspexPackage pkg, String ascp4Path,
			String ascp4TransferUserPassword, Map transferSpec, RemoteLocation remoteDestination,
			XferParams xferParams, PackageTransferListener transferListener) throws Exception {
		Environment.setFasp2ScpPath(ascp4Path);

		xferParams = getTransferParams(transferSpec, xferParams, false);

		// The transfer user password from the settings, when given, replaces the destination's
		// password for the stream sessions.
		if (ascp4TransferUserPassword != null) {
			remoteDestination.setPassword(ascp4TransferUserPassword);
		}
		
		List<FaspManagerListener> listeners = new ArrayList<FaspManagerListener>();

		for (Source source : sources) {
			if (!(source.isFile())) {
				StreamOrder streamOrder = new StreamOrder(remoteDestination, xferParams);

				String sessionId = FaspManager.getSingleton().startTransfer(streamOrder);
				TransferSessionInfo sessionInfo = new TransferSessionInfo(TransferType.STREAM, pkg.getTitle());
				FaspManagerListener listener = new FaspManagerListener(sessionInfo, transferListener);
				FaspManager.getSingleton().addSessionListener(sessionId, listener);
				listeners.add(listener);

				InputStream inputStream = null;
				HttpURLConnection connection = null;
				if (source.isWebSource()) {
					URL url = new URL(source.getUrl());
					// openConnection applies any socket factory and host name verifier set up in
					// the constructor.
					connection = openConnection(url);
					inputStream = connection.getInputStream();
				} else {
					inputStream = source.getInputStream();
				}

				try {
					FaspManager.getSingleton().addSource(sessionId, inputStream, source.getDestinationFile());
					FaspManager.getSingleton().lockPersistentSession(sessionId);
				} catch (Exception e) {
					// Only web sources own a connection, so only they are closed here on failure.
					if (connection != null) {
						closeWebSource(inputStream, connection);
					}
					// "Session already ended" is reported as a message about stream support
					// instead of being thrown, and the loop stops at the failing source.
					if (e.toString().contains("Session already ended")) {
						String msg = null;
						if (debugOn) {
							msg = "Server either doesn't support stream transfers or stream debugging has not been enabled on the server - (see readme for how to do this). If this is still failing, then contact support.";
						} else {
							msg = "Server doesn't appear to support stream transfers. If you are confident that it does and this is still failing, then contact support.";
						}
						ErrorInfo error = new ErrorInfo(msg);
						transferListener.onError(error);
						return listeners;
					}
					throw e;
				}
			}
		}
		return listeners;
	}

	/**
	 * Posts a one-entry URL list holding the package link, with direction=down, and asks for plain
	 * text; the token is read from the result's "results" key. The callback is not called when the
	 * result is null.
	 */
	private void getToken(String packageHref, final StringCallback callback) {
		final String payload = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
					"<url-list xmlns=\"http://schemas.valrinex.com/xml/url-list\">\r\n" + 
					"<url href=\"" + packageHref + "\" />\r\n" + 
					"</url-list>";

		final String credentials = getBase64EncodedCredentials(userName, password);

		final Map<String, String> headers = new HashMap<String, String>() {
			{
				put("Authorization", credentials);
				put("Content-Type", "application/vnd.aspera.url-list+xml");
				put("Accept", TYPE_PLAIN);
			}
		};

		final Map<String, String> params = new HashMap<String, String>() {
			{
				put("direction", "down");
			}
		};

		String url = faspexServer + "/aspera/faspex/issue-token";
		RestClient.call("POST", url, params, payload, headers, Format.FormatPlain, new ResultsCallback() {
			@SuppressWarnings("rawtypes")
			@Override
			public void onResults(Map results) {
				if (results != null) {
					String token = (String) results.get("results");
					callback.onString(token);
				}
			}

			@Override
			public void onError(ErrorInfo error) {
				callback.onError(error);
			}
		});
	}

	/**
	 * Turns one Atom entry map into a FaspexPackage and appends it. The id, title and published
	 * fields are required, since they are trimmed without a null check. Metadata, author,
	 * recipients, note and the package link are read when present.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addPackageImpl(HashMap entry, List<FaspexPackage> packages) {
		FaspexPackage pkg = new FaspexPackage();
		pkg.setId(((String) entry.get("id")).trim());
		pkg.setTitle(((String) entry.get("title")).trim());

		if (entry.containsKey("metadata")) {
			Map map = (Map) entry.get("metadata");
			if (map != null && map.containsKey("field")) {
				
				Map<String, String> metadata = new HashMap<String, String>();
				Object fieldObj = map.get("field");
				// A single metadata field arrives as a map and several as a list; the code wraps a
				// single map so that one loop handles both.
				List<Map> list = fieldObj instanceof List ? (List<Map>) fieldObj
						: Collections.singletonList((Map) fieldObj);
				for (Map field : list) {
					String key = (String) field.get("name");
					String value = (String) field.get("text");

					metadata.put(key, value);
				}

				pkg.setMetadata(metadata);
			}
		}

		pkg.setPublished(Util.simplifyDate(((String) entry.get("published")).trim()));

		if (entry.containsKey("author")) {
			Map author = (Map) entry.get("author");
			if (author.containsKey("email")) {
				Object value = author.get("email");
				if (value != null) {
					pkg.setSender(((String) value).trim());
				} else {
					pkg.setSender("");
				}
			} else {
				System.out.println("Log");
			}
		}

		if (entry.get("package:to") != null) {
			Object toValue = entry.get("package:to");
			// A single recipient sets the recipients list. Several recipients set only a summary
			// text; for example, three recipients give "first& 2 others" and two give "first& 1
			// other".
			if (toValue.getClass() == HashMap.class) {
				HashMap toMap = (HashMap) toValue;
				String recipient = ((String) toMap.get("package:email")).trim();
				List<String> recipients = new ArrayList<String>();
				recipients.add(recipient);
				
				pkg.setRecipients(recipients);
			} else {
				List<Map> recipients = (List<Map>) toValue;
				Map map = recipients.get(0);
				String toText = ((String) map.get("package:email")).trim();
				if (recipients.size() == 2) {
					pkg.setRecipientsText(toText + "& 1 other");
				} else {
					pkg.setRecipientsText(toText + "& " + (recipients.size() - 1) + " others");
				}
			}
		}

		String note = (String) entry.get("content");
		if (note != null) {
			note = note.trim();
			pkg.setNote(note);
		}

		Object linkObj = entry.get("link");
		// The href is taken from the first link whose rel is "package", whether the link value is
		// a list or one map.
		if (linkObj instanceof List) {
			List<Map> links = (List<Map>) linkObj;
			for (Map link : links) {
				String relation = (String) link.get("rel");
				if (relation.equals("package")) {
					pkg.setHref((String) link.get("href"));
					break;
				}
			}
		} else {
			Map link = (Map) entry.get("link");

			String relation = (String) link.get("rel");
			if (relation.equals("package")) {
				pkg.setHref((String) link.get("href"));
			}
		}

		packages.add(pkg);
	}

	/**
	 * Fills transfer parameters from the server's spec while keeping some caller choices. Ports,
	 * cookie, create-dir and cipher always come from the spec. Rates come from the spec only when
	 * the caller left them at 0, a resume mode of OFF becomes SPARSE_CHECKSUM, and a policy of
	 * FAIR is replaced by the spec's rate policy.
	 */
	private XferParams getTransferParams(Map transferSpec, XferParams xferParams, boolean fileTransfer) {
		if (xferParams == null) {
			xferParams = new XferParams();
		}

		if (fileTransfer) {
			xferParams.token = (String) transferSpec.get("token");
		}

		xferParams.tcpPort = (Integer) transferSpec.get("ssh_port");
		xferParams.udpPort = (Integer) transferSpec.get("fasp_port");
		xferParams.cookie = (String) transferSpec.get("cookie");

		if (xferParams.minimumRateKbps == 0) {
			xferParams.minimumRateKbps = (Integer) transferSpec.get("min_rate_kbps");
		}

		if (xferParams.targetRateKbps == 0) {
			xferParams.targetRateKbps = (Integer) transferSpec.get("target_rate_kbps");
		}

		if (xferParams.resumeCheck == Resume.OFF) {
			xferParams.resumeCheck = Resume.SPARSE_CHECKSUM;
		}

		if (xferParams.policy == Policy.FAIR) {
			xferParams.policy = getRatePolicy(transferSpec);
		}

		xferParams.createPath = (Boolean) transferSpec.get("create_dir");
		xferParams.encryption = getEncryption(transferSpec);
		// persist is always set, which lets transferFiles add files to the session after it has
		// started.
		xferParams.persist = true;
		if (xferParams.localLogDir == null) {
			xferParams.localLogDir = Util.getPathForFile(".");
		}
		xferParams.preCalculateJobSize = true;

		// A non-empty EAR passphrase from the package is always passed on as the content
		// protection password.
		if (earPassphrase != null && earPassphrase.length() > 0) {
			xferParams.contentProtectionPass = earPassphrase;
		}

		// When destination_root is missing or empty, the destination of the first entry in the
		// spec's paths list is used instead; it stays null if there are no paths.
		String destinationRoot = (String) transferSpec.get("destination_root");
		if (destinationRoot == null || destinationRoot.length() == 0) {
			List list = (ArrayList) transferSpec.get("paths");
			if (list != null && list.size() > 0) {
				Map map = (HashMap) list.get(0);
				destinationRoot = (String) map.get("destination");
			}
		}
		xferParams.destinationRoot = destinationRoot;
		return xferParams;
	}

	/**
	 * Matches rate_policy without regard to case against FAIR, FIXED, HIGH and LOW; any other
	 * value gives Policy.DEFAULT.
	 */
	private Policy getRatePolicy(Map transferSpec) {
		Policy policy = Policy.DEFAULT;

		String ratePolicy = (String) transferSpec.get("rate_policy");
		if (ratePolicy.toUpperCase().equals("FAIR")) {
			policy = Policy.FAIR;
		} else if (ratePolicy.toUpperCase().equals("FIXED")) {
			policy = Policy.FIXED;
		} else if (ratePolicy.toUpperCase().equals("HIGH")) {
			policy = Policy.HIGH;
		} else if (ratePolicy.toUpperCase().equals("LOW")) {
			policy = Policy.LOW;
		}

		return policy;
	}

	/**
	 * Only a cipher of "AES-128", in any case, selects AES128; any other value selects NONE.
	 */
	private Encryption getEncryption(Map transferSpec) {
		String cipher = (String) transferSpec.get("cipher");
		
		Encryption encryption = cipher.toUpperCase().equalsIgnoreCase("AES-128") ? Encryption.AES128 : Encryption.NONE;

		return encryption;
	}

	/**
	 * Posts the delivery built by getFaspexSendData. A reply with links and xfer_sessions yields
	 * the first session's spec and the status link. A "code" reply with a user_message yields an
	 * error. Any other reply yields a null spec, which sendPackageImpl reports as "Unable to get
	 * transfer spec".
	 */
	private void getFaspexTransferSpecForSend(final TransferSpecCallback callback) {
		final String payload = getFaspexSendData();
		if (payload != null) {
			final String credentials = getBase64EncodedCredentials(userName, password);

			Map<String, String> headers = new HashMap<String, String>() {
				{
					put("Authorization", credentials);
					put("Content-Type", TYPE_JSON);
					put("Accept", TYPE_JSON);
				}
			};

			String url = faspexServer + "/aspera/faspex/send";
			RestClient.call("POST", url, null, payload, headers, Format.FormatJson, new ResultsCallback() {
				@SuppressWarnings("rawtypes")
				@Override
				public void onResults(Map results) {
					if (results != null) {
						Map links = (Map) results.get("links");
						if (links != null) {
							String statusLink = (String) links.get("status");

							List xferSessions = (List) results.get("xfer_sessions");
							if (xferSessions != null) {
								Map transferSpec = (Map) xferSessions.get(0);
								
								callback.onTransferSpec(transferSpec, statusLink);
								return;
							}
						} else if (results.containsKey("code")) {
							int code = (Integer) results.get("code");
							String userMessage = (String) results.get("user_message");
							if (userMessage != null) {
								ErrorInfo error = new ErrorInfo("" + code, userMessage, "Can't get transfer spec");
								callback.onError(error);
								return;
							}
						}
					}

					callback.onTransferSpec(null, null);
				}

				@Override
				public void onError(ErrorInfo error) {
					callback.onError(error);
				}
			});
		}
	}

	/**
	 * Builds the JSON for a send as {"delivery": {...}}, with one source object whose paths list
	 * every local item. Returns null if a JSONException occurs.
	 */
	private String getFaspexSendData() {
		JSONObject json = new JSONObject();
		JSONObject sourceObject = new JSONObject();
		JSONArray recipients = new JSONArray();
		JSONArray sources = new JSONArray();
		JSONArray sourcePaths = new JSONArray();

		try {
			for (String recipient : this.recipients) {
				recipients.put(recipient);
			}

			json.put("title", title);
			json.put("recipients", recipients);
			json.put("note", note);
			// Upload results are requested only when there are upload notify recipients.
			if (uploadNotifyRecipients != null && uploadNotifyRecipients.size() > 0) {
				json.put("send_upload_result", true);
				json.put("notify_on_upload", true);
				json.put("notifiable_on_upload", uploadNotifyRecipients);
			}

			if (downloadNotifyRecipients != null && downloadNotifyRecipients.size() > 0) {
				json.put("notify_on_download", true);
				json.put("notifiable_on_download", downloadNotifyRecipients);
			}

			if (metadata != null) {
				json.put("metadata", metadata);
			}

			if (sources != null) {
				List<String> fileSources = new ArrayList<String>();
				for (Source source : this.sources) {
					// File sources contribute their full local path, while stream and web sources
					// contribute only their destination file name.
					if (source.isFile()) {
						fileSources.add(source.getPath());
					} else if (source.isStream() || source.isWebSource()) {
						fileSources.add(source.getDestinationFile());
					}
				}
				for (String fileSource : fileSources) {
					sourcePaths.put(fileSource);
				}
				sourceObject.put("paths", sourcePaths);
				sources.put(sourceObject);
				json.put("sources", sources);
			}

			JSONObject delivery = new JSONObject();
			delivery.put("delivery", json);

			String jsonText = delivery.toString();
			return jsonText;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Throws, with the path in the message, when no file exists at the given path.
	 */
	private void checkPrivateKeyPath(String privateKeyPath) throws Exception {
		File file = new File(privateKeyPath);
		if (!file.exists()) {
			final String msg = "privateKeyPath is set to: " + privateKeyPath + ".\r\n\r\nThis does not exist.\r\n"
					+ "Transfers and downloads will not work.";
			throw new Exception(msg);
		}
	}

	/**
	 * Checks that UploadSettings matches the kinds of local sources. Null settings get a message
	 * naming the factory to call, and support flags that do not fit the mix of files and streams
	 * are rejected. Each local source's kind then needs its ascp path set.
	 */
	private void checkUseOfSettings(List<Source> sources, UploadSettings settings) throws Exception {
		List<String> problemList = new ArrayList<String>();

		int fileSourceCount = 0;
		int streamSourceCount = 0;
		for (Source source : sources) {
			if (source.isFile()) {
				fileSourceCount++;
			} else if (source.isStream()) {
				streamSourceCount++;
			}
		}

		if (fileSourceCount > 0 && streamSourceCount > 0) {
			if (settings == null) {
				throw new Exception(
						"Make sure you construct an UploadSettings object by calling UploadSettings.forMixed()");
			}
		} else if (fileSourceCount > 0) {
			if (settings == null) {
				throw new Exception(
						"Make sure you construct an UploadSettings object by calling UploadSettings.forFiles()");
			}
		} else if (streamSourceCount > 0) {
			if (settings == null) {
				throw new Exception(
						"Make sure you construct an UploadSettings object by calling UploadSettings.forStream()");
			}
		}

		// A package with only a remote source needs no settings, so null settings are accepted
		// here.
		if (fileSourceCount == 0 && streamSourceCount == 0) {
			// nothing special needed
			return;
		}

		// check UploadSettings construction matches up with file sources vs stream source against settings vs files/streams
		if (fileSourceCount > 0 && !settings.supportsFiles) {
			if (streamSourceCount > 0) {
				if (settings.supportsStreams) {
					throw new Exception(
							"UploadSettings supports stream but not file transfers - make sure you construct this object by calling UploadSettings.forMixed()");
				} else {
					throw new Exception(
							"UploadSettings doesn't support stream or file transfers - make sure you construct this object by calling UploadSettings.forMixed()");
				}
			} else {
				throw new Exception(
						"UploadSettings not configured to support file transfers - make sure you construct this object by calling UploadSettings.forFiles()");
			}
		} else if (streamSourceCount > 0 && !settings.supportsStreams) {
			if (fileSourceCount > 0) {
				throw new Exception(
						"UploadSettings supports file but not stream transfers - make sure you construct this object by calling UploadSettings.forMixed()");
			} else {
				throw new Exception(
						"UploadSettings not configured to support stream transfers - make sure you construct this object by calling UploadSettings.forStreams()");
			}
		}

		// Remote sources are skipped because the server performs them, so they need no local ascp
		// binary.
		for (Source source : sources) {
			if (source.isRemoteSource()) {
				continue;
			}
			
			if (source.isFile()) {
				if (settings.getAscpPath() == null || settings.getAscpPath().trim().length() == 0) {
					throw new Exception("You need to specify ascpPath");
				}
			} else if (source.isStream()) {
				if (settings.getAscp4Path() == null || settings.getAscp4Path().trim().length() == 0) {
					throw new Exception("You need to specify ascp4Path");
				}			
			}
		}
	}

	/**
	 * Validates sources without sending anything and reports every problem found at once. One
	 * problem is thrown as its own text; several are numbered and joined with CRLF, as in "1.
	 * ...\r\n2. ...". An empty or null list throws "Nothing specified to transfer".
	 */
	public static void checkSources(List<Source> sources) throws Exception {
		List<String> destFiles = new ArrayList<String>();
		if (sources == null || sources.size() == 0) {
			throw new Exception("Nothing specified to transfer");
		} else {
			int remoteSourceCount = 0;
			int fileSourceCount = 0;
			int streamSourceCount = 0;
			List<String> problemList = new ArrayList<String>();
			Map<String, String> destinationFileMap = new HashMap<String, String>();
			for (Source source : sources) {
				String destinationFile = null;
				if (source.isFile()) {
					fileSourceCount++;
					// File sources clash by their last path segment; for example, "/x/a.txt" and
					// "/y/a.txt" both map to "a.txt" and are reported as duplicates.
					destinationFile = source.getPath();
					int pos = destinationFile.lastIndexOf("/");
					if (pos != -1) {
						destinationFile = destinationFile.substring(pos + 1);
					}
					if (destinationFileMap.get(destinationFile) != null) {
						problemList.add("Can't have duplicate file names: " + destinationFile);
					} else {
						destinationFileMap.put(destinationFile, "");
					}
				} else if (source.isStream()) {
					streamSourceCount++;
					destinationFile = source.getDestinationFile();
					if (destinationFileMap.get(destinationFile) != null) {
						problemList.add("Can't have duplicate file names: " + destinationFile);
					} else {
						destinationFileMap.put(destinationFile, "");
					}
				} else if (source.isRemoteSource()) {
					// remote source
					remoteSourceCount++;
				}
			}

			// At most one remote source is allowed, and it cannot be combined with file or stream
			// sources.
			if (remoteSourceCount > 1) {
				problemList.add("Only one remote source transfer allowed at a time.");
			}

			if ((fileSourceCount > 0 || streamSourceCount > 0) && remoteSourceCount > 0) {
				problemList.add("Don't mix remote source transfers with file or stream transfers.");
			}

			if (!(fileSourceCount == 0 && streamSourceCount == 0)) {
				for (Source source : sources) {
					if (source.isRemoteSource()) {
						continue;
					}

					// Destination names set on sources are checked for repeats a second time, so a
					// clash can appear both here and in the name check above.
					if (source.getDestinationFile() != null) {
						if (destFiles.contains(source.getDestinationFile())) {
							problemList.add("Duplicate destination files: " + source.getDestinationFile());
						}
						destFiles.add(source.getDestinationFile());
					}

					if (source.isFile()) {
						File file = new File(source.getPath());
						if (!file.exists()) {
							problemList.add("File doesn't exist: " + file.toString());
						}
					} else if (source.isStream()) {
						// A web stream source is checked by opening its URL and closing the input
						// stream at once; any failure is added as a connection problem.
						if (source.isWebSource()) {
							try {
								URL url = new URL(source.getUrl());
								HttpURLConnection connection = openConnection(url);
								InputStream inputStream = connection.getInputStream();
								inputStream.close();
							} catch (Exception e) {
								problemList.add("Unable to connect to web source: " + source.getUrl());
							}
						}
					}
				}
			}

			if (problemList.size() == 1) {
				throw new Exception(problemList.get(0));
			} else if (problemList.size() > 1) {
				String msg = "";

				int index = 1;
				for (String problem : problemList) {
					if (msg.length() > 0) {
						msg += "\r\n";
					}
					msg += (index) + ". " + problem;
					index++;
				}
				throw new Exception(msg);
			}
		}
	}

	/**
	 * Counts stream and web sources, which the send treats alike.
	 */
	private static int getStreamTransferCount(List<Source> sources) {
		int count = 0;
		for (Source source : sources) {
			if (source.isStream() || source.isWebSource()) {
				count++;
			}
		}
		return count;
	}

	private static int getFileTransferCount(List<Source> sources) {
		int count = 0;
		for (Source source : sources) {
			if (source.isFile()) {
				count++;
			}
		}
		return count;
	}

	private static int getRemoteSourceTransferCount(List<Source> sources) {
		int count = 0;
		for (Source source : sources) {
			if (source.isRemoteSource()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Builds the Basic authorization header value from "user:password", encoded with the
	 * platform's default charset; for example, user "u" and password "p" give "Basic dTpw".
	 */
	private String getBase64EncodedCredentials(String username, String password) {
		return "Basic " + new String(Base64.encodeBase64String((username + ":" + password).getBytes()));
	}

	/**
	 * Errors while closing the stream are ignored so that the connection is still disconnected.
	 */
	private static void closeWebSource(InputStream inputStream, HttpURLConnection connection) {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception e) {
			// no work
		}
		connection.disconnect();
	}

	private static class miTM implements TrustManager, X509TrustManager {
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@SuppressWarnings("unused")
		public boolean isServerTrusted(X509Certificate[] certs) {
			return true;
		}

		@SuppressWarnings("unused")
		public boolean isClientTrusted(X509Certificate[] certs) {
			return true;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			return;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			return;
		}
	}

	/**
	 * If the constructor stored a socket factory or host name verifier, it is set on each HTTPS
	 * connection opened here. Other connections, and the JVM-wide defaults, are left unchanged.
	 */
	private static HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (connection instanceof HttpsURLConnection && trustAllSocketFactory != null) {
			((HttpsURLConnection) connection).setSSLSocketFactory(trustAllSocketFactory);
		}
		if (connection instanceof HttpsURLConnection && trustAllHostnameVerifier != null) {
			((HttpsURLConnection) connection).setHostnameVerifier(trustAllHostnameVerifier);
		}
		return connection;
	}

	private static void trustAllHttpsCertificates() throws Exception {

		final TrustManager[] trustAllCerts = new TrustManager[1];
		final TrustManager tm = new miTM();
		trustAllCerts[0] = tm;
		final SSLContext sc = SSLContext.getInstance("SSL");

		sc.init(null, trustAllCerts, null);
		trustAllSocketFactory = sc.getSocketFactory();

	}

	private static void disableCertValidation() {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] x509Certificates, String s) 
					throws CertificateException {
				// no work
			}
			
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
				// no work
			}
		}};

		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			try {
				sc.init(null, trustAllCerts, new java.security.SecureRandom());
			} catch (KeyManagementException e) {
				// no work
			}
			trustAllSocketFactory = sc.getSocketFactory();

			// Create all-trusting host name verifier
			HostnameVerifier allHostsValid = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};
			// Keep the all-trusting host verifier for this SDK's connections
			trustAllHostnameVerifier = allHostsValid;
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Certificate cannot be disabled");
			System.exit(1);
		}
	}

	public boolean isDebugOn() {
		return debugOn;
	}
}
