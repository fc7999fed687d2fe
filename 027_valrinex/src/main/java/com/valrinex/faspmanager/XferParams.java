package com.valrinex.faspmanager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * Parameters for a file transfer job.
 */
public class XferParams {
    public final static String DEFAULT_DESTINATION_ROOT = ".";
    /**
     * 128 * 1024 = 131072 bytes.
     */
    public final static int DEFAULT_CHUNK_SIZE = 128 * 1024;
    private final static String ASPERA_TAG = "aspera";
    private final static String XFER_ID_TAG = "xfer_id";
    private final static String XFER_RETRY_TAG = "xfer_retry";

    /**
     * When {@code true}, enables automatic detection of the target transfer rate. The {@link #targetRateKbps} value is ignored and
     * {@link #targetRatePercent} is used instead.
     *
     * @deprecated
     */
    @Deprecated
    public boolean autoDetectCapacity = false;
    /**
     * Optional cookie value. Must be a legal HTTP cookie according to RFC 2109.
     */
    public String cookie = "";
    /**
     * The maximum size, in bytes, of datagrms sent by the FASP data channel. A larger value may increase throughput but requires a large Maximum
     * Transfer Unit (MTU) setting in the client's network interface and enabling jumbo frames on the LAN. A value of {@code 0} means use the FASP default value.
     */
    public int datagramSize = 0;
    /**
     * Suggested chunk size, in bytes, for the ascp subprocess. The default value specified by {@link #DEFAULT_CHUNK_SIZE}.
     */
    public int chunkSize = DEFAULT_CHUNK_SIZE;
    /**
     * The cipher used on the data stream. The default value is {@link Encryption#DEFAULT}. The Server and Client must agree on a cipher. @see Encryption
     */
    public Encryption encryption = Encryption.DEFAULT;
    /**
     * The FASP version number. The default value is 2. See the {@link Version} enumeration for legal values.
     */
    public Version faspVersion = Version.FASP2;
    /**
     * Whether and how a manifest of transferred files will be generated.  See {@link Manifest}.
     */
    public Manifest generateManifest = Manifest.DEFAULT;
    /**
     * FASP license. Default value is {@code null}.
     */
    public String license = null;
    /**
     * The directory on the client host to store log files for this transfer. The default is the ascp default.
     */
    public String localLogDir = "";
    /**
     * Output directory for file manifest. Default is the ascp default.
     */
    public String manifestDirectory = "";
    /**
     * Minimum target rate (Kbps). Default: {@code 0}.
     */
    public int minimumRateKbps = 0;
    /**
     * Minimum target rate as a percentage of available bandwidth. This is an alternative to the {@link #minimumRateKbps} field.
     * <p>
     * @deprecated
     */
    @Deprecated
    public int minimumRatePercent = 0;
    /**
     * The {@link Policy} for reallocating unused bandwidth. The default value is {@link Policy#DEFAULT}. See the {@link Policy} enumeration.
     */
    public Policy policy = Policy.DEFAULT;
    /**
     * The directory on the server host to store log files for this transfer. The default is the ascp default.
     */
    public String remoteLogDir = "";
    /**
     * The connection retry timeout period in seconds. The default is {@code 0}.
     */
    public int retryTimeoutS = 0;
    /**
     * Target rate (Kbps). Default: {@code 10000}.
     */
    public int targetRateKbps = 10000;
    /**
     * Target rate as a percentage of available bandwidth. This is an alternative to the {@link #targetRateKbps} field.
     * <p>
     * @deprecated
     */
    @Deprecated
    public int targetRatePercent = 100;
    public int tcpPort = 22; // Server TCP Port
    /**
     * Transfer Token Specifier. Default is {@code ""}.
     */
    public String token = "";
    public int udpPort = 33001; // Server UDP Port
    /**
     * Holds the message from the last validate() call, or null.
     */
    protected String validationError = null;
    /**
     * The protection scheme for file storage. The default is {@link ContentProtection#DEFAULT}. See the {@link ContentProtection} enumeration.
     * <p>
     * @deprecated
     */
    @Deprecated
    public ContentProtection contentProtection = ContentProtection.DEFAULT;
    /**
     * If this field is set to a non-{@code null} value, transferred files are encrypted or decrypted (depending on the transfer direction) using this
     * value as the passphrase.  Default is {@code null}.
     */
    public String contentProtectionPass = null;
    /**
     * If {@code true}, creates the local storage path (directory) for transferred files. Default is {@code false}.
     */
    public boolean createPath = false;
    /**
     * How to delete files (and directories) after the file is transferred: the default is {@link DeleteSource#DEFAULT} (no auto-deletion).
     * <p>
     * @deprecated Use the {@link #removeFileAfterTransfer} and {@link #removeEmptyDirectories} fields instead.
     */
    @Deprecated
    public DeleteSource deleteSource = DeleteSource.DEFAULT;
    /**
     * Deletes source files after successful transmission, leaving directories in place. Default is {@code false}.
     */
    public boolean removeFileAfterTransfer = false;
    /**
     * Deletes source subdirectories that become empty due to a transfer, leaving the top-level directory in place.
     * If a directory (subdirectory) has no files to transfer (deleted due to filtering, etc.), it is not deleted. Default is {@code false}.
     */
    public boolean removeEmptyDirectories = false;
    /**
     * If {@code true}, causes the transfer to skip special files. Default is {@code false}.
     */
    public boolean skipSpecialFiles = false;
    /**
     * Preserves the file owner's user id.
     */
    public boolean preserveFileOwnerUID = false;

    /**
     * Preserves the file owner's group id.
     */
    public boolean preserveFileOwnerGID = false;
    /**
     * The destination storage path on the server host. When blank, {@link #DEFAULT_DESTINATION_ROOT} is used.
     * <p>The path is always specified using a '/' (forward slash) separator.
     */
    public String destinationRoot = null;
    /**
     * The top-level source directory that is stripped off and not used to form the remote file path. The path is always specified using a '/' (forward slash) separator.
     */
    public String sourceRoot = null;
    /**
     * The maximum number of bytes to read in from disk for each iteration. Default: disk transfer block size.
     */
    public int readSize = 0;

    /**
     * The maximum number of bytes to write to disk for each iteration. Default: disk transfer block size.
     */
    public int writeSize = 0;

    /**
     * Specify file patterns to exclude from the transfer. Default: <code>{@code null}</code>. Max 16 path exclusion patterns is allowed. <code>{@code
     * exclude_file_patterns} = [ "*.~mov" ,  "A?\test" ]</code>
     */
    public List<String> excludePatterns = null;
    /**
     * Specify the file patterns to include in the transfer; everything else is excluded.
     * Default: <code>{@code null}</code>. <code>{@code {"AADB.fsstln"} }</code>
     */
    public List<String> includePatterns = null;
    /**
     * Sets the conditions for the overwrite behavior of transferred files. Default is {@link Overwrite#DEFAULT}. See {@link Overwrite}.
     */
    public Overwrite overwrite = Overwrite.DEFAULT;
    /**
     * Required for some specific bulk transfers eg SIM. Default is {@code false}.
     * <p>
     * <b>Note: </b>Use with caution as enabling this will leave the xfer sessions running on the remote server. This will
     * consume server resources and require the server xfer sessions to be manually stopped to free resources. This option
     * should be set {@code true} <b>only</b> if already advised by Aspera personnel.
     */
    public boolean persist = false;
    /**
     * When set to {@code true}, enables the {@link TransferReport#getTotalBytes()} method to provide the total number of bytes for the file job
     * before the report is sent. The delay contributes to the overall ascp session time. Default is {@code false}.
     */
    public boolean preCalculateJobSize = false;
    /**
     * If {@code true}, preserves the source file timestamp. Default is {@code false} (no preservation).
     */
    public boolean preserveDates = false;
    /**
     * When null, no symbolic-link option is passed.
     */
    public SymLinkPolicy symLinkPolicy;
    /**
     * When null, no resume level option is passed.
     */
    public Resume resumeCheck;
    /**
     * Defines the source path of files or directories to transfer. Default is {@code ""}.
     * <p>
     * <b>Usage:</b>
     * <br>This field is meant to be used in Send transfers to send multiple directories or files with a single transfer action.
     * The field value must be a common parent directory path common to all files and directories sent.
     * <p>
     * Append each file or directory intended to be transferred relative path of the {@link #sourceBase} value to the
     * path array of the TransferParams object in the Send() call.
     */
    public String sourceBase = "";
    /**
     * When null, no proxy option is passed.
     */
    public FaspProxy faspProxy = null;
    /**
     * Checksum algorithm applied to each transferred file.
     */
    public HashAlgorithm fileChecksum = null;
    /**
     * User defined tags that will be added to the tags64 parameter on the ascp command line.
     */
    public JsonObject tags;
    /**
     * Specifies an optional prepost command. 
     *<p>
     * This option lets ascp spawn a pre and post command for the kind of prepost command that is supported by ssh, for example <a href="http://www.ietf.org/rfc/rfc4254.txt">RFC 4254 (Section 6.5</a>).
     *<p>
     * Example <code>--apply-prepost="notifyuser"</code>
     */
    public String prePostCommand;

    /**
     * Specifies the path to an alternative configuration file for ascp. This helps increase turnaround when trying SDK without have to overwrite the default configuration.
     *<p>
     * Example <code>--alt-config-file=aspera.conf</code>
     */
    public Path alternateConfigFile;
    
    /**
     * Specifies the extension to append to incomplete/partial files.
     */
    public String partialFileSuffix;
    
    /**
     * Excludes files newer than seconds, in relation to current time, from the transfer
     */
    public Integer excludeNewerThan;
    
    /**
     * Excludes files older than seconds, in relation to current time, from the transfer
     */
    public Integer excludeOlderThan;
    
    /**
     * Saves a copy of a pre-existing file at the destination before overwriting it using the prefix "original_". Your ascp build must allow the "save-before-overwrite" option for this option to be valid.
     */
    public boolean saveBeforeOverwriteEnabled;
    
    /**
     * Specify the server's key fingerprint. This process requires the fingerprint as displayed by the CXK, either with or without colons (':') between each pair of digits. Or, you can specify where it can be found as described in http://www.ietf.org/rfc/rfc4716.txt (the public key filename, without the extension, that must be ssh v2 compatible).
     */
    public String checkSshFingerprint;

    /**
     * Avoids the need to have user's public key configured on the server when established the security layer. If check no SSH fingerprint is set, then that takes precedence and attempts to do the regular verification.
     */
    public boolean ignoreSshFingerprint = false;

    /**
     * If true sent absolute paths are converted to relative and prefixed by the server documentroot, absolute path sent with a Windows-drive letter prefix are not converted. If the r response indicates the resource's path has been re-mapped by a proxy or gateway, the SDK re-maps the destination path to the absolute path sent in the response location header.
     */
    public boolean applyLocalDocroot = false;
    
    /**
     * Specify the multi-session threshold size in bytes. When this option is non-zero and the aggregate file size of a transfer exceeds the threshold set, PRO launches multiple ascp sessions to maximize the transfer rate on networks where a single ascp is unable to linear scale with bandwidth. For example, set '--multi-session-threshold=1073741824' and the multi-session feature is activated only when the aggregate file size exceeds 1GB.
     */
    public long multiSessionThreshold;
    
    /**
     * Remove empty directories from the source transfer list. REMOVE EMPTY SOURCE DIRECTORIES Command-line default: remove_empty_srcs = { false | true}.
     */
    public boolean removeEmptySourceDirectory = false;
    /**
     * If given, remove files found in the destination directory that are not found in the source when the --delete-before-transfer flag is given.
     */
    public boolean deleteBeforeTransfer = false;
    /**
     * Specify the maximum data packet size in KBytes to retransmit to the receiver. Upon receiving a retransmission request packet from the receiver, ascp adjusts the maximum retransmission send area to the value of this option, if its current buffer size is larger than this option. Ascp will not resend datagrams that are larger in size than the above specified maximum size. This may cause some unnecessary requests with datagram size shrinkage. Set this value to -1 for ascp to set no restriction on the retransmission buffer size limit. Default is 1024.  Minimum is 0, unlimited is 2048.
     */
    public Integer retransmissionRequestMaxSize;
    /**
     * See {@link HTTPFallback}.
     */
    public HTTPFallback httpFallback;
    
    /**
     * Move files after transfer to a given path on the source.  This path might be on the local file system or on a mounted NAS accessed through NFS or CIFS/SMB.  If required, ascp will attempt to create the directory path -- note that this may leave empty directories after transfer.  If a directory has no files to transfer (due to exclude file/patterns lists, etc.), it is not removed.  The top-level directory is left in place.
     */
    public String moveAfterTransferPath;
    
    /**
     * Set the access time on the source files, stored encoded in the archive files.
     */
    public boolean preserveAccessTime = false;
    /**
     * Set the modification time on the source files, also encoded in the archive files.
     */
    public boolean preserveModificationTime = false;
    /**
     * Retains the source files access time when it is changed by the transfer.
     * Source exit may not behave as expected.
     */
    public boolean preserveSourceAccessTime = false;
    /**
     * Set the create time on the source files, also encoded in the archive files. Only applicable when the operating system supports file creation time.
     */
    public boolean preserveCreationTime = false;
    /**
     * Do not perform the server side duplicate check, and instead overwrite or append (depending on the resume option) files that have the same path and name.
     */
    public boolean skipDuplicateCheck = false;
    
    /**
     * Specify ACL (Access Control List) transfer.
     */
    public AclOption aclOption = null;
    
    /**
     * Specify extended attributes transfer.
     */
    public ExtendedAttributesOption extendedAttributesOption = null;
    
    /**
     * Report skipped files when set to true. Can be set to true when raw progress is enabled.
     */
    public boolean reportSkippedFiles = false;
    
    /**
     * Determines the destination path (remote working directory) for the transfer session.
     *
     * The path is always specified using a '/' (forward slash) separator.
     *
     * @return the destination root, or {@link #DEFAULT_DESTINATION_ROOT} when it is blank.
     */
    public String getDestinationRoot() {
        // Null, empty or whitespace-only values all fall back to ".".
        return StringUtils.isBlank(destinationRoot) ? DEFAULT_DESTINATION_ROOT : destinationRoot;
    }

    //TODO: Need to support that the server source is a windows path but client running on unix environment. We should convert all windows path to unix format and convert back to windows path if the ascp command is executed on a window environment.
    protected List<AscpParameter> buildCommandLineParams(final Mode mode, final UUID xferId) {
        // The first attempt of a transfer is reported as retry 0 in the tags.
        return buildCommandLineParams(mode, xferId, 0);
    }
    
    /**
     * Builds the ascp options from these fields in a fixed order. An option is added only when its
     * field is set to something other than its "leave to ascp" value.
     */
    protected List<AscpParameter> buildCommandLineParams(final Mode mode, final UUID xferId, final int xferRetry) {
        final List<AscpParameter> params = new ArrayList<>();

        // In auto-detect mode, rates are passed as percentages with a "p" suffix, so a
        // targetRatePercent of 100 is sent as "100p". The Kbps fields are ignored in this mode.
        if (autoDetectCapacity) {
            params.add(new AscpParameter(AscpOption.TestBandwidthFromClientToServer));
            params.add(new AscpParameter(AscpOption.MaxTransferRate, targetRatePercent + "p"));
            // A FIXED policy takes no minimum rate in either branch.
            if (policy != Policy.FIXED) {
                params.add(new AscpParameter(AscpOption.MinTransferRate, minimumRatePercent + "p"));
            }
        } else {
            params.add(new AscpParameter(AscpOption.MaxTransferRate, targetRateKbps));
            if (policy != Policy.FIXED) {
                params.add(new AscpParameter(AscpOption.MinTransferRate, minimumRateKbps));
            }
        }
        if (datagramSize != 0) { // 0 means use ascp default
            params.add(new AscpParameter(AscpOption.DatagramSize, datagramSize));
        }
        // Null and AES128 emit no cipher option. NONE disables encryption, and any other value
        // passes its command-line name.
        if (encryption != null) {
            if (encryption == Encryption.NONE) {
                params.add(new AscpParameter(AscpOption.DisableEncryption));
            } else if (encryption != Encryption.AES128) {
                params.add(new AscpParameter(AscpOption.Cipher, encryption.getCommandLineOption()));
            }
        }
        // localLogDir must not be null here. An empty string leaves the log location to ascp;
        // remoteLogDir below follows the same rule.
        if (this.localLogDir.length() != 0) {
            params.add(new AscpParameter(AscpOption.LocalLoggingDirectoryPath, this.localLogDir));
        }
        if (policy != null) {
            params.add(new AscpParameter(AscpOption.Policy, policy));
        }
        if (this.remoteLogDir.length() != 0) {
            params.add(new AscpParameter(AscpOption.RemoteLoggingDirectoryPath, this.remoteLogDir));
        }
        // Both ports and the retry timeout are always emitted, including the default retry timeout
        // of 0.
        params.add(new AscpParameter(AscpOption.SshPort, tcpPort));
        params.add(new AscpParameter(AscpOption.FaspPort, udpPort));
        params.add(new AscpParameter(AscpOption.RetryTimeout, retryTimeoutS));
        // The manifest path is only passed when a manifest is requested. It is converted to the
        // host platform's separator style first.
        if (generateManifest != null && generateManifest != Manifest.NONE) {
            params.add(new AscpParameter(AscpOption.FileManifest, generateManifest));
            if (manifestDirectory != null && manifestDirectory.length() > 0) {
                if (Environment.isWindows()) {
                    params.add(new AscpParameter(AscpOption.FileManifestPath, XferParams.toWindowsPath(manifestDirectory)));
                } else {
                    params.add(new AscpParameter(AscpOption.FileManifestPath, XferParams.toUnixPath(manifestDirectory)));
                }
            }
        }
        if (createPath) {
            params.add(new AscpParameter(AscpOption.CreateTargetDirectory));
        }
        if (symLinkPolicy != null) {
            params.add(new AscpParameter(AscpOption.SymbolicLinks, symLinkPolicy));
        }
        if (preserveDates) {
            params.add(new AscpParameter(AscpOption.PreserveFileTimestamp));
        }
        if (resumeCheck != null) {
            params.add(new AscpParameter(AscpOption.ResumeLevel, resumeCheck));
        }
        if (skipSpecialFiles) {
            params.add(new AscpParameter(AscpOption.SkipSpecialFiles));
        }
        if (preserveFileOwnerUID) {
            params.add(new AscpParameter(AscpOption.PreserveFileOwnerUid));
        }
        if (preserveFileOwnerGID) {
            params.add(new AscpParameter(AscpOption.PreserveFileOwnerGid));
        }
        if (excludePatterns != null) {
            for (String excludePattern : excludePatterns) {
                // Each pattern becomes its own option, wrapped in double quotes as given.
                params.add(new AscpParameter(AscpOption.ExcludePattern, "\"" + excludePattern + "\""));
            }
        }
        if (includePatterns != null) {
            for (String includePattern : includePatterns) {
                params.add(new AscpParameter(AscpOption.IncludePattern, "\"" + includePattern + "\""));
            }
            // This pair is appended after the user include patterns. It keeps every directory in
            // the walk and excludes whatever those patterns did not match, so it must stay after
            // them. A non-null but empty includePatterns list still adds the pair, which excludes
            // all files.
            params.add(new AscpParameter(AscpOption.IncludePattern, "\"/**/\""));
            params.add(new AscpParameter(AscpOption.ExcludePattern, "\"/**\""));
        }
        if (overwrite != null) {
            switch (overwrite) {
            case DIFFERENT_AND_OLDER:
                // DIFFERENT_AND_OLDER has no single option value, so it is sent through the legacy
                // option as two Overwrite settings.
                params.add(new AscpParameter(AscpOption.LegacyOverwrite, "Overwrite=" + Overwrite.DIFFERENT + ",Overwrite=" + Overwrite.OLDER));
                break;

            default:
                params.add(new AscpParameter(AscpOption.Overwrite, overwrite));
            }
        }
        // Only the encrypt or decrypt mode is set here, chosen by transfer direction; the
        // passphrase itself is not added to this list. A mode other than Send or Receive throws
        // only when a passphrase is set.
        if (contentProtectionPass != null) {
            switch (mode) {
            case Send:
                params.add(new AscpParameter(AscpOption.FileCrypt, FileCryptMode.Encrypt));
                break;
            case Receive:
                params.add(new AscpParameter(AscpOption.FileCrypt, FileCryptMode.Decrypt));
                break;
            default:
                throw new IllegalStateException("Unsupported Mode: " + mode);
            }
        }

        // A whitespace-only sourceBase is skipped, but a non-blank value is passed without
        // trimming.
        if (sourceBase != null && sourceBase.trim().length() > 0) {
            params.add(new AscpParameter(AscpOption.SourceBase, sourceBase));
        }

        // Zero or negative read and write sizes leave the ascp default in place.
        if (readSize > 0) {
            params.add(new AscpParameter(AscpOption.FileBlockReadSize, readSize));
        }

        if (writeSize > 0) {
            params.add(new AscpParameter(AscpOption.FileBlockWriteSize, writeSize));
        }
        
        // The deprecated deleteSource still takes effect. FILES_AND_DIRECTORIES turns on both this
        // option and the one below it.
        if (removeFileAfterTransfer 
                || DeleteSource.FILES.equals(deleteSource) || DeleteSource.FILES_AND_DIRECTORIES.equals(deleteSource)) {
            params.add(new AscpParameter(AscpOption.RemoveAfterTransfer));
        }
        if (removeEmptyDirectories || DeleteSource.EMPTY_DIRECTORIES.equals(deleteSource) || DeleteSource.FILES_AND_DIRECTORIES.equals(deleteSource)) {
            params.add(new AscpParameter(AscpOption.RemoveEmptyDirectories));
        }

        if (preCalculateJobSize) {
            params.add(new AscpParameter(AscpOption.PrecalculateJobSize));
        }
        
        if (faspProxy != null) {
            params.add(new AscpParameter(AscpOption.Proxy, faspProxy));
        }

        if (fileChecksum != null) {
            params.add(new AscpParameter(AscpOption.FileChecksum, fileChecksum));
        }

        // The "aspera" entry is added first and user tags follow. validate() rejects a user
        // "aspera" key; without that check, Gson's add would replace the SDK entry that holds
        // xfer_id.
        final JsonObject concatenatedTags = new JsonObject();
        /*
         * Set aspera specific tags which will be logged by the server. This defines the transfer correlator.
         * The xfer_id is only passed within the 'tags' parameter.
         */
        concatenatedTags.add(ASPERA_TAG, createAsperaTags(xferId, xferRetry));
        if (tags != null) {
            for (final Map.Entry<String, JsonElement> entry : tags.entrySet()) {
                concatenatedTags.add(entry.getKey(), entry.getValue());
            }
        }
        try {
            // The JSON text is encoded as UTF-8 and then Base64. For example,
            // {"aspera":{"xfer_id":"…","xfer_retry":0}} travels as a single Base64 string.
            params.add(new AscpParameter(AscpOption.Tags64, Base64.encodeBase64String(concatenatedTags.toString().getBytes("UTF-8"))));
        } catch (final UnsupportedEncodingException ex) {
            // Every JVM must support UTF-8, so this exception is not expected in practice.
            throw new IllegalArgumentException(ex);
        }
        
        if (StringUtils.isNotBlank(prePostCommand)) {
            params.add(new AscpParameter(AscpOption.PrePostCommand, prePostCommand));
        }
        
        if (alternateConfigFile != null) {
            params.add(new AscpParameter(AscpOption.AlternateConfigFile, alternateConfigFile));
        }
        
        if (StringUtils.isNotBlank(partialFileSuffix)) {
            params.add(new AscpParameter(AscpOption.PartialFileSuffix, partialFileSuffix));
        }
        
        if (excludeNewerThan != null) {
            params.add(new AscpParameter(AscpOption.ExcludeNewerThan, excludeNewerThan));
        }
        
        if (excludeOlderThan != null) {
            params.add(new AscpParameter(AscpOption.ExcludeOlderThan, excludeOlderThan));
        }
        
        if (saveBeforeOverwriteEnabled) {
            params.add(new AscpParameter(AscpOption.SaveBeforeOverwrite));
        }
        if (StringUtils.isNotBlank(checkSshFingerprint)) {
            params.add(new AscpParameter(AscpOption.CheckSshFingerprint, checkSshFingerprint));
        }
        
        if (ignoreSshFingerprint) {
            params.add(new AscpParameter(AscpOption.IgnoreSshFingerprint));
        }
        
        if (retransmissionRequestMaxSize != null) {
            params.add(new AscpParameter(AscpOption.RetransmissionRequestMaxSize, retransmissionRequestMaxSize));
        }
        
        // An HTTP fallback may contribute several options at once, added in the order it returns
        // them.
        if (httpFallback != null) {
            params.addAll(httpFallback.buildCommandLineParams());
        }
        
        // Only null is skipped here, so an empty string is still passed.
        if (moveAfterTransferPath != null) {
            params.add(new AscpParameter(AscpOption.MoveAfterTransfer, moveAfterTransferPath));
        }
        
        if (StringUtils.isNotBlank(sourceRoot)) {
            params.add(new AscpParameter(AscpOption.SourceRoot, sourceRoot));
        }
        
        if (applyLocalDocroot) {
            params.add(new AscpParameter(AscpOption.ApplyLocalDocroot));
        }
        
        // Zero or a negative threshold emits nothing.
        if (multiSessionThreshold > 0) {
            params.add(new AscpParameter(AscpOption.MultiSessionThreshold, multiSessionThreshold));
        }
        
        if (removeEmptySourceDirectory) {
            params.add(new AscpParameter(AscpOption.RemoveEmptySourceDirectory));
        }
        
        if (deleteBeforeTransfer) {
            params.add(new AscpParameter(AscpOption.DeleteBeforeTransfer));
        }
        
        if (aclOption != null) {
            params.addAll(aclOption.buildCommandLineParams());
        }
        
        if (extendedAttributesOption != null) {
            params.addAll(extendedAttributesOption.buildCommandLineParams());
        }

        if (preserveCreationTime) {
            params.add(new AscpParameter(AscpOption.PreserveCreationTime));
        }

        if (preserveModificationTime) {
            params.add(new AscpParameter(AscpOption.PreserveModificationTime));
        }

        if (preserveAccessTime) {
            params.add(new AscpParameter(AscpOption.PreserveAccessTime));
        }

        if (preserveSourceAccessTime) {
            params.add(new AscpParameter(AscpOption.PreserveSourceAccessTime));
        }
        
        if (skipDuplicateCheck) {
            params.add(new AscpParameter(AscpOption.SkipDuplicateCheck));
        }
        
        // add any additional parameters which allow for overridden behaviors to be added
        final List<String> extendedParams = getExtendedParameters();
        if (extendedParams != null && !extendedParams.isEmpty()) {
            for (final String extendedP : extendedParams) {
                params.add(new AscpParameter(AscpOption.Custom, extendedP));
            }
        }
        return params;
    }

    /**
     * Creates the JSON object representing the Aspera internal tags.
     * These include xfer_id and xfer_retry, plus any extension returned by {@link #appendToAsperaTags()}.
     * The result is placed under the "aspera" key of the tags64 parameter.
     */
    private JsonObject createAsperaTags(final UUID xferId, final int xferRetry) {
        final JsonObject asperaTags = new JsonObject();
        // xferId must be non-null. xferRetry is 0 when the two-argument overload is used.
        asperaTags.addProperty(XFER_ID_TAG, xferId.toString());
        asperaTags.addProperty(XFER_RETRY_TAG, xferRetry);

        final JsonObject toBeAppended = appendToAsperaTags();
        if (toBeAppended != null) {
            // Extension entries are added after xfer_id and xfer_retry and would replace them on a
            // matching key, which validate() rejects.
            for (final Map.Entry<String, JsonElement> entry : toBeAppended.entrySet()) {
                asperaTags.add(entry.getKey(), entry.getValue());
            }
        }
        return asperaTags;
    }

    /**
     * This can be overridden by the subclasses to provide the fasp or httpcopy specific extension to the aspera tags.
     * By default it simply returns null which means there are no extensions.
     * The object will be added to the aspera internal tags. It's used to convey transfer-session-specific properties to the server for processing (e.g. HSTS exponent).
     */
    protected JsonObject appendToAsperaTags() {
        // Null means no extension entries are added under "aspera".
        return null;
    }

    /**
     * This can be overridden by the subclasses to provide or override specific extended parameter to be provided in the fasp command line.
     * By default it simply returns null which means there are no extensions.
     * (NOTE: Need to designed in such a way that this cannot override any existing transfer params)
     */
    protected List<String> getExtendedParameters() {
        // Null means no extra command-line options.
        return null;
    }

    /**
     * @return the FASP version
     */
    public Version getVersion() {
        return faspVersion;
    }

    /**
     * Validates the transfer parameters.
     */
    String validate() {

        // The previous result is cleared first. The chain keeps only the first failing rule, and
        // null means the parameters passed.
        validationError = null;
        if (datagramSize < 0) {
            validationError = "Invalid datagramSize value " + datagramSize + ".  datagramSize must be positive.";
        } else if (minimumRateKbps < 0) {
            validationError = "Invalid minimumRate value " + minimumRateKbps + ".  minimumRate must be positive.";
        } else if (targetRateKbps < 0) {
            validationError = "Invalid targetRate value " + targetRateKbps + ".  targetRate must be positive.";
        } else if (targetRateKbps < minimumRateKbps && policy != Policy.FIXED) {
            validationError = "minimumRate (" + minimumRateKbps + ") must be less than targetRate (" + targetRateKbps + ").";
        } else if (minimumRatePercent < 0 || minimumRatePercent > 100) {
            validationError = "Invalid minimumRateAsPercent value " + minimumRatePercent + ".  minimumRateAsPercent must be between 0 and 100.";
        } else if (targetRatePercent < 0 || targetRatePercent > 100) {
            validationError = "Invalid targetRateAsPercent value " + targetRatePercent + ".  targetRateAsPercent must be between 0 and 100.";
        } else if (targetRatePercent < minimumRatePercent && policy != Policy.FIXED) {
            validationError = "minimumRateAsPercent (" + minimumRatePercent + ") must be less than targetRateAsPercent (" + targetRatePercent + ").";
        } else if (tcpPort < 1 || tcpPort > 65535) {
            validationError = "Invalid tcpPort value " + tcpPort + ".  tcpPort must be between 1 and 65535.";
        } else if (udpPort < 1 || udpPort > 65535) {
            validationError = "Invalid udpPort value " + udpPort + ".  udpPort must be between 1 and 65535.";
        } else if (retryTimeoutS < 0) {
            validationError = "Invalid retryTimeoutS value " + retryTimeoutS + ".  retryTimeoutS must be positive.";
        } else if (excludePatterns != null && excludePatterns.size() > 16) {
            validationError = "Maximum of 16 path exclusion patterns is allowed. Provided [" + excludePatterns.size() + "]";
        } else if (tags != null && tags.get(ASPERA_TAG) != null) {
        	validationError = "User defined tags64 cannot use the reserved name \"" + ASPERA_TAG + "\"";
        }
        
        //make sure  the aspera tags defined by the framework are not used in the user defined extension
        final JsonObject toBeAppended = appendToAsperaTags();
        if (toBeAppended != null) {
            if (toBeAppended.has(XFER_ID_TAG)) {
                validationError = XFER_ID_TAG + " is managed by the FaspManager SDK and cannot be overriden here. Use the appropriate startTransfer() instead.";
            } else if (toBeAppended.has(XFER_RETRY_TAG)) {
                validationError = XFER_RETRY_TAG + " is managed by the FaspManager SDK and cannot be overriden here. Use the appropriate startTransfer() instead.";
            }
        }
        return validationError;
    }

    // Removes trailing separators, keeping the one right after a drive letter (e.g. "C:/").
    private static String stripTrailingSlashes(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length() - 1;
        while (end > 0 && (path.charAt(end) == '/' || path.charAt(end) == '\\') && !(path.charAt(end - 1) == ':' && end <= 2)) {
            --end;
        }
        return path.substring(0, end + 1);
    }

    private static String toUnixPath(String path) {
        if (path == null) {
            return null;
        }
        String result = stripTrailingSlashes(path).replace('\\', '/');
        if (result.startsWith("//")) {
            // A leading double slash marks a UNC path. Runs of slashes are collapsed and one extra
            // slash is put back in front, so "\\\\srv\\\\share\\" becomes "//srv/share".
            result = "/" + result.replaceAll("/+", "/");
        } else {
            result = result.replaceAll("/+", "/");
        }
        //  D: => D:/
        if (result.length() == 2 && result.charAt(1) == ':') {
            result += '/';
        }

        return result;
    }

    private static String toWindowsPath(String path) {
        if (path == null) {
            return null;
        }
        path = stripTrailingSlashes(path).replace('/', '\\');
        if (path.startsWith("\\\\")) {
            // In replaceAll the pattern "\\\\+" matches one or more backslashes, and the
            // replacement "\\\\" inserts one literal backslash. A UNC prefix gets its second
            // backslash back, so "//srv//share/" becomes "\\\\srv\\share". Unlike toUnixPath, a
            // bare "D:" is returned without a separator.
            return "\\" + path.replaceAll("\\\\+", "\\\\");
        }
        return path.replaceAll("\\\\+", "\\\\");
    }
}
