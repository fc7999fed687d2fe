package com.valrinex.faspmanager;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * A transfer to run: from a local to a remote location (upload) or the reverse (download), with
 * its parameters.
 */
public class TransferOrder {
	private final Location source;

	private final Location destination;

	private final RemoteLocation server;

	private final XferParams xferParams;

	private final boolean upload;

	public TransferOrder(LocalLocation source, RemoteLocation destination, XferParams params) {
		this(source, destination, destination, params, true);
	}

	public TransferOrder(RemoteLocation source, LocalLocation destination, XferParams params) {
		this(source, destination, source, params, false);
	}

	private TransferOrder(Location source, Location destination, RemoteLocation server, XferParams params, boolean upload) {
		this.source = source;
		this.destination = destination;
		this.server = server;
		this.xferParams = params;
		this.upload = upload;
	}

	public boolean isUpload() {
		return upload;
	}

	public XferParams getXferParams() {
		return xferParams;
	}

	RemoteLocation getServer() {
		return server;
	}

	Location getSource() {
		return source;
	}

	/**
	 * The ascp options of the parameters, then the server and login, then the source paths; the
	 * destination path is always the last parameter. Without remote destination path an upload
	 * goes to the destination root of the parameters.
	 */
	protected List<AscpParameter> buildCommandLineParams(UUID xferId, int xferRetry) {
		Mode mode = upload ? Mode.Send : Mode.Receive;
		List<AscpParameter> params = xferParams.buildCommandLineParams(mode, xferId, xferRetry);
		if (xferParams.persist) {
			params.add(new AscpParameter(AscpOption.KeepAlive));
		}
		if (StringUtils.isNotBlank(server.getPrivateKeyPath())) {
			params.add(new AscpParameter(AscpOption.PrivateKey, server.getPrivateKeyPath()));
		}
		params.add(new AscpParameter(AscpOption.TransferMode, mode));
		params.add(new AscpParameter(AscpOption.Host, server.getHost()));
		if (StringUtils.isNotBlank(server.getUser())) {
			params.add(new AscpParameter(AscpOption.User, server.getUser()));
		}
		for (String path : source.getPaths()) {
			params.add(new AscpParameter(AscpOption.Custom, path));
		}
		String target;
		if (!destination.getPaths().isEmpty()) {
			target = destination.getPaths().get(0);
		} else {
			target = upload ? xferParams.getDestinationRoot() : XferParams.DEFAULT_DESTINATION_ROOT;
		}
		params.add(new AscpParameter(AscpOption.Custom, target));
		return params;
	}

	/**
	 * @throws ValidationException when the parameters are not valid
	 */
	public void validate() throws ValidationException {
		String error = xferParams.validate();
		if (error != null) {
			throw new ValidationException(error);
		}
	}
}
