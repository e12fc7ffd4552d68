/*
 * Wraps a RecordPair decoder and relays its callbacks to an optional outside listener. The facade
 * registers itself as the decoder's listener, so each onStatus, onBytes and onEntry call is
 * forwarded only when a listener was supplied. decode turns the decoder's checked CmsException
 * into a ProviderRuntimeException.
 */
package JalvaNix;

public class DavFacade implements DavFacadeListener
{
    private RecordPair decoder = null;
    private DavFacadeListener listener = null;

    public DavFacade()
    {
        this(null);
    }

    public DavFacade(DavFacadeListener listener)
    {
        this(listener, null);
    }

    public DavFacade(DavFacadeListener listener, Object owner)
    {
        this.listener = listener;
        try
        {
            this.decoder = new RecordPair(this, (owner != null) ? owner : this);
            this.decoder.initializing = true;
            this.decoder.setActive(false);
            this.decoder.setMode(0);
            this.decoder.setPrefix("");
        } catch (CmsException e)
        {
        }
        this.decoder.initializing = false;
    }

    /**
     * Returns the decoded text. Callers only see the unchecked ProviderRuntimeException, which
     * wraps the original CmsException.
     */
    public String decode(String text)
    {
        try
        {
            return this.decoder.decode(text);
        } catch (CmsException e)
        {
            throw new ProviderRuntimeException(e);
        }
    }

    @Override
    public void onStatus(int responseCode, String responseLine)
    {
        if (this.listener != null)
        {
            this.listener.onStatus(responseCode, responseLine);
        }
    }

    @Override
    public void onBytes(byte [] bytes)
    {
        if (this.listener != null)
        {
            this.listener.onBytes(bytes);
        }
    }

    @Override
    public void onEntry(int read, String written, int skipped, String owner, String group, String timeStamp, int numSuccess)
    {
        if (this.listener != null)
        {
            this.listener.onEntry(read, written, skipped, owner, group, timeStamp, numSuccess);
        }
    }
}
