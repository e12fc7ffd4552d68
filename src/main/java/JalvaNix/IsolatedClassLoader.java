package JalvaNix;

import java.net.URL;

public class IsolatedClassLoader extends DynamicClassLoader {
    public IsolatedClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
