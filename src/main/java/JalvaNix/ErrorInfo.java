package JalvaNix;

public class ErrorInfo {


  public ErrorInfo() {
    this(null, null, 0, null);
  }

  public ErrorInfo(String message, String state, int code, Throwable cause) {
    this.message = message;
    this.state = state;
    this.code = code;
    this.cause = cause;
  }

  private String state;

  private int code;

  private String message;

  private Throwable cause;

  public String getMessage() {
    return this.message;
  }

  public Throwable getCause() {
    return cause;
  }

  public String getState() {
    return this.state;
  }

  public int getCode() {
    return this.code;
  }

}
