package com.zaltaza.camera.smile.user;

import java.util.List;

/**
 * Chain of the user actions: the first one that handles the model ends it.
 */
public class UserActionHelper {
    private final List<UserAction> mUserActions;

    public UserActionHelper(List<UserAction> userActions) {
        mUserActions = userActions;
    }

    public void processAction(UserActionModel userActionModel) {
        for (UserAction userAction : mUserActions) {
            if (userAction.handleAction(userActionModel)) {
                return;
            }
        }
    }
}
