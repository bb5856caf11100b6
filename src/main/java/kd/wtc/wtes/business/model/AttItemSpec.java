package kd.wtc.wtes.business.model;

import java.util.Date;

import lombok.Value;

/** A version of an attendance item. */
@Value
public class AttItemSpec implements ConfigVersion {
    long bid;
    /** An AttitemUnitEnum code. */
    String unit;
    Date bsed;
    Date bsled;
}
