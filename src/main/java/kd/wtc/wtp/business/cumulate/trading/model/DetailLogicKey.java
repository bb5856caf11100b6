package kd.wtc.wtp.business.cumulate.trading.model;

/** The key under which the line details of one file, quota type and period are shared. */
public class DetailLogicKey {

    private DetailLogicKey() {
    }

    public static String getIndexKey(long attFileBid, long qttypeId, long periodCircleId, int periodNum) {
        return attFileBid + "_" + qttypeId + "_" + periodCircleId + "_" + periodNum;
    }
}
