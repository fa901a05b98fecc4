package app.rewards;

import android.app.Activity;

import app.db.ChatAction;

import im.twogo.godroid.rewards.optin.EnrolledInRewardsProgrammeDialogActivity;

/**
 * The rewards programme notice the server sends (REWI): perform opens
 * EnrolledInRewardsProgrammeDialogActivity with its title, body and button text.
 */
public final class RewardsInfoMessage extends ChatAction {
    private final String title;
    private final String body;
    private final String buttonText;

    public RewardsInfoMessage(String title, String body, String buttonText) {
        this.title = title;
        this.body = body;
        this.buttonText = buttonText;
    }

    @Override
    public boolean perform(Activity hostActivity) {
        EnrolledInRewardsProgrammeDialogActivity.launcher.start(hostActivity, title, body, buttonText);
        return true;
    }
}
