/*
 * Maps string keys to byte arrays, with keys also reachable by integer position.
 */
package JalvaNix;

interface KeyValueStore {
    String keyAt(int i);
    void put(String key, byte[] data);
    byte[] get(String key);
}
