/*
 * Value of one quota item. The ten final fields are set once by the generated constructor, in
 * declaration order. The dates, the vest type and the file ids are filled afterwards through
 * setters.
 */
package kd.wtc.wtes.business.quota.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.wtc.wtbs.common.enums.AttitemUnitEnum;
import kd.wtc.wtes.business.model.AttItemSpec;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/** A value of a quota item, of one quota detail in one period. */
@Getter
@RequiredArgsConstructor
public class QuotaAttItemInstance {

    private final long qtDetailId;
    private final AttItemSpec attItemSpec;
    private final BigDecimal itemValue;
    /** The unit. */
    private final AttitemUnitEnum until;
    private final QuotaAttItemType quotaAttItemType;
    private final QuotaDetailType source;
    private final long qttypeId;
    private final long periodcircleId;
    private final int periodNum;
    /**
     * Callers may pass any date here; the example and the fixture both pass the use start.
     */
    private final Date periodAttribtion;
    /**
     * Fields with setters start null, or 0 for the longs, until a caller sets them. Nothing ties
     * them to the final fields.
     */
    @Setter
    private Date genStartDate;
    @Setter
    private Date genEndDate;
    @Setter
    private Date useStartDate;
    @Setter
    private Date useEndDate;
    @Setter
    private Date vestDay;
    /** A VestTypeEnum code. */
    @Setter
    private String vestType;
    @Setter
    private Date orgEndDay;
    @Setter
    private long attFileBoId;
    @Setter
    private long attFileVId;
}
