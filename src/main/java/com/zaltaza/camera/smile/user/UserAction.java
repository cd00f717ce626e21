package com.zaltaza.camera.smile.user;

/**
 * Something the app may show the user after an action of his (ads, dialogs...).
 */
public interface UserAction {
    /** Returns true when this action handled the user action, so that no later one is tried. */
    boolean handleAction(UserActionModel userActionModel);
}
