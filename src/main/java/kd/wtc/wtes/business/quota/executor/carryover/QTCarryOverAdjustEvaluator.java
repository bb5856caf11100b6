/*
 * Closes out expired quota balances for one attendance file. Each leaf AVAILABLE item whose quota
 * detail is in effect and whose use period has ended gets the carry-over adjustment rule matched
 * to its detail. The rule's carry-down method decides what is emitted: an expire node, a node that
 * moves value into the next period, or a business-area node that nets out overdrawn amounts. Each
 * case then adds a zero-valued available node and, when one exists, a zero-valued
 * overdraw-available node. All new nodes go into one list that is returned as a success result,
 * while the shared line-scope QTLineDetail list is changed in place.
 */
package kd.wtc.wtes.business.quota.executor.carryover;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.model.CircleRestVo;
import kd.wtc.wtbs.common.enums.AttitemUnitEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtes.business.core.VScope;
import kd.wtc.wtes.business.model.AttFileCabinet;
import kd.wtc.wtes.business.model.AttFileModel;
import kd.wtc.wtes.business.model.AttItemSpec;
import kd.wtc.wtes.business.model.AttItemSpecData;
import kd.wtc.wtes.business.model.EvaluationRuleModel;
import kd.wtc.wtes.business.model.quotacal.detailadjust.QTDetailCarryAdjust;
import kd.wtc.wtes.business.model.quotacal.detailadjust.QTDetailCarryAdjustTable;
import kd.wtc.wtes.business.model.quotacal.detailadjust.QTDetailCarryDown;
import kd.wtc.wtes.business.model.rlqt.QTCalRule;
import kd.wtc.wtes.business.model.rlqt.QTGenConfig;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTCarryDownTypeEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTDateConfigTypeEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTFloatUnitEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTOverDrawTypeEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTUnitEnum;
import kd.wtc.wtes.business.model.rlqt.qtenum.QTVestDayEnum;
import kd.wtc.wtes.business.quota.QuotaMsgLevel;
import kd.wtc.wtes.business.quota.datanode.QuotaAttItemValue;
import kd.wtc.wtes.business.quota.datanode.QuotaAttItemValueStd;
import kd.wtc.wtes.business.quota.datanode.QuotaDataNode;
import kd.wtc.wtes.business.quota.model.QuotaAttItemInstance;
import kd.wtc.wtes.business.quota.model.QuotaAttItemStatus;
import kd.wtc.wtes.business.quota.model.QuotaAttItemType;
import kd.wtc.wtes.business.quota.model.QuotaDetailType;
import kd.wtc.wtes.business.quota.model.VestTypeEnum;
import kd.wtc.wtes.business.quota.std.QuotaContextStd;
import kd.wtc.wtes.business.quota.std.QuotaDataNodeStd;
import kd.wtc.wtes.business.quota.std.QuotaDataResultStd;
import kd.wtc.wtes.business.quota.std.QuotaEvaluatorStd;
import kd.wtc.wtes.business.quota.std.QuotaMessageStd;
import kd.wtc.wtes.business.quota.util.QuotaContextUtil;
import kd.wtc.wtes.business.quota.util.QuotaDetailAdjustUtils;
import kd.wtc.wtp.business.cumulate.trading.model.DetailLogicKey;
import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetail;

/**
 * 定额明细结转调整
 */
public class QTCarryOverAdjustEvaluator implements QuotaEvaluatorStd {

    /**
     * Shared logger; most calls are wrapped in isDebugEnabled checks, so the debug lines cost
     * nothing when debug logging is off.
     */
    private static final Log LOG = LogFactory.getLog(QTCarryOverAdjustEvaluator.class);

    /**
     * Evaluates every data node held by the context by passing them to the list overload.
     */
    @Override
    public QuotaDataResultStd doEvaluate(QuotaContextStd context) {
        // 处理上下文中的所有数据节点
        return doEvaluate(context, context.getAllDataNodes());
    }

    @Override
    public QuotaDataResultStd doEvaluate(QuotaContextStd context, List<QuotaDataNodeStd> dataNodes) {
        // With no nodes there is nothing to carry over, so the evaluator excludes itself with a
        // warning instead of returning an empty success.
        if (CollectionUtils.isEmpty(dataNodes)) {
            return QuotaDataResultStd.exclusion(new QuotaMessageStd(QuotaMsgLevel.WARNING, "QTCarryOverAdjustEvaluator not found dataNodes"));
        }


        // Accumulator handed to processCarryOver and its helpers; every generated node is appended
        // here, but it is returned only when all candidates are processed without an error
        // message.
        List<QuotaDataNode> quotaDataNodeList = new LinkedList<>();
        // 得到定额项实例数据节点
        List<QuotaAttItemValueStd> quotaAttStds = dataNodes.stream()
                .map(QuotaAttItemValueStd.class::cast)
                .collect(Collectors.toList());
        // 可结转的定额项实例数据节点
        List<QuotaAttItemValueStd> availableStds = new ArrayList<>(4);
        // Leaf OVERDRAWN nodes whose detail is in effect; the business-area carry-over nets them
        // against the available balance of the same detail.
        List<QuotaAttItemValueStd> overdStds = new ArrayList<>(4);
        // Starts as an empty map so later lookups by detail id return null instead of failing when
        // no overdrawn node exists.
        Map<Long, List<QuotaAttItemValueStd>> overdStdsMap = new HashMap<>(4);
        // 获取考勤档案
        AttFileModel attFileModel = QuotaContextUtil.getAttFileModle(context);

        //-----获取定额明细 begin-----
        String key = DetailLogicKey.getIndexKey(attFileModel.getBid(), context.getQuotaTypeId(),
                context.getCircleRestVo().getCycSetId(), context.getCircleRestVo().getIndex());
        // Line-scope list of quota details for this file, quota type, cycle set and period index.
        // The key must be built the same way in every method so they all reach the same list,
        // whose entries are later changed in place.
        List<QTLineDetail> qtDetails = (List<QTLineDetail>) context.getVariable(key, VScope.LINE);
        //-----获取定额明细 end-----
        // 尝试获取可结转的定额项实例数据节点
        for (QuotaAttItemValueStd node : quotaAttStds) {
            // Each node is paired with the QTLineDetail whose bid equals the instance's detail id;
            // when no detail matches, the node counts as neither available nor overdrawn.
            QuotaAttItemInstance instance = node.getAttItemInstance();
            QTLineDetail qtLineDetail = qtDetails.stream().filter(qt -> qt.getBid() == instance.getQtDetailId())
                    .findFirst().orElse(null);
            // Candidates for carry-over are chosen by isNeedAvailableStds, which also requires the
            // matched detail to be in effect.
            if (isNeedAvailableStds(node, qtLineDetail)) {
                availableStds.add(node);
            }
            // Overdrawn nodes pass the same instance, leaf and effective-status checks as
            // available ones, but they have no restriction on their source.
            if (null != instance
                    && null != instance.getQuotaAttItemType()
                    && instance.getQuotaAttItemType() == QuotaAttItemType.OVERDRAWN
                    && node.isLeaf()
                    && qtLineDetail != null
                    && Objects.equals(QuotaAttItemStatus.of(qtLineDetail.getBusstatus()), QuotaAttItemStatus.EFFECT)) {
                overdStds.add(node);
            }
        }
        // 按定额明细分组的透支定额项实例
        if (!CollectionUtils.isEmpty(overdStds)) {
            // Grouping by detail id lets carryToBusiness fetch every overdrawn node of one detail
            // at once; a single detail may have several.
            overdStdsMap = overdStds.stream()
                    .collect(Collectors.groupingBy(std -> std.getAttItemInstance().getQtDetailId()));
        }
        // 数据节点可透支定额
        Map<Long, List<QuotaAttItemValueStd>> canBeOdStdMap = quotaAttStds.stream().filter(node -> node.getAttItemInstance().getQuotaAttItemType() == QuotaAttItemType.OVERDRAW_AVAILABLE && node.isLeaf()).collect(Collectors.groupingBy(node -> node.getAttItemInstance().getQtDetailId()));

        // 校验可结转定额项实例数量
        if (CollectionUtils.isEmpty(availableStds)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("QTCarryOverAdjustEvaluator not found available AttItemInstance");
            }
            // Without an eligible available node nothing can expire, so the run ends with a
            // warning exclusion before any rule matching happens.
            return QuotaDataResultStd.exclusion(new QuotaMessageStd(QuotaMsgLevel.WARNING, "QTCarryOverAdjustEvaluator not found available AttItemInstance"));
        }
        // 取当天与离职日期中较早的日期
        Date departDate = QuotaContextUtil.getDepartDate(context);
        // The reference day is the start of today, pulled back to the departure date when the file
        // holder left earlier, so a departed employee's balances are judged as of that departure.
        Date sysDate = WTCDateUtils.getDayBegin();
        if (departDate != null && departDate.before(sysDate)) {
            sysDate = departDate;
        }

        //匹配定调整规则
        Map<Long, List<QTDetailCarryAdjust>> matchQTDetailAdjusts = new HashMap<>();
        // Fills matchQTDetailAdjusts, which is read below by quota detail id; an empty map means
        // no adjustment applies to any candidate.
        matchQtDetailAdjust(context, matchQTDetailAdjusts, availableStds, quotaAttStds);
        if (WTCCollections.isEmpty(matchQTDetailAdjusts)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("QTCarryOverAdjustEvaluator not match QTDetailCarryAdjust");
            }
            return QuotaDataResultStd.exclusion(new QuotaMessageStd(QuotaMsgLevel.WARNING, "QTCarryOverAdjustEvaluator not match QTDetailCarryAdjust"));
        }

        // Candidates are handled in list order. The first error message aborts the loop and
        // discards the nodes gathered so far, but QTLineDetail changes already made for earlier
        // candidates stay in the shared list.
        for (QuotaAttItemValueStd attItemValueStd : availableStds) {
            QuotaAttItemInstance instance = attItemValueStd.getAttItemInstance();
            // 失效时间+1天
            Date expireDate = WTCDateUtils.addDays(instance.getUseEndDate(), 1);
            // Example: a use end on day D gives an expire day of D+1; a run on day D skips the
            // node, and any run from D+1 onward carries it over.
            if (misCondition(expireDate, sysDate, instance)) {
                continue;
            }
            QuotaAttItemValueStd canBeOdStd = null;
            // Only the first OVERDRAW_AVAILABLE leaf of the same detail is zeroed later; that
            // group was built without the effective-status check used for the other lists.
            if (canBeOdStdMap != null && !CollectionUtils.isEmpty(canBeOdStdMap.get(instance.getQtDetailId()))) {
                canBeOdStd = canBeOdStdMap.get(instance.getQtDetailId()).get(0);
            }
            // 结转调整
            List<QTDetailCarryAdjust> qtDetailCarryAdjusts = matchQTDetailAdjusts.get(instance.getQtDetailId());
            if (CollectionUtils.isEmpty(qtDetailCarryAdjusts)) {
                continue;
            }
            // When several adjustments match one detail, only the first is applied.
            QTDetailCarryAdjust qtDetailCarryAdjust = qtDetailCarryAdjusts.get(0);
            // A non-null, non-empty message is a configuration problem and turns the whole
            // evaluation into an error exclusion.
            String message = processCarryOver(attItemValueStd, canBeOdStd, quotaDataNodeList, context, overdStdsMap, qtDetailCarryAdjust);
            if (HRStringUtils.isNotEmpty(message)) {
                return QuotaDataResultStd.exclusion(new QuotaMessageStd(QuotaMsgLevel.ERROR, message));
            }
        }
        return QuotaDataResultStd.success(quotaDataNodeList);
    }

    /**
     * Returns true only when every check holds: the instance and its detail exist, the type is
     * AVAILABLE, the node is a leaf, the source is current-period generation, manual grant or
     * settlement, and the detail status is EFFECT. Any failing check returns false.
     */
    private boolean isNeedAvailableStds(QuotaAttItemValueStd node, QTLineDetail qtLineDetail) {
        QuotaAttItemInstance instance = node.getAttItemInstance();
        if (null == instance || qtLineDetail == null) {
            return false;
        }
        if (instance.getQuotaAttItemType() != QuotaAttItemType.AVAILABLE || !node.isLeaf()) {
            return false;
        }
        if (!(instance.getSource() == QuotaDetailType.CUR_PERIOD_GEN
                || instance.getSource() == QuotaDetailType.MANUAL_GIVE
                || instance.getSource() == QuotaDetailType.BO_SETTLEMENT)) {
            return false;
        }
        if (!Objects.equals(QuotaAttItemStatus.of(qtLineDetail.getBusstatus()), QuotaAttItemStatus.EFFECT)) {
            return false;
        }

        return true;
    }


    /**
     * Returns true when the candidate must be skipped: either it has no expire date, or the
     * reference day still lies before the expire date.
     */
    private boolean misCondition(Date expireDate, Date sysDate, QuotaAttItemInstance instance) {
        if (expireDate == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("QTCarryOverAdjustEvaluator not found expireDate:[{}],instanceId:[{}]", instance.getUseEndDate(), instance.getQtDetailId());
            }
            return true;
        }
        // 未到失效日期则不结转
        expireDate = WTCDateUtils.getZeroDate(expireDate);
        if (sysDate.getTime() < expireDate.getTime()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("QTCarryOverAdjustEvaluator not expireDate");
            }
            return true;
        }

        return false;
    }

    /**
     * Looks up the adjustments configured for this file's bid. QuotaDetailAdjustUtils then matches
     * them against the available nodes, the leaf STANDARD nodes and the period's details, and
     * writes into the caller's map. When no adjustment is configured, the map is left as it was
     * and the caller treats that as no match.
     */
    private void matchQtDetailAdjust(QuotaContextStd context, Map<Long, List<QTDetailCarryAdjust>> matchQTDetailAdjusts,
                                     List<QuotaAttItemValueStd> availableStds, List<QuotaAttItemValueStd> quotaAttStds) {
        // 获取考勤档案
        AttFileCabinet attFileCabinet = context.getInitParamMust("ATT_FILE", AttFileCabinet.class);
        AttFileModel attFileModel = QuotaContextUtil.getAttFileModle(context);
        // 初始化明细结转调整
        QTDetailCarryAdjustTable qtDetailCarryAdjustTable = context.getInitParamMust("QT_DETAIL_CARRY_AJ", QTDetailCarryAdjustTable.class);
        // Adjustments are stored per attendance-file bid, so only rules for this file are
        // considered.
        List<QTDetailCarryAdjust> qtDetailCarryAdjusts = qtDetailCarryAdjustTable.getQtDetailCarryAdjustByBid(attFileModel.getBid());
        if (WTCCollections.isEmpty(qtDetailCarryAdjusts)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("QTDetailAdjustEvaluator not found QTDetailCarryAdjust");
            }
            return;
        }
        //匹配定调整规则
        List<QuotaAttItemValueStd> standardAttStds = quotaAttStds.stream().filter(dt -> QuotaAttItemType.STANDARD == dt.getAttItemInstance().getQuotaAttItemType() && dt.isLeaf()).collect(Collectors.toList());
        //-----获取定额明细 begin-----
        String key = DetailLogicKey.getIndexKey(attFileModel.getBid(), context.getQuotaTypeId(),
                context.getCircleRestVo().getCycSetId(), context.getCircleRestVo().getIndex());
        // Built with the same key as in doEvaluate, so the matcher sees the same detail objects.
        List<QTLineDetail> qtDetails = (List<QTLineDetail>) context.getVariable(key, VScope.LINE);
        //-----获取定额明细 end-----
        QuotaDetailAdjustUtils.matchQtDetailAdjust(matchQTDetailAdjusts, qtDetailCarryAdjusts, availableStds, standardAttStds, qtDetails);
    }


    /**
     * Applies one adjustment to one available node and returns null on success or a localized
     * error text. The carry-down method picks a branch: full expiry, carry to the next period
     * (fixed value or percentage), or carry to a business area. Unless a branch returns early, the
     * method then emits the expire node, a zero AVAILABLE node and the detail updates, and zeroes
     * the overdraw-available balance.
     */
    private String processCarryOver(QuotaAttItemValueStd attItemValueStd, QuotaAttItemValueStd canBeOdStd, List<QuotaDataNode> quotaDataNodeList,
                                    QuotaContextStd contextStd, Map<Long, List<QuotaAttItemValueStd>> overdStdsMap, QTDetailCarryAdjust carryDownAdjust) {
        QuotaAttItemInstance instance = attItemValueStd.getAttItemInstance();
        // The matched rule may be null; it is read only to find the rounding rule in the
        // percentage branch.
        QTCalRule qtCalRule = (QTCalRule) attItemValueStd.getMatchedRule();
        // 每日定额明细结转调整明细
        QTDetailCarryDown carryDown = carryDownAdjust.getQtDetailCarryDown();
        // Without a carry-down configuration nothing can be computed; the returned text aborts the
        // whole evaluation.
        if (carryDown == null) {
            LOG.warn("QTDetailAdjustEvaluator not found carryDown version");
            return ResManager.loadKDString("没有配置定额明细结转调整。", "QTCarryOverEvaluator_3", "wtc-wtes-business");
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("QTDetailAdjustEvaluator availableInstance type[{}],value[{}],detailId[{}]",
                    instance.getSource(), instance.getItemValue(), instance.getQtDetailId());
        }

        // 考勤档案模型
        AttFileModel attFileModel = QuotaContextUtil.getAttFileModle(contextStd);
        //-----获取定额明细 begin-----
        String key = DetailLogicKey.getIndexKey(attFileModel.getBid(), instance.getQttypeId(),
                instance.getPeriodcircleId(), instance.getPeriodNum());
        // This key uses the instance's own quota type, period circle and period number rather than
        // the context's cycle values.
        List<QTLineDetail> qtDetails = (List<QTLineDetail>) contextStd.getVariable(key, VScope.LINE);
        //-----获取定额明细 end-----
        // 考勤项目数据
        AttItemSpecData attItemSpecData = contextStd.getInitParamMust("ATT_ITEM_SPEC", AttItemSpecData.class);

        // Both instances stay null when a branch does not produce them; later steps skip null
        // instances when building nodes and updating details.
        QuotaAttItemInstance expireInstance = null;
        QuotaAttItemInstance carryInstance = null;

        long qtDetailId = instance.getQtDetailId();

        // Expiry branch: the whole remaining balance of the candidate becomes one expire node.
        if (QTCarryDownTypeEnum.QT_INVALID == carryDown.getCarryDownMethod() || instance.getSource() == QuotaDetailType.PRE_PERIOD_CARRY_DOWN) {// 结转失效
            // QT_INVALID takes the pass-duration item; the pre-period carry-down case takes the
            // carry-down item instead.
            long expireAttItemId = QTCarryDownTypeEnum.QT_INVALID == carryDown.getCarryDownMethod() ?
                    carryDown.getPassDurationAttItem() : carryDown.getCarryDownAttItem();

            // 上期结转来的明细未配置项目时使用默认项目
            if (instance.getSource() == QuotaDetailType.PRE_PERIOD_CARRY_DOWN && expireAttItemId == 0) {
                // Day-unit instances map to the DAY default item; every other unit maps to HOUR.
                QTUnitEnum qtUnitEnum = AttitemUnitEnum.DAY == instance.getUntil() ? QTUnitEnum.DAY : QTUnitEnum.HOUR;
                expireAttItemId = QuotaContextUtil.getQTDefaultItem(qtUnitEnum);
            }
            // The item spec is resolved as of the chain date; without one no node can be built and
            // the run fails.
            AttItemSpec expireAttItemSpec = attItemSpecData.getByBidAndDate(expireAttItemId, contextStd.getChainDate());
            if (null == expireAttItemSpec) {
                LOG.warn("QTDetailAdjustEvaluator not found expireAttItemSpec");
                return ResManager.loadKDString("没有匹配的定额类型的规则。", "QTCarryOverEvaluator_2", "wtc-wtes-business");
            }

            // The expire instance takes the full item value and stays in the candidate's own
            // period.
            expireInstance = new QuotaAttItemInstance(qtDetailId, expireAttItemSpec, instance.getItemValue(),
                    AttitemUnitEnum.of(expireAttItemSpec.getUnit()),
                    QuotaAttItemType.CARRYDOWN_EXPIRE, instance.getSource(), instance.getQttypeId(), instance.getPeriodcircleId(),
                    instance.getPeriodNum(), instance.getPeriodAttribtion()
            );

        } else if (QTCarryDownTypeEnum.QT_TO_NEXT == carryDown.getCarryDownMethod()) {// 结转下期
            // Next-period branch: it needs the candidate's detail to read the usable value.
            QTLineDetail qtLineDetail = qtDetails.stream().filter(qt -> qt.getBid() == qtDetailId).findFirst().orElse(null);
            //--可结转是否大于0
            if (qtLineDetail == null || BigDecimal.ZERO.compareTo(qtLineDetail.getUsableValue()) > 0) {
                return null;
            }
            // 获取下一个考勤期间周期
            CircleRestVo circleRestVo = contextStd.getCircleRestVo();
            // The context holds the ordered period list under "circleRestVoList". Carrying over
            // needs a following period, so the last period returns null without emitting or
            // zeroing anything.
            List<CircleRestVo> list = (List<CircleRestVo>) contextStd.getVariable("circleRestVoList", VScope.LINE);
            int index = list.indexOf(circleRestVo);
            if (Objects.equals(index, list.size() - 1)) {
                LOG.info("QTDetailAdjustEvaluator not found next CircleRestVo");
                return null;
            }
            CircleRestVo nextCircle = list.get(index + 1);
            // 获取有效期
            Map<String, Date> dateMap = getUseDate(carryDown, instance);
            Date useStartDate = dateMap.get("start");
            Date useEndDate = dateMap.get("end");
            // Equal start and end dates are accepted; only an end before the start is rejected,
            // and the file number appears in the message.
            if (useEndDate.before(useStartDate)) {
                return String.format(ResManager.loadKDString("%1$s定额明细结转配置中开始时间应早于结束日期，请检查“定额方案”内的“定额明细结转”。", "QTCarryOverAdjustEvaluator_1", "wtc-wtes-business"), attFileModel.getNumber());
            }
            // The expire spec comes from the carry-down item and the carry spec from the
            // cd-duration item, both as of the chain date.
            AttItemSpec expireAttItemSpec = attItemSpecData.getByBidAndDate(carryDown.getCarryDownAttItem(), contextStd.getChainDate());
            AttItemSpec carryAttItemSpec = attItemSpecData.getByBidAndDate(carryDown.getCdDuration(), contextStd.getChainDate());
            // A fixed carry type splits the balance in overDrawByFix; any other type uses the
            // percentage split below.
            if (QTOverDrawTypeEnum.OVER_FIX == carryDown.getCarryType()) {
                //结转为固定值
                Map<String, QuotaAttItemInstance> fixMap = overDrawByFix(carryDown, instance, qtDetailId, expireAttItemSpec, carryAttItemSpec, nextCircle);
                expireInstance = fixMap.get("expireInstance");
                carryInstance = fixMap.get("carryInstance");
            } else {
                // 结转为余额一定比例
                long roundRuleId = 0L;
                // The rounding rule comes from the generation-config version in force on the org
                // end day, using the entry for this detail; with no rule or no entry it stays 0.
                if (qtCalRule != null) {
                    QTGenConfig qtGenConfig = qtCalRule.getGenConfig().getVersionByDate(instance.getOrgEndDay());
                    roundRuleId = null != qtGenConfig.getQtGenCfEntryByDetail(qtDetailId)
                            ? qtGenConfig.getQtGenCfEntryByDetail(qtDetailId).getRoundRule() : 0L;
                }
                // Example: a balance of 10 with percent 30 gives 10 × 30 × 0.01 = 3 to carry.
                BigDecimal carryAmount = instance.getItemValue().multiply(carryDown.getPercentValue()).multiply(BigDecimal.valueOf(0.01));
                //取整时使用可用定额明细的项目取整规则
                BigDecimal carryRoundResult = QuotaContextUtil.roundValue(contextStd, roundRuleId, carryAmount);
                // 保留6位精度
                carryRoundResult = carryRoundResult.setScale(6, RoundingMode.HALF_UP);
                // 结转下期
                carryInstance = new QuotaAttItemInstance(qtDetailId, carryAttItemSpec, carryRoundResult,
                        AttitemUnitEnum.of(carryAttItemSpec.getUnit()),
                        QuotaAttItemType.CARRYDOWN_DURATION, instance.getSource(), instance.getQttypeId(),
                        instance.getPeriodcircleId(), nextCircle.getIndex(),
                        nextCircle.getAssignDate());

                // 逾期时长
                BigDecimal expirePercent = BigDecimal.ONE.subtract(carryDown.getPercentValue().multiply(BigDecimal.valueOf(0.01)));
                // Continuing the example: 1 − 0.30 = 0.70, so 7 expires. The two parts are rounded
                // separately, so their sum can differ from the balance when the rounding rule cuts
                // digits.
                BigDecimal expireAmount = instance.getItemValue().multiply(expirePercent);
                BigDecimal expireRoundResult = QuotaContextUtil.roundValue(contextStd, roundRuleId, expireAmount);
                expireRoundResult = expireRoundResult.setScale(6, RoundingMode.HALF_UP);
                expireInstance = new QuotaAttItemInstance(qtDetailId, expireAttItemSpec, expireRoundResult,
                        AttitemUnitEnum.of(expireAttItemSpec.getUnit()),
                        QuotaAttItemType.CARRYDOWN_EXPIRE, instance.getSource(), instance.getQttypeId(), instance.getPeriodcircleId(),
                        instance.getPeriodNum(), instance.getPeriodAttribtion()
                );

            }
            // 结转下期
            QuotaAttItemValue carryAttItemValue = QuotaAttItemValue.builder()
                    .attItemInstance(carryInstance)
                    .matchedRule(attItemValueStd.getMatchedRule())
                    .evaluationRule(EvaluationRuleModel.of(carryDownAdjust.getId(), "wtte_qtdetailcarryaj"))
                    .build();
            // The carry node copies generation dates, org end day and file ids from the source,
            // but takes its use window from getUseDate.
            carryAttItemValue.getAttItemInstance().setGenStartDate(instance.getGenStartDate());
            carryAttItemValue.getAttItemInstance().setGenEndDate(instance.getGenEndDate());
            carryAttItemValue.getAttItemInstance().setUseStartDate(useStartDate);
            carryAttItemValue.getAttItemInstance().setUseEndDate(useEndDate);
            carryAttItemValue.getAttItemInstance().setOrgEndDay(instance.getOrgEndDay());
            carryAttItemValue.getAttItemInstance().setAttFileBoId(instance.getAttFileBoId());
            carryAttItemValue.getAttItemInstance().setAttFileVId(instance.getAttFileVId());
            // Only the carry node is added here; the expire node is added after the branches,
            // shared with the expiry branch.
            quotaDataNodeList.add(carryAttItemValue);

        } else if (QTCarryDownTypeEnum.QT_TO_BUSINESS == carryDown.getCarryDownMethod()) {
            // Business-area branch: carryToBusiness adds its own nodes and detail updates, and
            // both local instances stay null, so the steps below only zero balances.
            carryToBusiness(carryDown, contextStd, attItemValueStd, attItemSpecData, overdStdsMap, quotaDataNodeList, carryDownAdjust.getId());
        }

        // The expire node keeps the source's original use window, unlike the carry node.
        if (expireInstance != null) {
            // 逾期
            QuotaAttItemValue expireAttItemValue = QuotaAttItemValue.builder()
                    .attItemInstance(expireInstance)
                    .matchedRule(attItemValueStd.getMatchedRule())
                    .evaluationRule(EvaluationRuleModel.of(carryDownAdjust.getId(), "wtte_qtdetailcarryaj"))
                    .build();
            expireAttItemValue.getAttItemInstance().setGenStartDate(instance.getGenStartDate());
            expireAttItemValue.getAttItemInstance().setGenEndDate(instance.getGenEndDate());
            expireAttItemValue.getAttItemInstance().setUseStartDate(instance.getUseStartDate());
            expireAttItemValue.getAttItemInstance().setUseEndDate(instance.getUseEndDate());
            expireAttItemValue.getAttItemInstance().setOrgEndDay(instance.getOrgEndDay());
            expireAttItemValue.getAttItemInstance().setAttFileVId(instance.getAttFileVId());
            expireAttItemValue.getAttItemInstance().setAttFileBoId(instance.getAttFileBoId());
            quotaDataNodeList.add(expireAttItemValue);
        }
        //将最大可结余额减为0
        QuotaAttItemInstance stdInstance = new QuotaAttItemInstance(
                qtDetailId, instance.getAttItemSpec(), BigDecimal.ZERO,
                AttitemUnitEnum.of(instance.getAttItemSpec().getUnit()),
                QuotaAttItemType.AVAILABLE, instance.getSource(), instance.getQttypeId(),
                instance.getPeriodcircleId(), instance.getPeriodNum(), instance.getPeriodAttribtion());
        // The zero AVAILABLE instance built above copies the source's dates and file ids, so it
        // replaces the original balance for the same detail and period.
        stdInstance.setGenStartDate(instance.getGenStartDate());
        stdInstance.setGenEndDate(instance.getGenEndDate());
        stdInstance.setUseStartDate(instance.getUseStartDate());
        stdInstance.setUseEndDate(instance.getUseEndDate());
        stdInstance.setOrgEndDay(instance.getOrgEndDay());
        stdInstance.setAttFileBoId(instance.getAttFileBoId());
        stdInstance.setAttFileVId(instance.getAttFileVId());

        // The parent link ties the zero node to the available node it supersedes.
        QuotaAttItemValue quotaStdAttItemValue = QuotaAttItemValue.builder()
                .attItemInstance(stdInstance)
                .matchedRule(attItemValueStd.getMatchedRule())
                .parentDataNodes(Collections.singletonList(attItemValueStd))
                .evaluationRule(EvaluationRuleModel.of(carryDownAdjust.getId(), "wtte_qtdetailcarryaj"))
                .build();
        // Runs after the branch instances are built. In the business branch both are null, so only
        // the usable value is cleared here.
        fillQtDetails(qtDetails, carryInstance, expireInstance, qtDetailId);
        quotaDataNodeList.add(quotaStdAttItemValue);
        // Zeroing the overdraw-available balance comes last and is skipped when the detail has
        // none.
        setCanBeOdValueIsZero(canBeOdStd, quotaDataNodeList, qtDetails, carryDownAdjust.getId());
        return null;
    }

    /**
     * Emits a zero OVERDRAW_AVAILABLE node, with the original as parent, and zeroes that detail's
     * can-be-overdrawn value in the shared list. Does nothing when no node or no instance was
     * found.
     */
    private void setCanBeOdValueIsZero(QuotaAttItemValueStd canBeOdStd, List<QuotaDataNode> quotaDataNodeList,
                                       List<QTLineDetail> qtDetails, Long id) {
        // 可透支定额置为0
        if (canBeOdStd != null && canBeOdStd.getAttItemInstance() != null) {
            QuotaAttItemInstance canBeOdInstance = canBeOdStd.getAttItemInstance();
            QuotaAttItemInstance canBeOdstdInstance = new QuotaAttItemInstance(
                    canBeOdInstance.getQtDetailId(), canBeOdInstance.getAttItemSpec(), BigDecimal.ZERO,
                    AttitemUnitEnum.of(canBeOdInstance.getAttItemSpec().getUnit()),
                    QuotaAttItemType.OVERDRAW_AVAILABLE, canBeOdInstance.getSource(), canBeOdInstance.getQttypeId(),
                    canBeOdInstance.getPeriodcircleId(), canBeOdInstance.getPeriodNum(), canBeOdInstance.getPeriodAttribtion());
            canBeOdstdInstance.setGenStartDate(canBeOdInstance.getGenStartDate());
            canBeOdstdInstance.setGenEndDate(canBeOdInstance.getGenEndDate());
            canBeOdstdInstance.setUseStartDate(canBeOdInstance.getUseStartDate());
            canBeOdstdInstance.setUseEndDate(canBeOdInstance.getUseEndDate());
            canBeOdstdInstance.setAttFileVId(canBeOdInstance.getAttFileVId());
            canBeOdstdInstance.setAttFileBoId(canBeOdInstance.getAttFileBoId());
            QuotaAttItemValue canBeOdStdAttItemValue = QuotaAttItemValue.builder()
                    .attItemInstance(canBeOdstdInstance)
                    .matchedRule(canBeOdStd.getMatchedRule())
                    .parentDataNodes(Collections.singletonList(canBeOdStd))
                    .evaluationRule(EvaluationRuleModel.of(id, "wtte_qtdetailcarryaj"))
                    .build();
            quotaDataNodeList.add(canBeOdStdAttItemValue);
            if (!CollectionUtils.isEmpty(qtDetails)) {
                qtDetails.forEach(qtLineDetail -> {
                    if (qtLineDetail.getBid() == canBeOdInstance.getQtDetailId()) {
                        // The current value must be copied into the carried-down field before it
                        // is cleared; reversing these two calls would lose it.
                        qtLineDetail.setCdCanBeOdValue(qtLineDetail.getCanBeOdValue());
                        qtLineDetail.setCanBeOdValue(BigDecimal.ZERO);
                    }
                });
            }
        }
    }

    /**
     * Splits the balance into a fixed carry amount and an expired remainder. Example: a balance of
     * 5 with a fixed value of 8 carries 5 and expires 0; a balance of 10 with 8 carries 8 and
     * expires 2.
     */
    private Map<String, QuotaAttItemInstance> overDrawByFix(QTDetailCarryDown carryDown, QuotaAttItemInstance instance, long qtDetailId,
                                                            AttItemSpec expireAttItemSpec, AttItemSpec carryAttItemSpec, CircleRestVo nextCircle) {
        QuotaAttItemInstance expireInstance;
        QuotaAttItemInstance carryInstance;
        // Equal values fall to the else branch, which carries the fixed value and expires 0.
        if (carryDown.getFixValue().compareTo(instance.getItemValue()) > 0) { // 结转值 > 剩余值
            expireInstance = new QuotaAttItemInstance(qtDetailId, expireAttItemSpec,
                    BigDecimal.ZERO
                    , AttitemUnitEnum.of(expireAttItemSpec.getUnit()),
                    QuotaAttItemType.CARRYDOWN_EXPIRE, instance.getSource(), instance.getQttypeId(),
                    instance.getPeriodcircleId(), instance.getPeriodNum(), instance.getPeriodAttribtion()
            );
            // 结转下期
            carryInstance = new QuotaAttItemInstance(qtDetailId, carryAttItemSpec, instance.getItemValue(),
                    AttitemUnitEnum.of(carryAttItemSpec.getUnit()), QuotaAttItemType.CARRYDOWN_DURATION,
                    instance.getSource(), instance.getQttypeId(),
                    instance.getPeriodcircleId(), nextCircle.getIndex(), nextCircle.getAssignDate());
        } else {
            expireInstance = new QuotaAttItemInstance(qtDetailId, expireAttItemSpec,
                    instance.getItemValue().subtract(carryDown.getFixValue()),
                    AttitemUnitEnum.of(expireAttItemSpec.getUnit()),
                    QuotaAttItemType.CARRYDOWN_EXPIRE, instance.getSource(), instance.getQttypeId(), instance.getPeriodcircleId(),
                    instance.getPeriodNum(), instance.getPeriodAttribtion());
            // 结转下期
            carryInstance = new QuotaAttItemInstance(qtDetailId, carryAttItemSpec, carryDown.getFixValue(),
                    AttitemUnitEnum.of(carryAttItemSpec.getUnit()), QuotaAttItemType.CARRYDOWN_DURATION,
                    instance.getSource(), instance.getQttypeId(),
                    instance.getPeriodcircleId(), nextCircle.getIndex(), nextCircle.getAssignDate());
        }

        // processCarryOver reads the results back under these two keys.
        Map<String, QuotaAttItemInstance> map = new HashMap<>(4);
        map.put("expireInstance", expireInstance);
        map.put("carryInstance", carryInstance);
        return map;
    }

    /**
     * Writes the carry and expire results into the matching detail of the shared list so later
     * steps reading that list see them. An empty list leaves everything unchanged.
     */
    private void fillQtDetails(List<QTLineDetail> qtDetails, QuotaAttItemInstance carryInstance, QuotaAttItemInstance expireInstance, long qtDetailId) {
        if(!CollectionUtils.isEmpty(qtDetails)) {
            qtDetails.forEach(qtLineDetail -> {
                if(qtLineDetail.getBid() == qtDetailId) {
                    if(carryInstance != null) {
                        qtLineDetail.setCarryDownedValue(carryInstance.getItemValue());
                        qtLineDetail.setCarryDownedStart(carryInstance.getUseStartDate());
                        qtLineDetail.setCarryDownedend(carryInstance.getUseEndDate());
                        qtLineDetail.setVestType(carryInstance.getVestType());
                    }
                    if(expireInstance != null) {
                        qtLineDetail.setPastValue(expireInstance.getItemValue());
                    }
                    // The usable value is cleared for the matching detail even when neither
                    // instance exists, as in the business-area branch.
                    qtLineDetail.setUsableValue(BigDecimal.ZERO);
                }
            });
        }
    }


    /**
     * Builds the new use window. Each end is anchored to the source's use start (QT_DATE_START) or
     * use end, then optionally shifted. Example: start anchored to the end with a 1-day delay and
     * end anchored to the end with a 3-month delay gives a window from the day after the old end
     * to three months past it.
     */
    private Map<String, Date> getUseDate(QTDetailCarryDown carryDown, QuotaAttItemInstance instance) {
        Date useStartDate = QTDateConfigTypeEnum.QT_DATE_START == carryDown.getCarryStartDate() ?
                instance.getUseStartDate() : instance.getUseEndDate();
        Date useEndDate = QTDateConfigTypeEnum.QT_DATE_START == carryDown.getCarryEndDate() ?
                instance.getUseStartDate() : instance.getUseEndDate();

        // Boolean.TRUE.equals treats a null flag as "no delay".
        if(Boolean.TRUE.equals(carryDown.getStartDelay())) {
            if (QTFloatUnitEnum.NATURAL_DAY == carryDown.getStartFloatUnit()) {
                useStartDate = WTCDateUtils.addDays(useStartDate, carryDown.getsDelay());
            } else {
                // Any float unit other than NATURAL_DAY shifts by calendar months.
                useStartDate = WTCDateUtils.add(useStartDate, Calendar.MONTH, carryDown.getsDelay());
            }
        }
        if(Boolean.TRUE.equals(carryDown.getEndDelay())) {

            if (QTFloatUnitEnum.NATURAL_DAY == carryDown.getEndFloatUnit()) {
                useEndDate = WTCDateUtils.addDays(useEndDate, carryDown.geteDelay());
            } else {
                useEndDate = WTCDateUtils.add(useEndDate, Calendar.MONTH, carryDown.geteDelay());
            }
        }

        Map<String, Date> map = new HashMap<>(4);
        map.put("start", useStartDate);
        map.put("end", useEndDate);
        return map;
    }

    /**
     * Carries the candidate's balance, net of overdrawn amounts, into a business-area node and
     * zeroes those overdrawn nodes. It acts only for the next-generation-start vest day; for other
     * vest days nothing is emitted here, though processCarryOver still zeroes the balance.
     */
    private void carryToBusiness(QTDetailCarryDown carryDown, QuotaContextStd contextStd, QuotaAttItemValueStd attItemValueStd,
                                 AttItemSpecData attItemSpecData, Map<Long, List<QuotaAttItemValueStd>> overdStdsMap, List<QuotaDataNode> quotaDataNodeList, Long id) {
        QuotaAttItemInstance instance = attItemValueStd.getAttItemInstance();
        if (instance == null) {
            return;
        }
        long qtDetailId = instance.getQtDetailId();
        // 考勤档案模型
        AttFileModel attFileModel = QuotaContextUtil.getAttFileModle(contextStd);
        // 获取定额明细
        String key = DetailLogicKey.getIndexKey(attFileModel.getBid(), instance.getQttypeId(),
                instance.getPeriodcircleId(), instance.getPeriodNum());
        List<QTLineDetail> qtDetails = (List<QTLineDetail>) contextStd.getVariable(key, VScope.LINE);
        // 考勤项目规格
        AttItemSpec carryAttItemSpec = attItemSpecData.getByBidAndDate(carryDown.getCdDuration(), contextStd.getChainDate());
        QuotaAttItemInstance quotaAttItemInstance;
        // Only this vest-day setting is handled; every other value leaves this method without
        // output.
        if (QTVestDayEnum.QT_NEXT_GENG_STARTDAY == carryDown.getVestDay()) {
            CircleRestVo circleRestVo = contextStd.getCircleRestVo();
            Date startDate = instance.getUseEndDate();
            // 归属日延后
            if (Boolean.TRUE.equals(carryDown.getVDDelay())) {
                if (QTFloatUnitEnum.NATURAL_DAY == carryDown.getVestDayFloatUnit()) {
                    startDate = WTCDateUtils.addDays(startDate, carryDown.getVestDayDelay());
                } else {
                    startDate = WTCDateUtils.add(startDate, Calendar.MONTH, carryDown.getVestDayDelay());
                }
            }
            // 结转值
            BigDecimal carryResult = instance.getItemValue() == null ? BigDecimal.ZERO : instance.getItemValue();
            List<QuotaAttItemValueStd> overds = overdStdsMap.get(qtDetailId);
            List<QuotaDataNodeStd> parentDataNodes = new ArrayList<>();
            parentDataNodes.add(attItemValueStd);
            // 透支值
            BigDecimal overValue = getOverValueAndGenAttItem(overds, qtDetailId, parentDataNodes,id,quotaDataNodeList);
            carryResult = carryResult.add(overValue);
            // The node is placed in the current period's index and assign date, not the next
            // period's.
            quotaAttItemInstance = new QuotaAttItemInstance(qtDetailId,
                    carryAttItemSpec, carryResult,
                    AttitemUnitEnum.of(carryAttItemSpec.getUnit()),
                    QuotaAttItemType.CARRYDOWN_DURATION, instance.getSource(), instance.getQttypeId(), instance.getPeriodcircleId(),
                    circleRestVo.getIndex(), circleRestVo.getAssignDate()
            );
            quotaAttItemInstance.setGenStartDate(instance.getGenStartDate());
            quotaAttItemInstance.setGenEndDate(instance.getGenEndDate());
            // The use window runs from the old use end to the possibly delayed vest date; the vest
            // day is that date truncated to midnight.
            quotaAttItemInstance.setUseStartDate(instance.getUseEndDate());
            quotaAttItemInstance.setUseEndDate(startDate);
            quotaAttItemInstance.setVestDay(WTCDateUtils.getZeroDate(startDate));
            quotaAttItemInstance.setVestType(VestTypeEnum.BUSINESS_AREA.getCode());
            quotaAttItemInstance.setOrgEndDay(instance.getOrgEndDay());
            quotaAttItemInstance.setAttFileBoId(instance.getAttFileBoId());
            quotaAttItemInstance.setAttFileVId(instance.getAttFileVId());

            QuotaAttItemValue quotaStdAttItemValue = QuotaAttItemValue.builder()
                    .attItemInstance(quotaAttItemInstance)
                    .matchedRule(attItemValueStd.getMatchedRule())
                    .parentDataNodes(parentDataNodes)
                    .evaluationRule(EvaluationRuleModel.of(id, "wtte_qtdetailcarryaj"))
                    .build();
            quotaDataNodeList.add(quotaStdAttItemValue);
            // Records the carried values on the matching detail and clears its used overdraft,
            // since the overdraft is now included in the carried amount.
            qtDetails.forEach(qtLineDetail -> {
                if(qtLineDetail.getBid() == qtDetailId) {
                    qtLineDetail.setCarryDownedValue(quotaAttItemInstance.getItemValue());
                    qtLineDetail.setCarryDownedStart(quotaAttItemInstance.getUseStartDate());
                    qtLineDetail.setCarryDownedend(quotaAttItemInstance.getUseEndDate());
                    qtLineDetail.setVestType(quotaAttItemInstance.getVestType());
                    qtLineDetail.setUseOdValue(BigDecimal.ZERO);
                }
            });
        }

    }

    /**
     * Sums the negated values of all overdrawn nodes and emits a zero node for each, with the
     * original as its parent. Each overdrawn node is also appended to the caller's parentDataNodes
     * list.
     */
    private BigDecimal getOverValueAndGenAttItem(List<QuotaAttItemValueStd> overds, Long qtDetailId,
                                                List<QuotaDataNodeStd> parentDataNodes,Long id, List<QuotaDataNode> quotaDataNodeList) {
        BigDecimal carryResult = BigDecimal.ZERO;
        if (!CollectionUtils.isEmpty(overds)) {
            for (QuotaAttItemValueStd over : overds) {
                QuotaAttItemInstance overInstance = over.getAttItemInstance();
                BigDecimal overValue = overInstance.getItemValue();
                // Overdrawn amounts reduce the carried value, so each one is negated before it is
                // added.
                carryResult = carryResult.add(overValue.negate());

                // Same spec, unit, type, source and period as the overdrawn node, but zero-valued,
                // so it clears that overdraft.
                QuotaAttItemInstance quotaOverInstance = new QuotaAttItemInstance(
                        qtDetailId, overInstance.getAttItemSpec(), BigDecimal.ZERO, overInstance.getUntil(),
                        overInstance.getQuotaAttItemType(), overInstance.getSource(),
                        overInstance.getQttypeId(), overInstance.getPeriodcircleId(), overInstance.getPeriodNum(),
                        overInstance.getPeriodAttribtion());
                quotaOverInstance.setAttFileVId(overInstance.getAttFileVId());
                quotaOverInstance.setAttFileBoId(overInstance.getAttFileBoId());
                quotaOverInstance.setGenStartDate(overInstance.getGenStartDate());
                quotaOverInstance.setGenEndDate(overInstance.getGenEndDate());
                quotaOverInstance.setUseEndDate(overInstance.getUseEndDate());
                quotaOverInstance.setUseStartDate(overInstance.getUseStartDate());
                QuotaAttItemValue quotaOverStdAttItemValue = QuotaAttItemValue.builder()
                        .attItemInstance(quotaOverInstance)
                        .matchedRule(over.getMatchedRule())
                        .parentDataNodes(Collections.singletonList(over))
                        .evaluationRule(EvaluationRuleModel.of(id, "wtte_qtdetailcarryaj"))
                        .build();
                //将透支类定额项置为0
                quotaDataNodeList.add(quotaOverStdAttItemValue);

                // Changes the caller's list, so the business-area carry node ends up with every
                // overdrawn node as a parent next to the available node.
                parentDataNodes.add(over);
            }
        }
        // Zero when there are no overdrawn nodes, which leaves the carried value equal to the
        // available balance.
        return carryResult;
    }
}
