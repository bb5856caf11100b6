/*
 * Result of one evaluator call, built only through success or exclusion.
 */
package kd.wtc.wtes.business.quota.std;

import java.util.Collections;
import java.util.List;

import kd.wtc.wtes.business.quota.datanode.QuotaDataNode;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/** What an evaluator hands back: the new nodes, or an exclusion with its message. */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class QuotaDataResultStd {

    private final boolean success;
    private final List<QuotaDataNode> dataNodes;
    private final QuotaMessageStd message;

    /**
     * The list is kept as passed and the message stays null, so read the message only when
     * isSuccess is false.
     */
    public static QuotaDataResultStd success(List<QuotaDataNode> dataNodes) {
        return new QuotaDataResultStd(true, dataNodes, null);
    }

    public static QuotaDataResultStd exclusion(QuotaMessageStd message) {
        // An exclusion holds an empty list, not null, so callers can loop over the nodes of either
        // kind of result.
        return new QuotaDataResultStd(false, Collections.emptyList(), message);
    }
}
