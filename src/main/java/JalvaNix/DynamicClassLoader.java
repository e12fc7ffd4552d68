/*
 * Caches URL class loaders per library path, so repeated lookups of one path share a single
 * loader. getLoader normalises and lower-cases the path to form the cache key. Under the shared
 * table's lock it creates a loader on first use, then adds the path's URL, which addURL skips when
 * the loader already has it.
 */
package JalvaNix;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class DynamicClassLoader extends URLClassLoader {

    private static Hashtable loaders = new Hashtable();

    public DynamicClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public static DynamicClassLoader getLoader(String libPath) throws Exception {
        final String key = TextUtil.toLowerRoot(StringUtil
                .normalizePath(libPath));
        DynamicClassLoader loader;

        synchronized (loaders) {
            // The URL comes from the path as given, while the key uses the lower-cased normalised
            // form, so paths differing only in case reuse one loader.
            URL url = new File(libPath).toURL();
            if (loaders.containsKey(key)) {
                loader = (DynamicClassLoader) loaders.get(key);
            } else {
                loader = createLoader(new URL[]
                        {
                                url
                        }, Thread.currentThread().getContextClassLoader());
                loaders.put(key, loader);
            }
            loader.addURL(url);
        }
        return loader;
    }

    @Override
    public void addURL(URL url) {
        List urlList = Arrays.asList(getURLs());
        if (!urlList.contains(url))
            super.addURL(url);
    }

    public static DynamicClassLoader createLoader(final URL[] urls, final ClassLoader parent) {
        return AccessController.doPrivileged(
                (PrivilegedAction<DynamicClassLoader>)() -> new IsolatedClassLoader(
                        urls, parent));
    }
}
