/*
 * Holds a user's message counts as strings: unread messages, messages at levels 1 to 3, and the
 * total; MsgModule.getLevelInfo returns it as read by the MsgMapper.getLevelInfo query.
 */
package org.bi.platform.service.message.bean;

/**
 * Counts are kept as text, so callers must parse them before comparing or adding, and any field
 * the query did not fill stays null.
 */
public class LevelInfoBean {
    private String noReadCount;
    private String level1Count;
    private String level2Count;
    private String level3Count;
    private String allCount;

    public String getNoReadCount() {
        return noReadCount;
    }

    public void setNoReadCount(String noReadCount) {
        this.noReadCount = noReadCount;
    }

    public String getLevel1Count() {
        return level1Count;
    }

    public void setLevel1Count(String level1Count) {
        this.level1Count = level1Count;
    }

    public String getLevel2Count() {
        return level2Count;
    }

    public void setLevel2Count(String level2Count) {
        this.level2Count = level2Count;
    }

    public String getLevel3Count() {
        return level3Count;
    }

    public void setLevel3Count(String level3Count) {
        this.level3Count = level3Count;
    }

    public String getAllCount() {
        return allCount;
    }

    public void setAllCount(String allCount) {
        this.allCount = allCount;
    }

    @Override
    public String toString() {
        return "LevelInfoBean [noReadCount=" + noReadCount + ", level1Count=" + level1Count + ", level2Count=" + level2Count + ", level3Count=" + level3Count + "]";
    }

}
