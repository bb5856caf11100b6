package kd.wtc.wtes.business.model;

import lombok.Value;

/** The attendance file being calculated, handed in as init param ATT_FILE. */
@Value
public class AttFileCabinet {
    AttFileModel attFile;
}
