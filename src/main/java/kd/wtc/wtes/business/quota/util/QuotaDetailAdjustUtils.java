package kd.wtc.wtes.business.quota.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.wtc.wtes.business.model.quotacal.detailadjust.QTDetailCarryAdjust;
import kd.wtc.wtes.business.quota.datanode.QuotaAttItemValueStd;
import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetail;

public class QuotaDetailAdjustUtils {

    private QuotaDetailAdjustUtils() {
    }

    /**
     * Fills result, keyed by quota detail id, with the adjustments that name the detail of an
     * available node, in table order. The carry adjustment needs neither the standard nodes nor
     * the line details.
     */
    public static void matchQtDetailAdjust(Map<Long, List<QTDetailCarryAdjust>> result, List<QTDetailCarryAdjust> adjusts,
                                           List<QuotaAttItemValueStd> availableStds, List<QuotaAttItemValueStd> standardStds,
                                           List<QTLineDetail> lineDetails) {
        Set<Long> detailIds = availableStds.stream()
                .map(std -> std.getAttItemInstance().getQtDetailId())
                .collect(Collectors.toSet());
        for (QTDetailCarryAdjust adjust : adjusts) {
            if (detailIds.contains(adjust.getQtDetailId())) {
                result.computeIfAbsent(adjust.getQtDetailId(), id -> new ArrayList<>()).add(adjust);
            }
        }
    }
}
