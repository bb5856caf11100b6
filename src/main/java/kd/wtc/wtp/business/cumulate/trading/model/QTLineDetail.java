package kd.wtc.wtp.business.cumulate.trading.model;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/** The running values of one quota detail in a period. */
@Data
public class QTLineDetail {
    /** The quota detail id. */
    private long bid;
    /** A QuotaAttItemStatus code. */
    private String busstatus;
    private BigDecimal usableValue;
    private BigDecimal canBeOdValue;
    private BigDecimal cdCanBeOdValue;
    private BigDecimal carryDownedValue;
    private Date carryDownedStart;
    private Date carryDownedend;
    /** A VestTypeEnum code. */
    private String vestType;
    private BigDecimal pastValue;
    private BigDecimal useOdValue;
}
