/*
 * Holds the settings for S/MIME-style signing and encryption, and relays log output. Log calls go
 * to a listener given at construction when it implements LogListener. logWithLevel also appends a
 * timestamped line to a file under logDirectory when logLevel admits it. config reads or writes
 * one named option per call: a query returns the current value as a string, a write returns an
 * empty string, and unknown names go to the base component. reset restores processing defaults and
 * runs from the constructor, so a new instance starts in SMIME format with a cipher chosen by FIPS
 * mode and a SHA256 digest.
 */
package JalvaNix;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class SmimeSettings extends ComponentBase implements LogListener {

    private boolean strictMode = true;
    private boolean skipVerify  = false;
    private boolean verifyChain  = false;
    private boolean detached = false;
    private boolean generateTimestamp = true;
    private boolean skipSignature = false;
    private boolean stripHeaders = false;
    private boolean requireOaep = false;
    private boolean requirePss = false;
    private boolean base64Encode = false;

    /**
     * compress the content before signing
     */
    private boolean compressBeforeSign = false;
    private boolean wrapDigestInfo = true;
    private boolean includeHeaders = true;
    private boolean useOaepDefault = true;
    private boolean useRandomFilling = true;
    private boolean verifyOnly = false;
    private boolean includeInternalHeaders = true;
    private boolean useAlgorithmOids = false;
    private boolean useSigningCertV2 = false;

    private Vector recipients = new Vector();
    private Vector certificates = new Vector();
    private Vector attachments = new Vector();
    private CertificateHolder cmsContext = null;

    /**
     * The OAEP RSA hash starts as sha256, while the MGF1 hash and the OAEP parameters start empty;
     * all three are read and written through config via their getters and setters.
     */
    private String oaepRsaHash = "sha256";
    private String oaepMgf1Hash = "";
    private String oaepParams = "";
    /**
     * Default content type identifier, replaced or read through the ContentTypeOID option.
     */
    private String contentTypeOid = "1.2.840.113549.1.7.1";
    /**
     * Text value set through the SignatureTimeStamp option, kept apart from the generateTimestamp
     * flag.
     */
    private String signatureTimestampUrl = "";
    private String cipherName = "";
    private String digestAlgorithm = "";
    private String signerId = "";
    private String recipientCert = "";
    private String recipientCertFile = "";
    private String inputMessageHeaders = "";
    private String originalHeaders = "";
    private String outputMessageHeaders = "";
    private String inputContentType = "";
    private String inputContentTransferEncoding = "";
    private String logFileName = "";
    private String logDirectory = "";
    private String logPathPrefix = "";

    /**
     * Format codes are 0 for SMIME, 1 for PEM and 2 for DER, as mapped in setFormat; the initial 1
     * is replaced by 0 when the constructor calls reset.
     */
    private int format = 1;
    private int version = 1;
    private int status = 0;
    private int signerInfoType = 0;
    private int recipientInfoType = 0;
    /**
     * A message is written only when its level is at most this value, so the default of 1 lets
     * levels 1 and below through.
     */
    private int logLevel = 1;

    /**
     * Byte fields start as EMPTY_BYTES from the base component, and reset returns them to it.
     */
    private byte[] buffer = EMPTY_BYTES;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Set only by the constructor, and only when the notifications object implements LogListener;
     * each forwarding method checks it for null.
     */
    private LogListener listener = null;

    private String dataName;
    private byte[] keyMaterial;
    private String signingHash;
    private byte[] pendingData;
    private InputStream inputStreamHolder = null;

    /**
     * close the input stream after process
     */
    private boolean closeInputAfterProcess;
    /**
     * Both close flags are set through config and cleared by reset.
     */
    private boolean closeOutputAfterProcess;

    private CmsSigner signer = null;

    @Override
    public void logMessage(int level, String message) {
        // Forwards only: without a listener the message is dropped, and the same holds for
        // logEvent and logData below.
        if (listener != null) {
            listener.logMessage(level, message);
        }
    }

    @Override
    public void logEvent(String header, String ip, String host, String details) {
        if (listener != null) {
            listener.logEvent(header, ip, host, details);
        }
    }

    @Override
    public void logData(String s, String comment, String timestamp, byte[] data) {
        if (listener != null) {
            listener.logData(s, comment, timestamp, data);
        }
    }

    @Override
    public int getLogLevel() {
        return logLevel;
    }

    @Override
    public void logWithLevel(int level, String message, String category) {
        // The listener and the file are tested separately, so a message can reach either, both or
        // neither, but both require level to be at most logLevel.
        if (logLevel >= level && listener != null) {
            listener.logWithLevel(level, message, category);
        }

        if (logLevel >= level && !StringUtil.isNullOrEmpty(logDirectory)) {
            // Each line has the form [time] [level] [category] message, ends in CRLF, and goes to
            // the file whose name ends with .log.
            String logMessage = String.format("[%s] [%d] [%s] %s\r\n", DateUtil.now(), level, category, message);
            byte[] logBytes = CmsUtil.toBytes(logMessage);
            appendToLogFile(".log", logBytes, 0, logBytes.length);
        }
    }

    @Override
    public void writeLog(String s, byte[] data, int offset, int length) {
        // writeLog and appendLog both end in appendToLogFile, where s becomes the suffix of the
        // file name.
        appendToLogFile(s, data, offset, length);
    }

    @Override
    public void appendLog(String s, byte[] data, int offset, int length) {
        writeLog(s, data, offset, length);
    }

    @Override
    public boolean supportsStreaming() {
        return true;
    }

    /**
     * override base object method
     */
    @Override
    protected String config(ConfigSetting option) throws CmsException {
        // Option names are tested in order, and the first match decides; each branch answers a
        // query with the current value, or stores the new one and returns an empty string.
        if (option.matches("GenerateSignatureTimestamp")) {
            if (option.isQuery()) {
                return String.valueOf(generateTimestamp);
            } else {
                this.generateTimestamp = option.booleanValue();
                return "";
            }
        } else if (option.matches("UseSigningCertificateV2")) {
            if (option.isQuery()) {
                return String.valueOf(this.useSigningCertV2);
            } else {
                this.useSigningCertV2 = option.booleanValue();
                return "";
            }
        } else if (option.matches("CloseInputStreamAfterProcess")) {
            if (option.isQuery()) {
                return String.valueOf(closeInputAfterProcess);
            } else {
                this.closeInputAfterProcess = option.booleanValue();
                return "";
            }
        } else if (option.matches("CloseOutputStreamAfterProcess")) {
            if (option.isQuery()) {
                return String.valueOf(this.closeOutputAfterProcess);
            } else {
                this.closeOutputAfterProcess = option.booleanValue();
                return "";
            }
        } else if (option.matches("CompressBeforeSign")) {
            if (option.isQuery()) {
                return String.valueOf(this.compressBeforeSign);
            } else {
                this.compressBeforeSign = option.booleanValue();
                return "";
            }
        } else if (option.matches("ContentTypeOID")) {
            if (option.isQuery()) {
                return this.contentTypeOid;
            } else {
                this.contentTypeOid = option.stringValue();
                return "";
            }
        } else if (option.matches("IncludeHeaders")) {
            if (option.isQuery()) {
                return this.includeHeaders + "";
            } else {
                this.includeHeaders = option.booleanValue();
                return "";
            }
        } else if (option.matches("IncludeInternalHeaders")) {
            if (option.isQuery()) {
                return String.valueOf(this.includeInternalHeaders);
            } else {
                this.includeInternalHeaders = option.booleanValue();
                return "";
            }
        } else if (option.matches("InputContentType")) {
            if (option.isQuery()) {
                return String.valueOf(this.inputContentType);
            } else {
                this.inputContentType = option.stringValue();
                return "";
            }
        } else if (option.matches("InputContentTransferEncoding")) {
            if (option.isQuery()) {
                return String.valueOf(this.inputContentTransferEncoding);
            } else {
                inputContentTransferEncoding = option.stringValue();
                return "";
            }
        } else if (option.matches("InputMessageHeaders")) {
            if (option.isQuery()) {
                return this.inputMessageHeaders;
            } else {
                inputMessageHeaders = option.stringValue();
                return "";
            }
        } else if (option.matches("LogDirectory")) {
            if (option.isQuery()) {
                return this.logDirectory;
            } else {
                logDirectory = option.stringValue();
                return "";
            }
        } else if (option.matches("LogFileName")) {
            if (option.isQuery()) {
                return this.logFileName;
            } else {
                logFileName = option.stringValue();
                return "";
            }
        } else if (option.matches("LogLevel")) {
            if (option.isQuery()) {
                return String.valueOf(this.logLevel);
            } else {
                logLevel = option.intValue();
                return "";
            }
        } else if (option.matches("OutputMessageHeaders")) {
            if (option.isQuery()) {
                return this.outputMessageHeaders;
            } else {
                outputMessageHeaders = option.stringValue();
                return "";
            }
        } else if (option.matches("OAEPRSAHashAlgorithm")) {
            if (option.isQuery()) {
                // The getters and setters are used here, so config and the public OAEP accessors
                // work on the same fields.
                return ("") + this.getOaepRsaHash();
            } else {
                setOaepRsaHash(option.stringValue());
                return "";
            }
        } else if (option.matches("OAEPMGF1HashAlgorithm")) {
            if (option.isQuery()) {
                return ("") + this.getOaepMgf1Hash();
            } else {
                setOaepMgf1Hash(option.stringValue());
                return "";
            }
        } else if (option.matches("OAEPParams")) {
            if (option.isQuery()) {
                return ("") + this.getOaepParams();
            } else {
                setOaepParams(option.stringValue());
                return "";
            }
        } else if (option.matches("RecipientCert")) {
            if (option.isQuery()) {
                return this.recipientCert;
            } else {
                recipientCert = option.stringValue();
                return "";
            }
        } else if (option.matches("RecipientCertFile")) {
            if (option.isQuery()) {
                return this.recipientCertFile;
            } else {
                recipientCertFile = option.stringValue();
                return "";
            }
        } else if (option.matches("RecipientInfoType")) {
            if (option.isQuery()) {
                return String.valueOf(this.recipientInfoType);
            } else {
                recipientInfoType = option.intValue();
                return "";
            }
        } else if (option.matches("RequireOAEP")) {
            if (option.isQuery()) {
                return String.valueOf(this.requireOaep);
            } else {
                requireOaep = option.booleanValue();
                return "";
            }
        } else if (option.matches("RequirePSS")) {
            if (option.isQuery()) {
                return String.valueOf(this.requirePss);
            } else {
                requirePss = option.booleanValue();
                return "";
            }
        } else if (option.matches("SignatureTimeStamp")) {
            if (option.isQuery()) {
                return this.signatureTimestampUrl;
            } else {

                signatureTimestampUrl = option.stringValue();
                return "";
            }
        } else if (option.matches("SignerInfoType")) {
            if (option.isQuery()) {
                return String.valueOf(this.signerInfoType);
            } else {

                signerInfoType = option.intValue();
                return "";
            }
        } else if (option.matches("UseAlgorithmOIDs")) {
            if (option.isQuery()) {
                return String.valueOf(this.useAlgorithmOids);
            } else {

                useAlgorithmOids = option.booleanValue();
                return "";
            }
        } else if (option.matches("UseRandomFilling")) {
            if (option.isQuery()) {
                return String.valueOf(this.useRandomFilling);
            } else {

                useRandomFilling = option.booleanValue();
                return "";
            }
        } else if (option.matches("WrapDigestInfo")) {
            if (option.isQuery()) {
                return String.valueOf(this.wrapDigestInfo);
            } else {

                wrapDigestInfo = option.booleanValue();
                return "";
            }
        } else if (option.matches("UseFIPSCompliantAPI")) {
            // Queries go straight to the base component; a write reaches the base only when it
            // changes CryptoSettings.fipsMode.
            if (option.isQuery()) {
                return super.config(option);
            } else {
                if (CryptoSettings.fipsMode != option.booleanValue()) {
                    super.config(option);

                    // After FIPS mode is turned on, a 3DES cipher becomes AESCBC256 when
                    // CryptoSettings does not allow triple DES; turning the mode off leaves the
                    // cipher as it is.
                    if (CryptoSettings.fipsMode && cipherName.equals("3DES") && !CryptoSettings.allowsTripleDes()) {
                        cipherName = "AESCBC256";
                    }
                }
                return "";
            }
        } else {
            // Any option not matched above is handled by the base component.
            return super.config(option);
        }
    }

    /**
     * sets whether the signed data is detached or embedded
     */
    public void setDetached(boolean value) {
        detached = value;
    }

    /**
     * gets or sets the buffer contents
     */
    public void setBuffer(byte[] value) {
        buffer = value;
    }

    /**
     * sets the encryption algorithm
     */
    public void setCipher(String value) {
        cipherName = value;
    }

    /**
     * sets the message digest algorithm
     */
    public void setMessageDigest(String value) {
        // The name is upper-cased, encoded by CmsUtil and normalized by TextUtil, so lower-case
        // names are accepted; a null value fails at toUpperCase with a NullPointerException.
        digestAlgorithm = TextUtil.normalizeHashAlgorithm(CmsUtil.encode(value.toUpperCase()));
    }

    /**
     * gets or sets whether the MIME headers have to be stripped from the decoded data
     */
    public void setStripHeaders(boolean value) {
        stripHeaders = value;
    }

    /**
     * gets or sets whether the signature and other signer information have to be generated
     */
    public void setSkipSignature(boolean value) {
        skipSignature = value;
    }

    /**
     * sets the OAEP RSA hash algorithm
     */
    public void setOaepRsaHash(String value) {
        oaepRsaHash = value;
    }

    public String getOaepRsaHash() {
        return oaepRsaHash;
    }

    public void setOaepMgf1Hash(String value) {
        oaepMgf1Hash = value;
    }

    public String getOaepMgf1Hash() {
        return oaepMgf1Hash;
    }

    /**
     * sets the OAEP parameters
     */
    public void setOaepParams(String value) {
        oaepParams = value;
    }

    public String getOaepParams() {
        return oaepParams;
    }

    public void setBase64Encode(boolean value) {
        base64Encode = value;
    }

    /**
     * Sets the version.
     */
    public void setVersion(int value) {
        version = value;
    }

    /**
     * Sets the format.
     *
     * @value The format.
     */
    public void setFormat(String value) {
        // Trimmed and compared ignoring case, so " pem " selects format 1; any other name throws
        // CmsException 10220 and leaves format unchanged.
        value = value.trim();
        if (StringUtil.equalsIgnoreCase(value, "SMIME")) {
            format = 0;
        } else if (StringUtil.equalsIgnoreCase(value, "PEM")) {
            format = 1;
        } else if (StringUtil.equalsIgnoreCase(value, "DER")) {
            format = 2;
        } else {
            throw new CmsException(10220, "invalid format, "
                    + " it should be in the format of 'SMIME', 'PEM' or 'DER' ");
        }
    }

    /**
     * sets the name for the data
     *
     * @param value
     */
    public void setDataName(String value) {
        dataName = value;
    }

    public void setKeyMaterial(byte[] value) {
        keyMaterial = value;
    }

    public void setSigningHash(String value) {
        signingHash = value;
    }

    public void reset() throws CmsException {
        // status returns to 0, the byte fields to EMPTY_BYTES and the certificate and recipient
        // lists are emptied before resetState(true) resets the base component.
        status = 0;
        detached = false;
        buffer = EMPTY_BYTES;
        keyMaterial = EMPTY_BYTES;
        pendingData = EMPTY_BYTES;
        certificates.clear();
        recipients.clear();
        resetState(true);
        // The cipher default depends on FIPS mode at the moment of the call, AESCBC256 when on and
        // 3DES otherwise, and the digest goes through the same normalization as a caller's value.
        setCipher((CryptoSettings.fipsMode) ? "AESCBC256" : "3DES");
        setMessageDigest("SHA256");
        dataName = "";
        signingHash = "";
        originalHeaders = "";
        // Settings not named here, such as the log options, the OAEP options and many config
        // flags, keep their values across reset.
        closeOutputAfterProcess = false;
        closeInputAfterProcess = false;
        useRandomFilling = true;
        useOaepDefault = true;

        // default format is SMIME
        format = 0;
        inputStreamHolder = null;
        useSigningCertV2 = false;
    }

    private void appendToLogFile(String key, byte[] bytes, int start, int length) {
        // Without a log directory nothing is written, even when a file name is set.
        if (StringUtil.isNullOrEmpty(logDirectory)) {
            return;
        }
        FileOutputStream logFileStream = null;

        try {
            // The path is rebuilt on every call from the current directory and file name, so
            // config changes apply to the next write; for example directory logs, name smime and
            // key .log give logs/smime.log where the separator is /.
            logPathPrefix = logDirectory + java.io.File.separator + logFileName;
            // Opened in append mode, so earlier entries are kept.
            logFileStream = new FileOutputStream(logPathPrefix + key, true);

            logFileStream.write(bytes, start, length);
            logFileStream.flush();

        } catch (Exception ex) {
            // Write failures are passed to logMessage, which only reaches the listener, instead of
            // being thrown.
            logMessage(304, "Unable to write log file " + logPathPrefix + ": " + StringUtil.getMessage(ex));
        } finally {
            // The stream is closed in finally, and any error from close is ignored.
            if (logFileStream != null) {
                try {
                    logFileStream.close();
                } catch (Exception e) {

                }
            }
        }
    }





    public SmimeSettings(Object notificationsListener, Object parentComponent) {
        super(parentComponent);
        // A notifications object that is not a LogListener is ignored, leaving file logging only;
        // reset then replaces the initial format and cipher values with its defaults.
        if (notificationsListener instanceof LogListener) {
            this.listener = (LogListener) notificationsListener;
        }
        reset();
    }
}
