/*
 * Reads and writes a sequence of two parts: a StagedHeader, followed by an element that is not
 * tagged. decodeBody is resumable: it returns the position reached whenever a stage is not yet
 * complete, and it runs consumeValue and finishDecode only after both stages are complete. encode
 * writes both stages and wraps them as a sequence.
 */
package JalvaNix;

class TwoStageAsn1Reader extends Asn1Element
{
    StagedHeader firstStage = new StagedHeader();
    Asn1Element secondStage = new Asn1Element();

    public TwoStageAsn1Reader()
    {
        tag = 48;
        // The second stage is untagged, so it is read as whatever element follows the header.
        secondStage.setTagged(false);
    }

    @Override
    public void encode(DerBuffer buffer) throws CmsException
    {
        DerBuffer sequenceBuffer = new DerBuffer();
        firstStage.encode(sequenceBuffer);
        secondStage.encode(sequenceBuffer);
        sequenceBuffer.wrapSequence();
        buffer.write(sequenceBuffer.toByteArray());
    }

    @Override
    protected int decodeBody(byte [] buffer, int startPos)
    {
        int pos = startPos;
        pos = firstStage.decode(buffer, pos);
        if (!firstStage.complete)
        {
            // not enough data yet
            return pos;
        }
        pos = this.secondStage.decode(buffer, pos);
        if (!this.secondStage.complete)
        {
            // not enough data yet
            return pos;
        }
        
        // The second stage's value is consumed before finishDecode closes this element.
        this.secondStage.consumeValue();
        pos = finishDecode(buffer, pos);
        return pos;
    }
}
