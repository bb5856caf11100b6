package kd.wtc.wtes.business.model.rlqt;

import java.util.Date;
import java.util.List;

import kd.wtc.wtes.business.model.ConfigVersion;
import lombok.Value;

/** A version of a quota generation config, with an entry for each quota detail it generates. */
@Value
public class QTGenConfig implements ConfigVersion {
    Date bsed;
    Date bsled;
    List<QTGenCfEntry> entries;

    /** The entry for that detail, or null. */
    public QTGenCfEntry getQtGenCfEntryByDetail(long qtDetailId) {
        return entries.stream().filter(entry -> entry.getQtDetailId() == qtDetailId).findFirst().orElse(null);
    }
}
