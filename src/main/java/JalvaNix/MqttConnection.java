package JalvaNix;

public class MqttConnection {
    public Object settings;

    public void onFailure(int code, String message) {
    }

    public void onWarning(int code, String message) {
    }

    public void onInfo(int code, String message) {
    }

    public void onComplete() {
    }

    public void onStatus(String status) {
    }

    public void onPayload(byte[] payload, boolean eof) {
    }

    public void onRequest(String method, int status, String contentEncoding, String data) {
    }

    public void onMessage(byte[] payload, String contentEncoding, String contentType, String topic, boolean[] topicDivisions) {
    }
}
