/*
 * Holds the inputs of one carry-over test as mutable fields with defaults, which a test changes
 * before it calls evaluate. add appends a node and, for an AVAILABLE node, copies the value into
 * the shared line detail. evaluate builds a fresh context from the fields as they stand at that
 * moment and runs the evaluator once. node then picks the single node of a given type from the
 * result. items, current and calRule copy the default useStart at construction, so moving useStart
 * later does not reach them.
 */
package kd.wtc.wtes.business.quota.executor.carryover;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import kd.wtc.wtbs.business.model.CircleRestVo;
import kd.wtc.wtbs.common.enums.AttitemUnitEnum;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtes.business.core.VScope;
import kd.wtc.wtes.business.model.AttFileCabinet;
import kd.wtc.wtes.business.model.AttFileModel;
import kd.wtc.wtes.business.model.AttItemSpec;
import kd.wtc.wtes.business.model.AttItemSpecData;
import kd.wtc.wtes.business.model.ConfigVersions;
import kd.wtc.wtes.business.model.RoundRule;
import kd.wtc.wtes.business.model.RoundRuleData;
import kd.wtc.wtes.business.model.quotacal.detailadjust.QTDetailCarryAdjust;
import kd.wtc.wtes.business.model.quotacal.detailadjust.QTDetailCarryAdjustTable;
import kd.wtc.wtes.business.model.quotacal.detailadjust.QTDetailCarryDown;
import kd.wtc.wtes.business.model.rlqt.QTCalRule;
import kd.wtc.wtes.business.model.rlqt.QTGenCfEntry;
import kd.wtc.wtes.business.model.rlqt.QTGenConfig;
import kd.wtc.wtes.business.quota.datanode.QuotaAttItemValue;
import kd.wtc.wtes.business.quota.datanode.QuotaDataNode;
import kd.wtc.wtes.business.quota.model.QuotaAttItemInstance;
import kd.wtc.wtes.business.quota.model.QuotaAttItemStatus;
import kd.wtc.wtes.business.quota.model.QuotaAttItemType;
import kd.wtc.wtes.business.quota.model.QuotaDetailType;
import kd.wtc.wtes.business.quota.std.QuotaContextStd;
import kd.wtc.wtes.business.quota.std.QuotaDataNodeStd;
import kd.wtc.wtes.business.quota.std.QuotaDataResultStd;
import kd.wtc.wtp.business.cumulate.trading.model.DetailLogicKey;
import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetail;

/** One attendance file's context, filled as the quota calculation fills it; each test sets what it varies. */
class CarryOverFixture {

    static final long ATT_FILE_BID = 100L;
    static final long QUOTA_TYPE_ID = 200L;
    static final long CIRCLE_ID = 300L;
    static final long DETAIL_ID = 400L;
    /** Items 501 to 504 exist: the balance's, then these three. */
    static final long PASS_ITEM = 502L;
    static final long EXPIRE_ITEM = 503L;
    static final long CARRY_ITEM = 504L;
    static final String FILE_NUMBER = "EMP-0001";

    /**
     * Midnight today, read once at construction; every other date is an offset from it.
     */
    final Date today = WTCDateUtils.getDayBegin();
    /**
     * useStart is worked out once from the default useEnd, so a test that changes useEnd must also
     * set useStart itself. The new values reach only the dates that add sets.
     */
    Date useEnd = WTCDateUtils.addDays(today, -10);
    /**
     * Goes back 365 days, where QuotaCalculationExample goes back one calendar year. The two
     * differ by a day when the span holds a leap day.
     */
    Date useStart = WTCDateUtils.addDays(useEnd, -365);
    /**
     * Null by default, which means the person stays. It is read only in evaluate, so a test can
     * set it at any point before that call.
     */
    Date departDate;
    final CircleRestVo current = new CircleRestVo(CIRCLE_ID, 1, useStart);
    /**
     * The second cycle starts the day after use ends. A test may replace the list, but indexOf
     * still has to find current in it.
     */
    List<CircleRestVo> cycles = Arrays.asList(current, new CircleRestVo(CIRCLE_ID, 2, WTCDateUtils.addDays(useEnd, 1)));
    /**
     * Passed by reference into every context that evaluate builds.
     */
    final List<QuotaDataNodeStd> nodes = new ArrayList<>();
    /**
     * The same line detail object goes into every evaluate call, so a value written into it during
     * one run is still there in the next run of the same test.
     */
    final QTLineDetail lineDetail = new QTLineDetail();
    /**
     * Null until a test sets it; until then the only adjustment carries a null carry-down config.
     */
    QTDetailCarryDown carryDown;
    /**
     * If this is set to an id other than DETAIL_ID, the only adjustment names a detail that no
     * node has. matchQtDetailAdjust then puts nothing in its result for that adjustment.
     */
    long adjustedDetailId = DETAIL_ID;
    /**
     * Items 501 to 504, all in days, in force from useStart with no end; index 0 is 501.
     */
    final List<AttItemSpec> items = LongStream.rangeClosed(501L, 504L)
            .mapToObj(bid -> new AttItemSpec(bid, AttitemUnitEnum.DAY.getCode(), useStart, null))
            .collect(Collectors.toList());
    /** Rounds the detail to whole days, half up. */
    private final QTCalRule calRule = new QTCalRule(new ConfigVersions<>(Collections.singletonList(
            new QTGenConfig(useStart, null, Collections.singletonList(new QTGenCfEntry(DETAIL_ID, 600L))))));

    /**
     * The line detail starts with DETAIL_ID and EFFECT status. Its values stay null until add or a
     * test sets them.
     */
    CarryOverFixture() {
        lineDetail.setBid(DETAIL_ID);
        lineDetail.setBusstatus(QuotaAttItemStatus.EFFECT.getCode());
    }

    /** A node of the detail in the current period; an AVAILABLE value also becomes the line's usable value. */
    QuotaAttItemValue add(QuotaAttItemType type, String value) {
        // Every node uses item 501 whatever its type, with DETAIL_ID, period 1 and the fixture's
        // use dates as they stand at the call.
        QuotaAttItemInstance instance = new QuotaAttItemInstance(DETAIL_ID, items.get(0), new BigDecimal(value), AttitemUnitEnum.DAY,
                type, QuotaDetailType.CUR_PERIOD_GEN, QUOTA_TYPE_ID, CIRCLE_ID, 1, useStart);
        instance.setUseStartDate(useStart);
        instance.setUseEndDate(useEnd);
        instance.setOrgEndDay(useEnd);
        QuotaAttItemValue node = QuotaAttItemValue.builder().attItemInstance(instance).matchedRule(calRule).build();
        nodes.add(node);
        // Only an AVAILABLE node sets the line's usable value, and a second AVAILABLE node
        // overwrites it.
        if (type == QuotaAttItemType.AVAILABLE) {
            lineDetail.setUsableValue(instance.getItemValue());
        }
        return node;
    }

    QuotaDataResultStd evaluate() {
        // Each call makes a new context, so variables and init params do not pass from one run to
        // the next. Only nodes, lineDetail and the other shared objects do.
        QuotaContextStd context = new QuotaContextStd();
        context.setAllDataNodes(nodes);
        context.setQuotaTypeId(QUOTA_TYPE_ID);
        context.setCircleRestVo(current);
        context.setChainDate(today);
        context.putVariable(DetailLogicKey.getIndexKey(ATT_FILE_BID, QUOTA_TYPE_ID, CIRCLE_ID, current.getIndex()),
                VScope.LINE, Collections.singletonList(lineDetail));
        context.putVariable("circleRestVoList", VScope.LINE, cycles);
        context.putInitParam("ATT_FILE", new AttFileCabinet(new AttFileModel(ATT_FILE_BID, FILE_NUMBER, departDate)));
        context.putInitParam("ATT_ITEM_SPEC", new AttItemSpecData(items));
        context.putInitParam("QT_DETAIL_CARRY_AJ", new QTDetailCarryAdjustTable(Collections.singletonMap(ATT_FILE_BID,
                Collections.singletonList(new QTDetailCarryAdjust(700L, adjustedDetailId, carryDown)))));
        // Rule 600 is the one named by calRule's entry: 0 decimals, half up, so 2.5 becomes 3 and
        // 2.4 becomes 2.
        context.putInitParam("ROUND_RULE", new RoundRuleData(Collections.singletonMap(600L, new RoundRule(0, RoundingMode.HALF_UP))));
        return new QTCarryOverAdjustEvaluator().doEvaluate(context);
    }

    /** The one node handed back of that type. */
    static QuotaAttItemValue node(QuotaDataResultStd result, QuotaAttItemType type) {
        List<QuotaDataNode> found = result.getDataNodes().stream()
                .filter(node -> ((QuotaAttItemValue) node).getAttItemInstance().getQuotaAttItemType() == type)
                .collect(Collectors.toList());
        // A type that appears 0 times or more than once fails with the count, so a test that reads
        // one node also checks that it is the only one of its type.
        if (found.size() != 1) {
            throw new AssertionError(found.size() + " nodes of type " + type);
        }
        return (QuotaAttItemValue) found.get(0);
    }
}
