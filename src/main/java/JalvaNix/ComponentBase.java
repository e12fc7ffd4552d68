package JalvaNix;

public abstract class ComponentBase {

    protected static final byte[] EMPTY_BYTES = new byte[0];

    protected Object parent;

    public ComponentBase(Object parent) {
        this.parent = parent;
    }

    protected String config(ConfigSetting setting) throws CmsException {
        if (setting.matches("UseFIPSCompliantAPI")) {
            if (setting.isQuery()) {
                return String.valueOf(CryptoSettings.fipsMode);
            }
            CryptoSettings.fipsMode = setting.booleanValue();
            return "";
        }
        throw new CmsException(10000, "Unknown configuration setting.");
    }

    public void onMessage(int code, String text) {
    }

    protected void resetState(boolean full) {
    }
}
