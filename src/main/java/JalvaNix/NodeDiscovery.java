package JalvaNix;

import java.util.ArrayList;
import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Finds a cloud cluster's bootstrap nodes from its DNS SRV records, asking the given DNS server (the JDK's JNDI DNS provider)
 */
public final class NodeDiscovery {
    private NodeDiscovery() {
    }

    /**
     * @return "host:port" of each node named by the _couchbase(s)._tcp SRV records of host, lowest priority first
     */
    public static ArrayList<String> resolveNodes(Logger logger, String host, boolean useSsl, String dnsServer)
            throws Exception {
        String name = (useSsl ? "_couchbases._tcp." : "_couchbase._tcp.") + host;
        if (logger != null) {
            logger.log(3, LogCategory.CONNECTION, "Looking up SRV records of {0} at DNS server {1}", name, dnsServer);
        }
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        env.put(Context.PROVIDER_URL, "dns://" + dnsServer);
        ArrayList<String[]> records = new ArrayList<String[]>();
        DirContext dns = new InitialDirContext(env);
        try {
            Attribute srv = dns.getAttributes(name, new String[] { "SRV" }).get("SRV");
            NamingEnumeration<?> values = srv == null ? null : srv.getAll();
            while (values != null && values.hasMore()) {
                // priority weight port target
                records.add(values.next().toString().trim().split("\\s+"));
            }
        } catch (NameNotFoundException x) {
            // no such name: no nodes
        } finally {
            dns.close();
        }
        records.sort((a, b) -> Integer.compare(Integer.parseInt(a[0]), Integer.parseInt(b[0])));
        ArrayList<String> nodes = new ArrayList<String>();
        for (String[] record : records) {
            String target = record[3].endsWith(".") ? record[3].substring(0, record[3].length() - 1) : record[3];
            nodes.add(target + ":" + record[2]);
        }
        return nodes;
    }
}
