/*
 * Stand-in for UpdateAppUtils' dialog settings (model.UiConfig), which is not served here.
 * Holds the values the update dialog of the stand-in update.UpdateAppUtils uses.
 */
package model;

public class UiConfig {

    private String uiType = "SIMPLE";
    private Integer titleTextColor;
    private Float titleTextSize;
    private CharSequence cancelBtnText = "暂不更新";
    private Integer updateBtnBgColor;

    public String getUiType() {
        return uiType;
    }

    public void setUiType(String uiType) {
        this.uiType = uiType;
    }

    public Integer getTitleTextColor() {
        return titleTextColor;
    }

    public void setTitleTextColor(Integer titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    public Float getTitleTextSize() {
        return titleTextSize;
    }

    public void setTitleTextSize(Float titleTextSize) {
        this.titleTextSize = titleTextSize;
    }

    public CharSequence getCancelBtnText() {
        return cancelBtnText;
    }

    public void setCancelBtnText(CharSequence cancelBtnText) {
        this.cancelBtnText = cancelBtnText;
    }

    public Integer getUpdateBtnBgColor() {
        return updateBtnBgColor;
    }

    public void setUpdateBtnBgColor(Integer updateBtnBgColor) {
        this.updateBtnBgColor = updateBtnBgColor;
    }
}
