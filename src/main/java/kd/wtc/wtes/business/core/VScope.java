package kd.wtc.wtes.business.core;

/** The scope a context variable is shared in. */
public enum VScope {
    /** Shared by the evaluators of one attendance file's line. */
    LINE
}
