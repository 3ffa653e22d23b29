/*
 * One viewing-history entry with title, name and add-time text plus an isTree flag, which
 * NewsManagerAdapter sets when the entry's row is tapped and reads to hide that row's view_ring.
 */
package com.vallevan.system.moffice.bean;

public class VideoHistoryBean {
    private String MatchTitle;
    private String MatchName;
    private String AddTime;

    public boolean isTree() {
        return isTree;
    }

    public void setTree(boolean tree) {
        isTree = tree;
    }

    /**
     * The constructor overwrites this false initializer, so the flag always starts as the
     * constructor's argument.
     */
    private boolean isTree = false;

    public VideoHistoryBean(String matchTitle, String matchName, String addTime, boolean isTree1) {
        this.MatchName = matchName;
        this.MatchTitle = matchTitle;
        this.AddTime = addTime;
        this.isTree = isTree1;
    }

    public String getMatchTitle() {
        return MatchTitle;
    }

    public void setMatchTitle(String matchTitle) {
        this.MatchTitle = matchTitle;
    }

    public String getMatchName() {
        return MatchName;
    }

    public void setMatchName(String matchName) {
        this.MatchName = matchName;
    }

    public String getAddTime() {
        return AddTime;
    }

    public void setAddTime(String addTime) {
        this.AddTime = addTime;
    }

}
