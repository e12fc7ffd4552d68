package JalvaNix;

public interface HttpEventListener {
    void onData(int state, byte[] buffer, int offset, int length);

    void onHeader(String name, String value);

    void onError(int code, String text);

    void onStatus(int code, String text);

    void onTag(String tagName, int id, String name);

    void onCount(int count);

    void onAttr(int id, String name);

    void onFlag(String name, boolean[] flag);

    void onEntity(String tagName, String attrName, String value, String namespace, String systemId, boolean isCData);

    void onNode(byte[] root, String tagName, String attrName, String value, boolean[] isCData);

    void onText(String text);

    void onRowCount(int count);

    void onNameIndex(String tagName, int id, String name);

    default void onStartElement(String name) {
    }

    default void onEndElement(String name) {
    }

    default void onStartDocument() {
    }

    default void onEndDocument() {
    }
}
