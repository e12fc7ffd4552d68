package JalvaNix;

public interface CipherEngine
{
    boolean supportsStreaming();
    
    int getBlockSize();
    
    int getOverhead();
    
	int transformInto(byte[] in, int offset, int size, byte[] outbuf, int outpos) throws Exception;
    
	
    byte[] transformFinal(byte[] in, int offset, int size) throws Exception;
}
