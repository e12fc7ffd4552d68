package JalvaNix;

public abstract class SaslMechanism {
    protected boolean serverFirst;
    protected byte[] challenge;

    public void setServerFirst(boolean serverFirst) {
        this.serverFirst = serverFirst;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    public abstract byte[] getResponse() throws Exception;
}
