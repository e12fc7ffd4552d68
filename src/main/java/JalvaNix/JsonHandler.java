package JalvaNix;

public interface JsonHandler {
    default void onStart() {
    }

    default void onString(String text) {
    }

    default void onClose(String text) {
    }

    default void onValue(String text) {
    }

    default void onKey(String text) {
    }

    default void onSimple(String text) {
    }

    default void onNumber(int state, String text) {
    }

    default void onEnd() {
    }
}
