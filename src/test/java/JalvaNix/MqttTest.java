package JalvaNix;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.Test;

/** MqttAdapter over ProtocolClient through the Mosquitto broker on 127.0.0.1:1883. */
public class MqttTest {
    final List<String> events = new java.util.concurrent.CopyOnWriteArrayList<String>();

    MqttConnection recorder() {
        return new MqttConnection() {
            public synchronized void onFailure(int code, String message) {
                events.add("failure " + code);
            }

            public synchronized void onInfo(int code, String message) {
                events.add("info " + code + " " + message);
            }

            public synchronized void onComplete() {
                events.add("complete");
            }

            public synchronized void onStatus(String status) {
                events.add("status " + status);
            }

            public synchronized void onPayload(byte[] payload, boolean eof) {
                events.add("payload " + new String(payload) + " " + eof);
            }

            public synchronized void onMessage(byte[] payload, String contentEncoding, String contentType, String topic, boolean[] flags) {
                events.add("message " + topic.substring(topic.lastIndexOf('/') + 1) + " " + new String(payload));
            }
        };
    }

    synchronized List<String> seen(String prefix) {
        List<String> result = new ArrayList<String>();
        for (String event : events) {
            if (event.startsWith(prefix)) {
                result.add(event);
            }
        }
        return result;
    }

    void awaitCompletions(int count) throws InterruptedException {
        for (int i = 0; i < 50 && seen("complete").size() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, seen("complete").size());
    }

    @Test
    public void publishAndReceiveThroughBroker() throws Exception {
        MqttAdapter mqtt = new MqttAdapter(recorder());
        String topic = "jalvanix/" + UUID.randomUUID() + "/t";
        mqtt.connect("127.0.0.1", 1883);
        assertEquals(List.of("status Connected to tcp://127.0.0.1:1883"), seen("status"));
        mqtt.subscribe(topic, 1);
        assertEquals(List.of("info 1 Subscribed to " + topic), seen("info"));
        mqtt.publish(topic, "one".getBytes(), 1, false);
        assertTrue(mqtt.receive(5000));
        assertEquals(List.of("message t one"), seen("message"));
        assertEquals(List.of("payload one true"), seen("payload"));
        awaitCompletions(1);

        // payloads of messages handed on by drainPending are dropped; the messages are not
        mqtt.publish(topic, "two".getBytes(), 1, false);
        mqtt.publish(topic, "three".getBytes(), 1, false);
        awaitCompletions(3);
        Thread.sleep(500);
        mqtt.drainPending();
        assertEquals(List.of("message t one", "message t two", "message t three"), seen("message"));
        assertEquals(List.of("payload one true"), seen("payload"));
        assertFalse(mqtt.receive(200));
        mqtt.disconnect();
        assertEquals("status Disconnected", seen("status").get(1));
    }

    @Test
    public void refusedConnectionIsAFailure() throws Exception {
        MqttAdapter mqtt = new MqttAdapter(recorder());
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try {
            mqtt.connect("127.0.0.1", port);
            fail();
        } catch (CmsException e) {
            assertEquals(32103, e.getCode());
        }
        assertEquals(List.of("failure 32103"), seen("failure"));
    }
}
