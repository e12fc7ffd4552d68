/*
 * Computes a hash or HMAC over bytes taken from one of three sources, in priority order: a stream
 * already placed in the input field, the named source file, or the in-memory data. digestStream
 * reads the source in 256 KiB chunks and passes each chunk to update. It reports cumulative
 * progress to the listener, then finalizes by passing an empty last piece, which stores the result
 * for getDigest. The sessionState field records whether the engine must be rebuilt. Changing the
 * algorithm, the platform-hash flag or the FIPS option resets it to 0, so the next update calls
 * initAlgorithm again.
 */
package JalvaNix;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Computes a hash or HMAC over raw data, a file or an input stream.
 */

public class StreamDigest extends ComponentBase {
    /**
     * Index into the switch in initAlgorithm and algorithmName; reset sets it to 2, which maps to
     * "sha256".
     */
    private int algorithm;

    /**
     * Set only when the constructor's owner implements EventListener; otherwise progress and
     * messages are dropped.
     */
    protected EventListener listener = null;
    protected HashEngine digest;
    private HashEngine hmac;

    protected InputStream input = null;

    /**
     * Read by prepareInput only when no input stream is set; a non-empty name wins over data.
     */
    protected BinaryString sourceFile = new BinaryString();
    protected ByteArrayHolder data = new ByteArrayHolder();
    /**
     * Cleared at the start of each update and digestStream; it holds bytes only after a last piece
     * has been processed.
     */
    private BinaryString result = new BinaryString();
    // HMAC key
    private BinaryString key = new BinaryString();
    // 0 - engine must be initialized, 1 - initialized, 2 - last piece processed
    private int sessionState;
    /**
     * Running count of bytes read in the current digestStream call; reset to 0 by prepareInput.
     */
    private long size;
    /**
     * Expected input length used for percentages; -1 or 0 means unknown, and reportProgress then
     * reports -1.
     */
    private long totalSize;
    /**
     * Chunked flag; true after reset. getDigest checks it.
     */
    private boolean saveResult;
    private boolean useKeccak;

    // closing stream trigger
    private boolean closeInput;
    /**
     * When true, initAlgorithm rejects any hash name that HashEngine.isPlatformSupported refuses.
     */
    private boolean usePlatformHash;

    /**
     * Any EventListener owner becomes the listener. reset runs first, and its closeInputStream
     * call closes nothing because closeInput is still false.
     */
    public StreamDigest(Object owner, Object parent) {
        super(parent);

        if (owner instanceof EventListener) {
            listener = (EventListener) owner;
        }

        reset();
        usePlatformHash = false;
        closeStreamAfter = true;
        useKeccak = false;

    }

    /**
     * Sets the data to digest.
     *
     * @param data byte[] to digest
     */
    public void setData(byte[] data) {
        this.data.setBytes(data);

    }

    /**
     * Size of the buffer used to read the input.
     */
    private static final int BUFFER_SIZE = 256 * 1024;

    /**
     * Sets the file to digest.
     *
     * @param sourceFileName name of the file
     */
    public void setSourceFile(String sourceFileName) {
        sourceFile.setString(sourceFileName);
    }

    /**
     * Returns the computed digest.
     *
     * @return byte[] computed digest
     */
    public byte[] getDigest() {
        // A hash size of 256 bits gives 32 expected bytes, so a finished SHA-256 result gives
        // false; an empty result (nothing digested yet) gives true.
        boolean hashSizeDiff = (result.length() != getHashSize() / 8);
        if (saveResult || hashSizeDiff) {
            // work on a copy of the result
            BinaryString resultCopy = new BinaryString();
            resultCopy.copy(result.getBytes(), result.length());

            // Chunked with a full-size result: the result is rebuilt from a byte copy of itself.
            // Chunked with a wrong size takes neither branch and returns the result unchanged.
            if (saveResult && !hashSizeDiff) {
                result.clear();
                BinaryUtils.copyTo(resultCopy.getBytes(), resultCopy.length(), result);
            } else if (!saveResult && hashSizeDiff) {
                // Not chunked and wrong size: the result is rebuilt through BinaryUtils.copyTo
                // from the copy's string form.
                result.clear();
                BinaryUtils.copyTo(resultCopy.getString(), result);
            }
        }

        return result.getBytes();
    }

    /**
     * Selects the hash algorithm.
     *
     * @param algId algorithm index
     */
    public void setAlgorithm(int algId) {
        // Only a different index forces re-initialization; setting the same index keeps the
        // current engine state.
        if (algId != algorithm) {
            sessionState = 0;
        }
        this.algorithm = algId;
    }

    /**
     * Sets the HMAC key.
     *
     * @param key byte[] to set
     */
    public void setKey(byte[] key) {
        // Does not reset sessionState. The key is read only in initAlgorithm, so it applies from
        // the next computation that starts from state 0 or 2.
        this.key.setBytes(key);
    }


    /**
     * Sets the flag that controls how getDigest returns the result.
     *
     * @param chunked boolean
     */
    public void setChunked(boolean chunked) {
        this.saveResult = chunked;
    }

    /**
     * Returns the digest size of the selected algorithm in bits.
     */
    public int getHashSize() {
        // Uses algorithmName, so an index outside 0..22 throws CmsException 101 here as well.
        return HashInfo.sizeOf(algorithmName());
    }

    /**
     * Sets whether only algorithms supported by the platform may be used.
     *
     * @param platformOnly flag value
     */
    public void setUsePlatformHash(boolean platformOnly) {
        // The state resets only on an actual change, so repeating the same value keeps the engine.
        if (platformOnly != this.usePlatformHash) {
            this.usePlatformHash = platformOnly;
            sessionState = 0;
        }
    }

    /**
     * Calculates the digest of the input stream, source file or data.
     */
    public void digestStream()
            throws CmsException {
        // One reusable 256 KiB buffer; each call to update gets a slice holding only the bytes
        // read.
        byte[] tmp = new byte[BUFFER_SIZE];
        int bytesRead;

        result.clear();

        // After this call, input points at the chosen source and totalSize holds its expected
        // length.
        prepareInput();


        try {
            do {
                // The loop stops on any non-positive count, so a read returning 0 ends input just
                // like -1 at end of stream.
                bytesRead = this.input.read(tmp);

                if (bytesRead > 0) {
                    update(CmsUtil.slice(tmp, 0, bytesRead), false);
                }

                // Called even on the final non-positive read; reportProgress ignores counts of 0
                // or less.
                reportProgress(bytesRead);

            } while (bytesRead > 0);

            // finalize digest calculation
            update(EMPTY_BYTES, true);
        } catch (IOException ex) {
            // Read failures become CmsException 104. The finally block still closes or drops the
            // stream.
            throw
                    new CmsException(
                            104,
                            "An I/O exception has occurred: " + StringUtil.getMessage(ex));

        } finally {
            // Runs on success and on failure. It always clears input, so a caller-supplied stream
            // must be set again before the next digestStream call.
            closeInputStream();
        }

    }

    /**
     * Feeds data to the engine; the result is computed on the last piece.
     *
     * @param sourceData byte[] input
     * @param lastPiece  whether this is the last piece
     * @return byte[]
     */
    public byte[] update(byte[] sourceData, boolean lastPiece) {
        // Intermediate pieces therefore return an empty array; only the last piece returns the
        // digest bytes.
        result.clear();

        // State 2 means a previous computation finished, so a new call starts fresh engines rather
        // than extending the old hash.
        if (sessionState == 0
                || sessionState == 2)
            initAlgorithm();

        // Which engine receives the data follows the isHmac flag set by initAlgorithm, not the
        // current algorithm index.
        if (lastPiece) {
            try {
                if (isHmac) {
                    hmac.updateHmac(sourceData, true);
                    result.setBytes(hmac.getHmac());
                } else {
                    digest.updateHash(sourceData, true);
                    result.setBytes(digest.getHash());
                }
                // Marks completion, so the next update re-initializes. Engine exceptions are
                // wrapped as CmsException code 0.
                sessionState = 2;
            } catch (Exception ecp) {
                throw
                        new CmsException(0, StringUtil.getMessage(ecp));
            }
        } else {
            try {
                if (isHmac) {
                    hmac.updateHmac(sourceData, false);
                } else {
                    digest.updateHash(sourceData, false);
                }
            } catch (Exception ecp) {
                throw
                        new CmsException(0, StringUtil.getMessage(ecp));
            }
        }
        return result.getBytes();
    }

    /**
     * Handles the digest options.
     *
     * @param optionInfo option to get or set
     * @return String option value
     */
    @Override
    protected String config(ConfigSetting optionInfo) throws CmsException {
        // Queries return the value as text, and successful sets fall through to return an empty
        // string. A non-query "HashSize" matches no branch here and goes to the base class.
        if (optionInfo.matches("HashSize") &&
                optionInfo.isQuery()) {
            return getHashSize() + "";
        } else if (optionInfo.matches("SHA3UseKeccak")) {
            if (optionInfo.isQuery())
                return useKeccak + "";
            // Changing the Keccak choice does not reset sessionState; it takes effect the next
            // time initAlgorithm runs.
            useKeccak = optionInfo.booleanValue();
        } else if (optionInfo.matches("CloseInputStreamAfterProcessing")) {
            if (optionInfo.isQuery())
                return closeStreamAfter + "";
            // Read by prepareInput to decide whether a caller-supplied stream is closed after
            // digesting.
            closeStreamAfter = optionInfo.booleanValue();
        } else if (optionInfo.matches("UseFIPSCompliantAPI")) {
            if (optionInfo.isQuery())
                return super.config(optionInfo);
            // Only a real change of FIPS mode reaches the base class and forces re-initialization.
            if (CryptoSettings.fipsMode != optionInfo.booleanValue()) {
                super.config(optionInfo);
                sessionState = 0;
            }
        } else if (optionInfo.matches("UsePlatformHash")) {
            if (optionInfo.isQuery())
                return usePlatformHash ? "True" : "False";
            // Routed through the setter so the engine state resets only when the flag changes.
            setUsePlatformHash(optionInfo.booleanValue());
        } else
            return super.config(optionInfo);
        // Empty string returned for every handled set operation.
        return "";

    }

    /**
     * Restores the default state.
     */
    protected void reset() throws CmsException {
        // Algorithm 2 selects SHA-256. useKeccak, usePlatformHash and closeStreamAfter are not
        // touched here.
        algorithm = 2;
        key.clear();
        data.clear();
        sourceFile.clear();
        result.clear();
        // Closes the input only if this object opened it, or if closeStreamAfter was applied; the
        // input reference is cleared either way.
        closeInputStream();
        size = 0;
        totalSize = 0;
        sessionState = 0;
        saveResult = true;
        isHmac = false;
        digest = null;
        hmac = null;
    }

    private boolean isHmac;

    /**
     * Initializes the engine for the selected algorithm.
     */
    protected void initAlgorithm() {
        // Fresh engines are built on every call, so no state carries over from a previous
        // computation or algorithm.
        String hashName = null;
        isHmac = false;
        digest = new HashEngine();
        hmac = new HashEngine();
        try {
            switch (algorithm) {
                case 0:
                    hashName = "sha1";
                    break;

                case 5:
                    hashName = "md2";
                    break;
                case 6:
                    hashName = "md4";
                    break;
                case 7:
                    hashName = "md5";
                    break;

                case 8:
                    hashName = "ripemd160";
                    break;
                case 1:
                    hashName = "sha224";
                    break;
                case 2:
                    hashName = "sha256";
                    break;
                case 3:
                    hashName = "sha384";
                    break;
                case 4:
                    hashName = "sha512";
                    break;

                case 9:
                    hashName = "md5sha1";
                    break;

                case 10:
                    hashName = "hmacmd5";
                    isHmac = true;
                    break;

                case 11:
                    hashName = "hmacsha1";
                    isHmac = true;
                    break;
                case 12:
                    hashName = "hmacsha224";
                    isHmac = true;
                    break;
                case 13:
                    hashName = "hmacsha256";
                    isHmac = true;
                    break;
                case 14:
                    hashName = "hmacsha384";
                    isHmac = true;
                    break;
                case 15:
                    hashName = "hmacsha512";
                    isHmac = true;
                    break;
                case 16:
                    hashName = "hmacripemd160";
                    isHmac = true;
                    break;
                case 17:
                    // Indices 17 to 20 choose Keccak or SHA-3 names from useKeccak; algorithmName
                    // always returns the SHA-3 names.
                    hashName = useKeccak ? "keccak224" : "sha3_224";
                    break;
                case 18:
                    hashName = useKeccak ? "keccak256" : "sha3_256";
                    break;
                case 19:
                    hashName = useKeccak ? "keccak384" : "sha3_384";
                    break;
                case 20:
                    hashName = useKeccak ? "keccak512" : "sha3_512";
                    break;
                case 21:
                    hashName = "sha512_224";
                    break;
                case 22:
                    hashName = "sha512_256";
                    break;
                default:
                    sessionState = 1;
                    throw
                            new CmsException(101,
                                    "Unsupported algorithm");

            }
            // The platform check runs only after a name is resolved, and it throws CmsException
            // 101 for a refused name.
            if (usePlatformHash) {
                if (!HashEngine.isPlatformSupported(hashName))
                    throw
                            new CmsException(101,
                                    "Unsupported algorithm");
            }

            // HMAC engines receive the current key at this point; plain hashes ignore the key.
            if (isHmac)
                hmac.initHmac(hashName, key.getBytes());
            else
                digest.initHash(hashName);

        } catch (HashInitException uex) {
            // Indices 10 to 16 are the HMAC cases, so an unsupported algorithm is asked of the
            // HMAC engine; other indices ask the digest engine.
            if (algorithm >= 10 &&
                    algorithm <= 16) {
                if (hmac.isUnsupported())
                    throw
                            new CmsException(101,
                                    "Unsupported algorithm");

            } else if (digest.isUnsupported())
                throw
                        new CmsException(101,
                                "Unsupported algorithm");
            // Reached when the engine does not report the algorithm as unsupported; any other
            // initialization failure ends here.
            throw
                    new CmsException(101, "Initialization error");

        }

        // Reached only when initialization succeeded without an exception.
        sessionState = 1;

    }

    /**
     * Inits the state for stream-based digests
     */
    private void prepareInput() {
        // Counters restart so each digestStream call reports progress from zero.
        size = 0;
        totalSize = 0;
        closeInput = false;
        boolean useFile = false;

        // A stream already set by the caller or a subclass takes priority over both the file and
        // the data.
        if (input == null) {
            // we have to read from somewhere - let's create the stream ourselves

            // a source file takes priority over the data
            closeInput = true;
            // Streams opened here are always closed afterwards (closeInput is true). An empty file
            // name falls back to the in-memory data.
            if (sourceFile.length() > 0) {
                useFile = true;
                try {
                    input = new FileInputStream(sourceFile.getString());
                } catch (FileNotFoundException e) {
                    throw
                            new CmsException(305,
                                    "An I/O exception has occurred: " + StringUtil.getMessage(e));
                }
            } else
                input = new ByteArrayInputStream(data.getBytes());
        } else
            closeInput = closeStreamAfter;

        // File length comes from BinaryUtils for files. Streams use available(), which for a
        // ByteArrayInputStream is the full data length; any failure gives -1.
        if (useFile) {
            try {
                totalSize = BinaryUtils.fileSize(sourceFile.getString());
            } catch (Exception e) {
                totalSize = -1;
            }
        } else {
            try {
                totalSize = input.available();
            } catch (Exception ignored) {
                totalSize = -1;
            }
        }
    }

    /**
     * Close failures become CmsException 304.
     */
    private void closeInputStream() {
        try {
            if (closeInput && input != null)
                input.close();
        } catch (IOException e) {
            throw
                    new CmsException(304,
                            "Error writing data.");
        } finally {
            // Always cleared, so prepareInput opens a new source on the next run unless a stream
            // is assigned again.
            input = null;
        }
    }

    /**
     * Set to true by the constructor; the "CloseInputStreamAfterProcessing" option changes it.
     */
    private boolean closeStreamAfter;

    /**
     * Same index-to-name table as initAlgorithm, but without reading useKeccak or the platform
     * check; used only to look up hash sizes.
     */
    private String algorithmName() {
        String hashName;
        switch (algorithm) {
            case 0:
                hashName = "sha1";
                break;

            case 5:
                hashName = "md2";
                break;
            case 6:
                hashName = "md4";
                break;
            case 7:
                hashName = "md5";
                break;

            case 8:
                hashName = "ripemd160";
                break;
            case 1:
                hashName = "sha224";
                break;
            case 2:
                hashName = "sha256";
                break;
            case 3:
                hashName = "sha384";
                break;
            case 4:
                hashName = "sha512";
                break;

            case 9:
                hashName = "md5sha1";
                break;

            case 10:
                hashName = "hmacmd5";
                break;

            case 11:
                hashName = "hmacsha1";
                break;
            case 12:
                hashName = "hmacsha224";
                break;
            case 13:
                hashName = "hmacsha256";
                break;
            case 14:
                hashName = "hmacsha384";
                break;
            case 15:
                hashName = "hmacsha512";
                break;
            case 16:
                hashName = "hmacripemd160";
                break;
            case 17:
                hashName = "sha3_224";
                break;
            case 18:
                hashName = "sha3_256";
                break;
            case 19:
                hashName = "sha3_384";
                break;
            case 20:
                hashName = "sha3_512";
                break;
            case 21:
                hashName = "sha512_224";
                break;
            case 22:
                hashName = "sha512_256";
                break;
            default:
                sessionState = 1;
                throw
                        new CmsException(101,
                                "Unsupported algorithm");
        }
        return hashName;
    }

    /**
     * Worked example: totalSize 1,048,576 and a first chunk of 262,144 give size * 100 / totalSize
     * = 25. The product is computed in long arithmetic before the int cast.
     */
    public void reportProgress(long bytesProcessed) {
        if (bytesProcessed <= 0)
            return;

        size = size + bytesProcessed;

        int progress = -1;

        if (totalSize > 0) {
            progress = (int) (size * 100 / totalSize);

            // Capped because the stream can yield more bytes than available() or the file size
            // first reported.
            if (progress > 100) progress = 100;
        }

        // Progress is -1 whenever totalSize is not positive, for example after a failed size
        // lookup.
        this.onProgress(size, progress);
    }

    @Override
    public void onMessage(int code, String text) {
        // Messages are forwarded only when the owner supplied a listener.
        if (listener != null) {
            listener.onMessage(code, text);
        }
    }

    /**
     * Value is the cumulative byte count; percentage is 0 to 100, or -1 when the total is unknown.
     */
    public void onProgress(long value, int percentage) {
        if (listener != null) {
            listener.onProgress(value, percentage);
        }
    }
}
