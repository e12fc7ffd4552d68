/*
 * Thin static wrappers over array copying, thread lookup, monitor wait/notify and raw Map access;
 * callers must hold the object's monitor for notifyAll and waitWithTimeout, as Object requires.
 */
package JalvaNix;

import java.util.Map;

class ConcurrentUtil {

  public static void copyBytes(byte[] src, int srcPos, byte[] dest, int destPos, int numBytes) {
    System.arraycopy(src, srcPos, dest, destPos, numBytes);
  }

  public static Thread currentThread() {
    return Thread.currentThread();
  }
  public static void notifyAll(Object obj) {
    obj.notifyAll();
  }

  public static void waitWithTimeout(Object obj, int timeout) {
    try {
      // The timeout is in milliseconds and 0 waits without limit; an interrupt goes to
      // ExceptionUtil.handle instead of propagating.
      obj.wait(timeout);
    } catch (InterruptedException ex) {
      ExceptionUtil.handle(ex);
    }
  }

  public static Object mapGet(Map map, Object key) {
    return map.get(key);
  }

  public static void mapPut(Map map, Object key, Object value) {
    map.put(key, value);
  }

}
