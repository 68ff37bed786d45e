/*
 * Store engine that builds its compaction policy, store flusher and compactor by reflection from
 * configured class names, falling back to built-in defaults. A sequence-id ordered
 * DefaultStoreFileManager holds the store's files. Compaction checks, selection and pre-selection
 * all pass that manager's full file list, together with the files already compacting, to the
 * policy. A selected request is then run by the compactor.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.regionserver.compactions.CompactionContext;
import org.apache.hadoop.hbase.regionserver.compactions.CompactionPolicy;
import org.apache.hadoop.hbase.regionserver.compactions.Compactor;
import org.apache.hadoop.hbase.regionserver.compactions.ExploringCompactionPolicy;
import org.apache.hadoop.hbase.regionserver.compactions.RatioBasedCompactionPolicy;
import org.apache.hadoop.hbase.regionserver.compactions.WelbevikCompactor;
import org.apache.hadoop.hbase.regionserver.throttle.ThroughputController;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.util.ReflectionUtils;

/**
 * 定制化store engine.实现定制化flusher,compactor,compactionpolicy的加载
 */
public class WelbevikStoreEngine
    extends StoreEngine<WelbevikStoreFlusher, RatioBasedCompactionPolicy, WelbevikCompactor,
                        DefaultStoreFileManager> {

  private static final Log LOG = LogFactory.getLog(WelbevikStoreEngine.class);

  /**
   * StoreFlusher implementation.
   */
  public static final String WELBEVIK_STORE_FLUSHER_CLASS_KEY = "hbase.hstore.tagramstoreengine" + 
      ".storeflusher.class";

  /**
   * Compactor implementation.
   */
  public static final String WELBEVIK_COMPACTOR_CLASS_KEY = "hbase.hstore.tagramstoreengine" +
      ".compactor.class";

  /**
   * Compaction policy implementation.
   */
  public static final String WELBEVIK_COMPACTION_POLICY_CLASS_KEY = "hbase.hstore.tagramstoreengine" +
      ".compactionpolicy.class";

  /**
   * The three class constants below are the defaults used when the matching configuration key is
   * unset.
   */
  private static final Class<? extends WelbevikStoreFlusher> WELBEVIK_STORE_FLUSHER_CLASS =
      WelbevikStoreFlusher.class;

  private static final Class<? extends WelbevikCompactor> WELBEVIK_COMPACTOR_CLASS =
      WelbevikCompactor.class;

  /**
   * ExploringCompactionPolicy is a RatioBasedCompactionPolicy subtype, so it fits the engine's
   * declared policy type.
   */
  private static final Class<? extends RatioBasedCompactionPolicy> WELBEVIK_COMPACTION_POLICY_CLASS =
      ExploringCompactionPolicy.class;

  /**
   * @param filesCompacting Files currently compacting
   * @return whether a compaction should be run
   */
  @Override
  public boolean needsCompaction(List<StoreFile> filesCompacting) {
    // The policy sees every store file plus the subset already compacting, so it can leave busy
    // files out of its decision.
    return this.compactionPolicy.needsCompaction(this.storeFileManager.getStorefiles(),
        filesCompacting);
  }

  @Override
  protected void createComponents(
      Configuration conf, Store store, KeyValue.KVComparator kvComparator) throws IOException {
    LOG.info(store.getRegionInfo().getRegionNameAsString() + " use customized store engine of " +
        WelbevikStoreEngine.class.getCanonicalName());
    // The policy must exist before the file manager is built, because the manager's constructor
    // reads compactionPolicy.getConf().
    createCompactionPolicy(conf, store);
    createStoreFlusher(conf, store);
    this.storeFileManager =
        new DefaultStoreFileManager(kvComparator, StoreFile.Comparators.SEQ_ID, conf,
            compactionPolicy.getConf());
    // Each create step throws IOException if its class cannot be loaded, so a bad setting stops
    // component creation at that step.
    createCompactor(conf, store);
  }

  @Override
  public CompactionContext createCompaction() throws IOException {
    // A new context per call keeps each compaction's selected request separate.
    return new WelbevikCompactionContext();
  }

  /**
   * Inner class, so it reads the engine's current policy, file manager and compactor fields at
   * call time.
   */
  private class WelbevikCompactionContext extends CompactionContext {
    @Override
    public boolean select(List<StoreFile> filesCompacting, boolean isUserCompaction,
        boolean mayUseOffPeak, boolean forceMajor) throws IOException {
      // The request field is inherited from CompactionContext; compact later reads it, so select
      // must run first.
      request = compactionPolicy.selectCompaction(storeFileManager.getStorefiles(), filesCompacting,
          isUserCompaction, mayUseOffPeak, forceMajor);
      // False means the policy found nothing worth compacting.
      return request != null;
    }

    @Override
    public List<Path> compact(ThroughputController throughputController, User user)
        throws IOException {
      // Runs the request chosen by select, limited by the given throughput controller, and returns
      // the paths the compactor wrote.
      return compactor.compact(request, throughputController, user);
    }

    @Override
    public List<StoreFile> preSelect(List<StoreFile> filesCompacting) {
      // Lets coprocessors see the candidate files before a full selection, using the same file
      // lists that select uses.
      return compactionPolicy.preSelectCompactionForCoprocessor(storeFileManager.getStorefiles(),
        filesCompacting);
    }
  }

  protected void createCompactor(Configuration conf, Store store) throws IOException {
    // The configured name wins; with the key unset, WelbevikCompactor is used.
    final String className = conf.get(WELBEVIK_COMPACTOR_CLASS_KEY, WELBEVIK_COMPACTOR_CLASS.getName());
    try {
      // The class must have a public-or-accessible constructor taking (Configuration, Store) in
      // that order.
      this.compactor =
          ReflectionUtils.instantiateWithCustomCtor(className, new Class[] { Configuration.class,
              Store.class }, new Object[] { conf, store });
    } catch (Exception e) {
      // Any failure, such as a missing class or a throwing constructor, is wrapped with the class
      // name for the log.
      throw new IOException("Unable to load configured compactor '" + className + "'", e);
    }
  }

  protected void createCompactionPolicy(Configuration conf, Store store) throws IOException {
    final String className =
        conf.get(WELBEVIK_COMPACTION_POLICY_CLASS_KEY, WELBEVIK_COMPACTION_POLICY_CLASS.getName());
    try {
      // The store is passed as its StoreConfigInformation, so the policy constructor must take
      // (Configuration, StoreConfigInformation).
      this.compactionPolicy =
          ReflectionUtils.instantiateWithCustomCtor(className, new Class[] {
              Configuration.class, StoreConfigInformation.class }, new Object[] { conf, store });
    } catch (Exception e) {
      throw new IOException("Unable to load configured compaction policy '" + className + "'", e);
    }
  }

  protected void createStoreFlusher(Configuration conf, Store store) throws IOException {
    // With the key unset, WelbevikStoreFlusher is built with a (Configuration, Store) constructor,
    // like the compactor.
    final String className = conf.get(WELBEVIK_STORE_FLUSHER_CLASS_KEY,
        WELBEVIK_STORE_FLUSHER_CLASS.getName());
    try {
      this.storeFlusher =
          ReflectionUtils.instantiateWithCustomCtor(className, new Class[] { Configuration.class,
              Store.class }, new Object[] { conf, store });
    } catch (Exception e) {
      throw new IOException("Unable to load configured store flusher '" + className + "'", e);
    }
  }

}
