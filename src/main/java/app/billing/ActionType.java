/*
 * Lists the kinds of purchase action and maps a code string to one of them through the static
 * parser.
 */
package app.billing;

import org.jetbrains.annotations.NotNull;

public enum ActionType {
    PLAY_STORE_BILLING,
    LINK_OPEN,
    COPY_TO_CLIPBOARD,
    SMS;

    private static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    @NotNull
    public static final ActionTypeParser parser = new ActionTypeParser(null);

    public static final class ActionTypeParser {
        private ActionTypeParser() {
        }

        public ActionTypeParser(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final ActionType fromCode(@NotNull String code) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(code, "code");
            if (kotlin.text.StringsKt.contains(code, "0", false)) {
                return ActionType.PLAY_STORE_BILLING;
            }
            if (kotlin.text.StringsKt.contains(code, "1", false)) {
                return ActionType.LINK_OPEN;
            }
            if (kotlin.text.StringsKt.contains(code, "2", false)) {
                return ActionType.COPY_TO_CLIPBOARD;
            }
            throw new IllegalStateException("No enum value for " + code);
        }
    }
}
