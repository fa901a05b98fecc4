/*
 * Holds named int values for layout sizes, spacing, text sizes, elevations and dialog metrics as
 * public static fields of an abstract class, read as Dimens.name. Like the colour values in this
 * package, the fields are non-final: they are set on class initialization and can be reassigned by
 * any code afterwards.
 */
package app.resources;

public abstract class Dimens {

    /**
     * The room listing card has separate height, elevation and corner radius fields, while the
     * recommended card below has only a height field here.
     */
    public static int RoomListingCardHeight = 2131165204;
    public static int RoomListingCardElevation = 2131165203;
    public static int RoomListingCardCornerRadius = 2131165202;

    public static int RecommendedRoomListingCardHeight = 2131165201;

    /**
     * The emoticon keyboard group gives separate fields for column width, outer padding, padding
     * on each side of a grid item and three top border values, so changing one side leaves the
     * others as declared.
     */
    public static int EmoticonKeyboardColumnWidth = 2131165185;
    public static int EmoticonKeyboardLeftPadding = 2131165190;
    public static int EmoticonKeyboardRightPadding = 2131165191;
    public static int EmoticonKeyboardGridItemPaddingLeft = 2131165187;
    public static int EmoticonKeyboardGridItemPaddingRight = 2131165188;
    public static int EmoticonKeyboardGridItemPaddingTop = 2131165189;
    public static int EmoticonKeyboardGridItemPaddingBottom = 2131165186;
    public static int EmoticonKeyboardTopBorderFirstOffset = 2131165192;
    public static int EmoticonKeyboardTopBorderSecondOffset = 2131165193;
    public static int EmoticonKeyboardTopBorderTotalHeight = 2131165194;
    /**
     * InlineEmoticonHeight and PickerEmoticonHeight are distinct fields, so inline and picker
     * emoticons can be given different sizes.
     */
    public static int InlineEmoticonHeight = 2131165196;
    public static int InlineEmoticonPadding = 2131165197;
    public static int PickerEmoticonHeight = 2131165200;

    public static int TwogoEditTextTouchableAreaLeftPadding = 2131165211;

    public static int MentionsListRowHeight = 2131165199;

    public static int ImageSizeTypeTinyDimensions = 2131165195;
    public static int ActionBarIconDimens = 2131165184;
    public static int RoomMemberListingHeaderViewHeight = 2131165205;
    public static int MentionDrawableSpanCornerRadius = 2131165198;

    /**
     * From here the names switch from PascalCase to snake_case; both kinds are plain static fields
     * read the same way.
     */
    public static int profile_header_background_height = 2131166014;
    public static int quote_image_size = 2131166015;
    public static int max_message_width = 2131165800;
    public static int default_keyboard_height = 2131165308;
    public static int group_chat_bubble_profile_pic = 2131165364;
    public static int signup_profile_pic = 2131166016;
    public static int emoji_reaction_picker_size = 2131165359;
    public static int emoji_reaction_picker_spacing = 2131165360;

    /**
     * Text sizes
     */
    public static int TextSizeTiny = 2131165210;
    public static int TextSizeSmall = 2131165209;
    public static int TextSizeMedium = 2131165208;
    public static int TextSizeLarge = 2131165207;
    public static int TextSizeHuge = 2131165206;

    /**
     * Standard Gaps
     */
    public static int standard_96 = 2131166026;
    public static int standard_80 = 2131166025;
    public static int standard_72 = 2131166023;
    public static int standard_64 = 2131166022;
    public static int standard_48 = 2131166021;
    public static int standard_32 = 2131166019;
    public static int standard_16 = 2131166017;
    public static int standard_8 = 2131166024;
    public static int standard_4 = 2131166020;
    public static int standard_2 = 2131166018;

    /**
     * Elevation values
     */
    public static int standard_elevation = 2131166027;
    public static int standard_toolbar_elevation = 2131166028;

    /**
     * Dialog Dimensions
     */

    public static int twogo_dialog_window_paddingLeft = 2131166046;
    public static int twogo_dialog_window_paddingRight = 2131166047;
    public static int twogo_dialog_window_paddingBottom = 2131166045;
    public static int twogo_dialog_window_paddingTop = 2131166048;
    public static int twogo_dialog_button_height = 2131166037;
    public static int twogo_dialog_title_paddingLeft = 2131166042;
    public static int twogo_dialog_title_paddingRight = 2131166043;
    public static int twogo_dialog_title_paddingTop = 2131166044;
    public static int twogo_dialog_title_paddingBottom = 2131166041;
    public static int twogo_dialog_button_marginTop = 2131166038;
    public static int twogo_dialog_title_divider_height = 2131166039;
    public static int twogo_dialog_title_divider_marginBottom = 2131166040;
}
