/*
 * A chat action holding a context string; performing it opens VipContextualPresentationDialog for
 * that context and reports success. Equality, hashing and toString depend only on the context, so
 * two messages with the same context are equal.
 */
package im.twogo.godroid.vip.promotion;

import android.app.Activity;

import kotlin.jvm.internal.Intrinsics;

import app.db.ChatAction;

public final class VipContextualPresentationMessage extends ChatAction {
    public final String context;

    public VipContextualPresentationMessage(String context) {
        // Rejects a null context; hashCode dereferences the field directly.
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    public boolean perform(Activity hostActivity) {
        Intrinsics.checkNotNullParameter(hostActivity, "hostActivity");
        VipContextualPresentationDialog.launcher.start(hostActivity, this.context);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VipContextualPresentationMessage)) {
            return false;
        }

        VipContextualPresentationMessage that = (VipContextualPresentationMessage) o;
        if (!Intrinsics.areEqual(this.context, that.context)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.context.hashCode();
    }

    @Override
    public String toString() {
        return "VipContextualPresentationMessage(context=" + this.context + ")";
    }
}
