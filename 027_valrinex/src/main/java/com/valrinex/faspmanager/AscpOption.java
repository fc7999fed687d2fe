/*
 * Lists ascp switches, each constant holding the exact text written on the command line, either
 * short (-c) or long (--chunk-size). AscpParameter pairs a constant with an optional value and
 * writes the switch, a space and the value; for example, Cipher with "aes256" gives "-c aes256".
 * AclOption and ExtendedAttributesOption build their parameters from PreserveAcls and
 * PreserveXattrs.
 */
package com.valrinex.faspmanager;

/**
 * Command-line options of the ascp transfer program. Each option knows the switch written on the
 * command line; {@link #Custom} has none, so its value is written as it is (a positional path or a
 * caller-supplied extended option).
 */
public enum AscpOption {
	AlternateConfigFile("--alt-config-file"),
	ApplyLocalDocroot("--apply-local-docroot"),
	CheckSshFingerprint("--check-sshfp"),
	ChunkSize("--chunk-size"),
	Cipher("-c"),
	CreateTargetDirectory("-d"),
	/**
	 * The null switch makes hasOpt false, so AscpParameter.toString writes only the value, with no
	 * leading space.
	 */
	Custom(null),
	DatagramSize("-Z"),
	/**
	 * When used without a value, a switch such as this one is written alone: "-DD".
	 */
	Debug2("-DD"),
	DeleteBeforeTransfer("--delete-before-transfer"),
	DisableEncryption("-T"),
	ExcludeNewerThan("--exclude-newer-than"),
	ExcludeOlderThan("--exclude-older-than"),
	ExcludePattern("-E"),
	FaspPort("-O"),
	FaspmgrIo("--faspmgr-io"),
	FileBlockReadSize("--read-block-size"),
	FileBlockWriteSize("--write-block-size"),
	FileChecksum("--file-checksum"),
	FileCrypt("--file-crypt"),
	FileManifest("--file-manifest"),
	FileManifestPath("--file-manifest-path"),
	Host("--host"),
	HttpFallback("-y"),
	HttpFallbackPort("-t"),
	IgnoreSshFingerprint("--ignore-host-key"),
	IncludePattern("-N"),
	KeepAlive("--keepalive"),
	LegacyOverwrite("-o"),
	LocalLoggingDirectoryPath("-L"),
	ManagementPort("-M"),
	MaxTransferRate("-l"),
	MinTransferRate("-m"),
	MoveAfterTransfer("--move-after-transfer"),
	MultiSessionThreshold("--multi-session-threshold"),
	Overwrite("--overwrite"),
	ParallelTransfer("-C"),
	PartialFileSuffix("--partial-file-suffix"),
	Policy("--policy"),
	PrePostCommand("-e"),
	PrecalculateJobSize("--precalculate-job-size"),
	PreserveAccessTime("--preserve-access-time"),
	PreserveAcls("--preserve-acls"),
	PreserveCreationTime("--preserve-creation-time"),
	PreserveFileOwnerGid("--preserve-file-owner-gid"),
	PreserveFileOwnerUid("--preserve-file-owner-uid"),
	/**
	 * Single-letter switches are case-sensitive: -p here and -P for SshPort are separate options.
	 */
	PreserveFileTimestamp("-p"),
	PreserveModificationTime("--preserve-modification-time"),
	PreserveSourceAccessTime("--preserve-source-access-time"),
	PreserveXattrs("--preserve-xattrs"),
	PrivateKey("-i"),
	Proxy("--proxy"),
	RemoteLoggingDirectoryPath("-R"),
	RemoveAfterTransfer("--remove-after-transfer"),
	RemoveEmptyDirectories("--remove-empty-directories"),
	RemoveEmptySourceDirectory("--remove-empty-source-directory"),
	ResumeLevel("-k"),
	RetransmissionRequestMaxSize("--retransmission-request-max-size"),
	RetryTimeout("--retry-timeout"),
	SaveBeforeOverwrite("--save-before-overwrite"),
	SkipDuplicateCheck("--skip-dir-traversal-dupes"),
	SkipSpecialFiles("--skip-special-files"),
	SourceBase("--src-base"),
	SourceRoot("--source-prefix"),
	SshPort("-P"),
	SymbolicLinks("--symbolic-links"),
	Tags64("--tags64"),
	TestBandwidthFromClientToServer("--test-bandwidth"),
	TransferMode("--mode"),
	User("--user"),
	UserString("-u");

	/**
	 * The switch text, not the constant name, is what reaches ascp, so renaming a constant leaves
	 * the command line unchanged.
	 */
	private final String opt;

	private AscpOption(String opt) {
		this.opt = opt;
	}

	/**
	 * @return the switch written on the command line, or null for {@link #Custom}
	 */
	public String getOpt() {
		return opt;
	}

	/**
	 * AscpParameter.toString checks this to leave out both the switch and the separating space for
	 * Custom.
	 */
	public boolean hasOpt() {
		return opt != null;
	}
}
