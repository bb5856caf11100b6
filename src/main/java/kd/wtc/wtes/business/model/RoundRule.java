package kd.wtc.wtes.business.model;

import java.math.RoundingMode;

import lombok.Value;

/** A rounding rule: the decimal places a value keeps and how the rest is rounded. */
@Value
public class RoundRule {
    int scale;
    RoundingMode roundingMode;
}
