package com.bravebex.vrapps.events;

import com.bravebex.vrapps.components.AppItem;

import java.util.List;

/**
 * posted sticky by ApplicationManager: status 0 while the list loads, then 1 with every launchable
 * app (the added ones selected) and, apart, the apps the user has added
 */
public class ApplicationsListEvent {
    private final int status;
    private final List<AppItem> apps;
    private final List<AppItem> extraApps;

    public ApplicationsListEvent(int status) {
        this(status, null, null);
    }

    public ApplicationsListEvent(int status, List<AppItem> apps, List<AppItem> extraApps) {
        this.status = status;
        this.apps = apps;
        this.extraApps = extraApps;
    }

    public int getStatus() {
        return status;
    }

    public List<AppItem> getApps() {
        return apps;
    }

    public List<AppItem> getExtraApps() {
        return extraApps;
    }
}
