package JalvaNix;

public interface ValidationMonitor {

    void report(int code, String message, int occurrence, String segment, String level, String context,
            String errorCode, int element, int start, int end);
}
