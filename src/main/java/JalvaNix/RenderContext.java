package JalvaNix;

public class RenderContext implements Cloneable {
    public static final RenderContext DEFAULT = new RenderContext();

    public RenderContext copy() {
        try {
            return (RenderContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
