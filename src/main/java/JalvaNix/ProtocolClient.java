package JalvaNix;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Messaging client; the protocol (MQTT) is handed on to Eclipse Paho. Messages that arrive wait until receive or
 * drainPending hands them on through deliverMessage and deliverPayload.
 */
public class ProtocolClient {
    protected final Object owner;
    protected final Object settings;
    private String protocol = "";
    private int mode;
    private boolean secure;
    private MqttClient client;
    private final LinkedBlockingQueue<Object[]> pending = new LinkedBlockingQueue<Object[]>();

    public ProtocolClient(Object owner, Object settings) {
        this.owner = owner;
        this.settings = settings;
    }

    public void connect(String host, int port) throws CmsException {
        try {
            client = new MqttClient((secure ? "ssl://" : "tcp://") + host + ":" + port, MqttClient.generateClientId(), new MemoryPersistence());
            client.setCallback(new MqttCallback() {
                public void connectionLost(Throwable cause) {
                    notifyFailure(MqttException.REASON_CODE_CONNECTION_LOST, String.valueOf(cause.getMessage()));
                }

                public void messageArrived(String topic, MqttMessage message) {
                    pending.add(new Object[] {topic, message});
                }

                public void deliveryComplete(IMqttDeliveryToken token) {
                    notifyComplete();
                }
            });
            client.connect();
            notifyStatus("Connected to " + client.getServerURI());
        } catch (MqttException e) {
            throw failure(e);
        }
    }

    public void subscribe(String topicFilter, int qos) throws CmsException {
        try {
            client.subscribe(topicFilter, qos);
            notifyInfo(qos, "Subscribed to " + topicFilter);
        } catch (MqttException e) {
            throw failure(e);
        }
    }

    public void publish(String topic, byte[] payload, int qos, boolean retained) throws CmsException {
        try {
            client.publish(topic, payload, qos, retained);
        } catch (MqttException e) {
            throw failure(e);
        }
    }

    /** Hands on the next message that arrives within timeout milliseconds; false when none came. */
    public boolean receive(int timeout) {
        try {
            Object[] message = pending.poll(timeout, TimeUnit.MILLISECONDS);
            if (message != null) {
                deliver(message);
            }
            return message != null;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public void drainPending() {
        Object[] message;
        while ((message = pending.poll()) != null) {
            deliver(message);
        }
    }

    public void disconnect() throws CmsException {
        try {
            client.disconnect();
            client.close();
            notifyStatus("Disconnected");
        } catch (MqttException e) {
            throw failure(e);
        }
    }

    private void deliver(Object[] message) {
        MqttMessage received = (MqttMessage) message[1];
        deliverMessage(received.getPayload(), "", "", (String) message[0], new boolean[] {received.isRetained(), received.isDuplicate()});
        deliverPayload(0, received.getPayload(), true, true);
    }

    private CmsException failure(MqttException e) {
        notifyFailure(e.getReasonCode(), e.getMessage());
        return new CmsException(e, e.getReasonCode(), e.getMessage());
    }

    public void notifyFailure(int code, String message) {
    }

    public void notifyWarning(int code, String message) {
    }

    public void notifyInfo(int code, String message) {
    }

    public void notifyComplete() {
    }

    public void notifyStatus(String status) {
    }

    protected void deliverPayload(int index, byte[] payload, boolean eof, boolean success) {
    }

    public void notifyRequest(String method, int status, String contentEncoding, String data) {
    }

    public void deliverMessage(byte[] payload, String contentEncoding, String contentType, String topic, boolean[] topicDivisions) {
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
