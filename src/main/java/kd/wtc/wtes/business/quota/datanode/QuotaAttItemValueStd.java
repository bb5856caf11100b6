package kd.wtc.wtes.business.quota.datanode;

import kd.wtc.wtes.business.quota.model.QuotaAttItemInstance;
import kd.wtc.wtes.business.quota.std.QuotaDataNodeStd;

/** A node holding a quota item instance. */
public interface QuotaAttItemValueStd extends QuotaDataNodeStd {

    QuotaAttItemInstance getAttItemInstance();

    /** The quota rule that the instance matched, a QTCalRule where one did. */
    Object getMatchedRule();
}
