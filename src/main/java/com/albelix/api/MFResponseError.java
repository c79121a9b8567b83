package com.albelix.api;

import com.albelix.myfitapplib.App;
import com.albelix.point.R;

/**
 * An error from a request: a code, and the title and description shown to the user. With none
 * given, the title and description fall back to the app's generic ones.
 */
public class MFResponseError {
    private int code;
    private String title;
    private String description;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean hasErrorTitle() {
        return title != null && title.length() > 0;
    }

    public boolean hasErrorDescription() {
        return description != null && description.length() > 0;
    }

    public String getTitle() {
        return hasErrorTitle() ? title : App.instance().getString(R.string.default_unknown_error_title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return hasErrorDescription() ? description : App.instance().getString(R.string.default_unknown_error_message);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** What went wrong, in words for the member: the description. */
    public void setErrorSummary(String summary) {
        setDescription(summary);
    }
}
