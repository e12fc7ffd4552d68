/*
 * Table factory for replication status tables, built from DEFAULTS.
 */
package JalvaNix;

class ReplicationStatusTableFactory
extends TableFactory {
   public ReplicationStatusTableFactory () {
      super(DEFAULTS);
   }

}
