package kd.wtc.wtes.business.model.rlqt;

import kd.wtc.wtes.business.model.ConfigVersions;
import lombok.Value;

/** The quota rule that a node matched. */
@Value
public class QTCalRule {
    ConfigVersions<QTGenConfig> genConfig;
}
