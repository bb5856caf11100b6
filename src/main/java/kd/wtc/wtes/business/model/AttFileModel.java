package kd.wtc.wtes.business.model;

import java.util.Date;

import lombok.Value;

/** An attendance file: the person's file number and departure date (null while the person stays). */
@Value
public class AttFileModel {
    long bid;
    String number;
    Date departDate;
}
