package JalvaNix;

public class PlainSaslMechanism extends SaslMechanism {
    private String user;
    private String password;

    public PlainSaslMechanism(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public byte[] getResponse() {
        return StringUtil.getBytes("\0" + StringUtil.defaultIfNull(user, "") + "\0" + StringUtil.defaultIfNull(password, ""));
    }
}
