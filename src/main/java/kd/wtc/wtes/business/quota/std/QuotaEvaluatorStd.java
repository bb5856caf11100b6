package kd.wtc.wtes.business.quota.std;

import java.util.List;

/** A step of the quota calculation: it reads the context's data nodes and hands back new ones. */
public interface QuotaEvaluatorStd {

    QuotaDataResultStd doEvaluate(QuotaContextStd context);

    QuotaDataResultStd doEvaluate(QuotaContextStd context, List<QuotaDataNodeStd> dataNodes);
}
