package JalvaNix;

public class HandlerWrapper {
    protected Object eventHandler;

    public HandlerWrapper(Object eventHandler) {
        this.eventHandler = eventHandler;
    }

    public Object getEventHandler() {
        return eventHandler;
    }
}
