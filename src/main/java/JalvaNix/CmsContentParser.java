/*
 * Encodes and decodes a content element that holds a content-type header and an optional tagged
 * content body. Decoding is incremental: decodeBody may be called again with more bytes, and the
 * complete flags on header and taggedContent record how far it got. The header's content-type
 * identifier decides which element class parses the body, and the CmsContext passed to the
 * constructor is handed to the classes that take one. children exposes the two parts in encoding
 * order.
 */
package JalvaNix;

class CmsContentParser extends Asn1Element
{
    ContentTypeElement header = new ContentTypeElement();
    TaggedElement taggedContent = new TaggedElement(160);
    Asn1Element content = null;
    /**
     * Stays null when the no-argument constructor is used, and the content classes that take a
     * context then receive null.
     */
    private CmsContext context;

    public CmsContentParser()
    {
        tag = 48;
    }

    public CmsContentParser(CmsContext context)
    {
    	this.context = context;
        tag = 48;
    }

    @Override
    public void encode(DerBuffer buffer) throws CmsException
    {
        // The header is always written and the tagged body only when present; both go into a
        // temporary buffer that is then wrapped in this element's tag.
        DerBuffer sequenceBuffer = new DerBuffer();
        header.encode(sequenceBuffer);
        if (this.taggedContent.isPresent())
        {
            this.taggedContent.encode(sequenceBuffer);
        }
        sequenceBuffer.wrapTag(tag); // SEQUENCE containing content OID tag and content
        buffer.write(sequenceBuffer.toByteArray());
    }

    @Override
    protected int decodeBody(byte [] buffer, int startPos)
    {
        int pos = startPos;

        // Once the header is complete it is not decoded again, so a call that resumes after more
        // bytes arrive starts straight at the content.
        if (!header.complete)
        {
            pos = header.decode(buffer, pos);
            if (!header.complete)
            {
                // not enough data
                return pos;
            }
        }

        // end position of this content
        int msgEndPos = header.offset + header.length;

        // For indefinite length, the code needs two bytes to check for the end-of-contents marker,
        // so it returns early when fewer than two remain.
        if (indefiniteLength)
        {
            if (pos + 1 >= buffer.length)
            {
                // not enough data to check for the end-of-contents octets
                return pos;
            }
            else if (content == null && byteAt(buffer, pos) == 0 && byteAt(buffer, pos + 1) == 0)
            {
                // end-of-contents octets: no content follows
                taggedContent.setPresent(false);
            }
        }
        else
        {
            // For definite length, content is treated as absent when the header alone reaches this
            // element's length.
            if (msgEndPos >= length)
            {
                taggedContent.setPresent(false);
            }
        }

        if (taggedContent.isPresent())
        {
            // The content object is chosen only once, on the first pass that reaches this point.
            // Later calls reuse it to continue decoding.
            if (content == null)
            {
                if (header.contentType.equals("1.2.840.113549.1.7.3"))
                {
                    content = new EnvelopedData(this.context);
                }
                else if (header.contentType.equals("1.2.840.113549.1.7.2"))
                {
                    content = new SignedData(this.context);
                }
                else if (header.contentType.equals("1.2.840.113549.1.7.1"))
                {
                    content = new DataContent(this.context);
                }
                else if (header.contentType.equals("1.2.840.113549.1.9.16.1.9"))
                {
                    content = new CompressedContent(this.context);
                }
                else if (header.contentType.equals("1.2.840.113549.1.9.16.0.11"))
                {
                    content = new CompressedContentVariant(this.context);
                }
                else if (header.contentType.equals("1.2.840.113549.1.7.6"))
                {
                    content = new EncryptedData();
                }
                else if (header.contentType.equals("1.2.840.113549.1.9.16.1.4"))
                {
                    content = new TimeStampInfo();
                }
                else if (header.contentType.equals("1.3.6.1.5.5.7.12.3"))      
                {
                    content = new PkiResponse();
                }
                else if (header.contentType.equals("1.2.840.113549.1.9.16.1.23"))
                {
                    content = new AuthEnvelopedData(this.context);
                }
                else
                {
                    // An identifier not listed above stops decoding with error 224 and puts the
                    // identifier in the message.
                    throw new CmsException(224, "Unrecognized Content-Type object identifier " + header.contentType);
                }
            }
            if (!taggedContent.complete)
            {
                // decodeContent is called again on each resumed pass until it reports complete.
                pos = taggedContent.decodeContent(buffer, pos, this.content);
                if (!taggedContent.complete)
                {
                    // not enough data
                    return pos;
                }
            }
        }
        if (taggedContent.isPresent() && !taggedContent.complete)
        {
            // not enough data
            return pos;
        }
        // finishDecode runs only after the header, and the body if present, are fully decoded.
        pos = finishDecode(buffer, pos);
        return pos;
    }

    @Override
    protected Asn1Element[] children()
    {
        // The order here matches the encoding order: the header comes first, then the tagged
        // content.
        return new Asn1Element[] { header, taggedContent };
    }
}
