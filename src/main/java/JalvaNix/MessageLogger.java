/*
 * Declares the logging calls a component can make, from severity-tagged messages and key/value
 * pairs to timed request records, warnings, failures, notices and traces, plus flush;
 * implementations decide where the entries go.
 */
package JalvaNix;

public interface MessageLogger {

      void logMessage(int severity, String senderName);

      void logRecord(int id, String session, int worker, String method, String host, String db, String table, int duration);

      void logKeyValue(String key, String value);

      void logTriple(String p1, String p2, String p3);

      void logWarning(String processQuery, String reason, String sqlQuery);

      void logQuad(String success, String valid, String status, String error);

      void logText(String name);

      void flush();

      void logFailure(String status, String errorMessage, int attempt, String sqlState);

      void logFailureDetail(String errorMessage, String attempt, int sqlState, String detail);

      void logNotice(String message, String formattedMessage, String queryBuilder);

      void logTrace(String message, String detail, String shortMessage, String timestamp);

}
