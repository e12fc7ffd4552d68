/*
 * Declares callbacks for open, close, error and result events, plus a support check by integer
 * code. Subclasses implement these around a wrapped event handler object.
 */
package JalvaNix;

abstract class EventHandlerBase extends HandlerWrapper {
  public EventHandlerBase(Object eventHandler) {
    super(eventHandler);
  }

  public abstract void handleOpen(String paramString);

  public abstract void handleClose(String paramString);

  public abstract void handleError(String paramString);

  public abstract void handleResult(EventResult paramNv, boolean paramBoolean1, boolean paramBoolean2);

  public abstract boolean isSupported(int paramInt);
}
