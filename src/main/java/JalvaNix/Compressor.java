package JalvaNix;

public interface Compressor
{
    boolean supportsStreaming();
    
    int getBlockSize();
    
    int getOverhead();
    
	int compressInto(byte[] in, int offset, int size, byte[] outbuf, int outpos) throws Exception;
    
	
    byte[] compress(byte[] in, int offset, int size) throws Exception;
}
