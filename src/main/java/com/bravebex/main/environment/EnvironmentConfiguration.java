/*
 * Holds one configuration event object for each of three areas (remote video player, main module
 * and user input), so they can be passed around as a single value. Each field starts with a
 * freshly built default event, so the getters return a non-null object until a setter stores
 * something else. The setters replace the reference without copying it.
 */
package com.bravebex.main.environment;

import in.bravebex.common.events.UserInputConfigurationEvent;
import in.bravebex.youtube.events.RemoteVideoPlayerConfigurationEvent;

public class EnvironmentConfiguration {

    /**
     * The defaults are created per instance, so two configurations share event objects only when a
     * setter hands the same one to both.
     */
    private RemoteVideoPlayerConfigurationEvent remoteVideoPlayerConfigurationEvent = new RemoteVideoPlayerConfigurationEvent();
    private MainModuleConfigurationEvent mainModuleConfigurationEvent = new MainModuleConfigurationEvent();
    private UserInputConfigurationEvent userInputConfigurationEvent = new UserInputConfigurationEvent();

    public RemoteVideoPlayerConfigurationEvent getRemoteVideoPlayerConfigurationEvent() {
        return remoteVideoPlayerConfigurationEvent;
    }

    public void setRemoteVideoPlayerConfigurationEvent(RemoteVideoPlayerConfigurationEvent remoteVideoPlayerConfigurationEvent) {
        this.remoteVideoPlayerConfigurationEvent = remoteVideoPlayerConfigurationEvent;
    }

    public MainModuleConfigurationEvent getMainModuleConfigurationEvent() {
        return mainModuleConfigurationEvent;
    }

    public void setMainModuleConfigurationEvent(MainModuleConfigurationEvent mainModuleConfigurationEvent) {
        this.mainModuleConfigurationEvent = mainModuleConfigurationEvent;
    }

    public UserInputConfigurationEvent getUserInputConfigurationEvent() {
        return userInputConfigurationEvent;
    }

    public void setUserInputConfigurationEvent(UserInputConfigurationEvent userInputConfigurationEvent) {
        this.userInputConfigurationEvent = userInputConfigurationEvent;
    }
}
