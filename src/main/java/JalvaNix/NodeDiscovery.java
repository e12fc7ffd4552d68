package JalvaNix;

import java.util.ArrayList;

public final class NodeDiscovery {
    private NodeDiscovery() {
    }

    public static ArrayList<String> resolveNodes(Logger logger, String host, boolean useSsl, String dnsServer)
            throws Exception {
        throw new UnsupportedOperationException();
    }
}
