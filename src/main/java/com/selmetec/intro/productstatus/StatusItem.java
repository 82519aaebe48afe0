/*
 * Mutable row model for one setup step: a title, an optional subtitle and a ProcessStatus. The
 * status is null until it is set, and the adapter draws null the same way as none.
 */
package com.selmetec.intro.productstatus;

public class StatusItem {
    String title;
    ProcessStatus status;
    String subtitle;

    public String getTitle() {
        return title;
    }

    public ProcessStatus getStatus() {
        return status;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(ProcessStatus status) {
        this.status = status;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    enum ProcessStatus {
        ongoing, success, alret, none
    }
}
