package JalvaNix;

public interface TraceListener {

  public void onStart();

  public void onText(String text);

  public void onEvent(
      int direction,
      String type,
      int code,
      String message,
      String query,
      String command,
      String value,
      int bytes);

  public void onErrorDetail(
      String type,
      String object,
      int code,
      String message);

  public void onWarning(
      String type,
      String object,
      String message);

  public void onInfoDetail(
      String type,
      String object,
      int code,
      String message);

  public void onRecord(
      String uncommitted,
      String object,
      String where,
      String command);

  public void onQuery(
      String table,
      String columns,
      String where);

  public void onRow(
      String uncommmitted,
      String object,
      String key,
      String command);

  public void onStatus(int code, String message);

  public void onUpdate(
      String values,
      String table,
      String where);

  public void onMessage(String title, String message);

}
