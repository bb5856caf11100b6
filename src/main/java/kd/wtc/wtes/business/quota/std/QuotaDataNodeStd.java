package kd.wtc.wtes.business.quota.std;

/** A data node of the quota calculation. */
public interface QuotaDataNodeStd {

    /** True until a node is built with this one among its parents. */
    boolean isLeaf();
}
