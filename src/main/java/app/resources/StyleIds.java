/*
 * Gives each named style or theme a fixed int value through public static, non-final fields, read
 * as StyleIds.name. Values rise strictly down the file from 2131886080 to 2131887328, so no two
 * fields share a value. The 121 fields are spread across 1249 possible values, so most numbers in
 * that range belong to no field. Nothing here is final, so values can be reassigned at run time
 * and cannot be used as switch case labels.
 */
package app.resources;

/**
 * Abstract and holding only static members, so it cannot be instantiated with new; fields are
 * reached through the class name.
 */
public abstract class StyleIds {
    /**
     * The dark and light ActionBar_Solid variants are one apart, at 2131886080 and 2131886081,
     * whereas the DarkTheme and LightTheme families below are 16 apart, so there is no fixed
     * offset between a dark style and its light counterpart.
     */
    public static int ActionBar_Solid_TwogoDark = 2131886080;

    public static int ActionBar_Solid_TwogoLight = 2131886081;

    public static int ActionBarTitleTextStyle_TwogoDark = 2131886082;

    public static int ActionBarTitleTextStyle_TwogoLight = 2131886083;

    public static int ActionMode_Title_TwogoLight = 2131886084;

    public static int ActionMode_TwogoDark = 2131886085;

    public static int ActionMode_TwogoLight = 2131886086;

    /**
     * Skips 2131886087 and 2131886088 after the field above (2131886086).
     */
    public static int AlertDialogButtonStyle_TwogoLight = 2131886089;

    public static int AlertDialogTheme_TwogoLight = 2131886090;

    /**
     * A jump of 286 from the field above, from 2131886090 to 2131886376; nothing in this class
     * holds the 285 values in between.
     */
    public static int BrowserNodeEntry = 2131886376;

    public static int Button_HelpScreenItem = 2131886377;

    public static int ChatInputView = 2131886381;

    public static int ContactEntry = 2131886382;

    public static int ContactGroup = 2131886383;

    /**
     * DarkBaseTheme (2131886384) through DarkTheme_Transluscent (2131886389) each sit exactly 16
     * below the matching Light field, for example DarkTheme 2131886387 + 16 = 2131886403 =
     * LightTheme. This holds for these six pairs only, so look each value up by name.
     */
    public static int DarkBaseTheme = 2131886384;

    public static int DarkCustomDialog = 2131886385;

    public static int DarkSplashScreenTheme = 2131886386;

    public static int DarkTheme = 2131886387;

    public static int DarkTheme_NoActionBar = 2131886388;

    public static int DarkTheme_Transluscent = 2131886389;

    public static int DialogWindowMessage = 2131886390;

    public static int DialogWindowTitle = 2131886391;

    public static int DropDownListView_TwogoDark = 2131886392;

    public static int DropDownListView_TwogoLight = 2131886393;

    public static int EmoEditText = 2131886394;

    public static int EmoticonKeyboardBackspaceButton = 2131886395;

    public static int EmoticonKeyboardEmoticonStoreButton = 2131886396;

    public static int EmoticonKeyboardFooter = 2131886397;

    public static int EmoticonKeyboardTopBorder = 2131886398;

    public static int GoToolbarSubtitleAppearance = 2131886399;

    public static int LightBaseTheme = 2131886400;

    public static int LightCustomDialog = 2131886401;

    public static int LightSplashScreenTheme = 2131886402;

    public static int LightTheme = 2131886403;

    public static int LightTheme_NoActionBar = 2131886404;

    public static int LightTheme_Transluscent = 2131886405;

    public static int ListItemThumbnailImage = 2131886406;

    /**
     * Jumps from 2131886406 to 2131886427, skipping 20 values.
     */
    public static int MenuTextAppearance = 2131886427;

    public static int NotificationText = 2131886428;

    public static int NotificationTitle = 2131886429;

    /**
     * This field (2131886444) is followed by its _Left and _Right variants at +1 and +2; the
     * PrivateChatMessageTime and TextView_PrivateShareDetail families below follow the same base,
     * left, right order.
     */
    public static int PrivateChatBubble = 2131886444;

    public static int PrivateChatBubble_Left = 2131886445;

    public static int PrivateChatBubble_Right = 2131886446;

    public static int PrivateChatDateSeparator = 2131886447;

    public static int PrivateChatList = 2131886448;

    public static int PrivateChatMessageTime = 2131886449;

    public static int PrivateChatMessageTime_Left = 2131886450;

    public static int PrivateChatMessageTime_Right = 2131886451;

    public static int PrivateChatUpdate = 2131886452;

    public static int PrivateMessageView = 2131886453;

    public static int PrivateShareLoadingProgress = 2131886454;

    public static int PrivateSharePlaybackProgress = 2131886455;

    public static int ProfileViewCategory = 2131886456;

    public static int ProfileViewField = 2131886457;

    public static int ProgressBar_Horizontal = 2131886458;

    public static int ProgressBar_TwogoDark = 2131886459;

    public static int ProgressBar_TwogoLight = 2131886460;

    public static int ProgressBarCircular = 2131886461;

    public static int RoomChatMessage = 2131886462;

    public static int RoomServerMessage = 2131886463;

    public static int RoomsNavEntry = 2131886464;

    /**
     * A jump of 18 from RoomsNavEntry (2131886464) to 2131886482.
     */
    public static int SearchViewStyle_TwogoDark = 2131886482;

    public static int SearchViewStyle_TwogoLight = 2131886483;

    public static int SettingsHeader = 2131886484;

    public static int SettingsHeaderSeparator = 2131886485;

    public static int SettingsItem = 2131886486;

    /**
     * The TextAppearance_ fields are far apart: 2131886549, 2131886598 and 2131886604, then
     * 2131886616 to 2131886618 and 2131886672 to 2131886678, so the step between neighbours
     * reaches 54.
     */
    public static int TextAppearance_AdExplainerText = 2131886549;

    public static int TextAppearance_AwayText = 2131886598;

    public static int TextAppearance_ContactGroupName = 2131886604;

    public static int TextAppearance_EmojiReaction = 2131886616;

    public static int TextAppearance_EmptyScreenText = 2131886617;

    public static int TextAppearance_FabTextLabelText = 2131886618;

    public static int TextAppearance_NewsNotification = 2131886672;

    public static int TextAppearance_PrivateChatUpdateDetail = 2131886673;

    public static int TextAppearance_SmallHeaderTextGrey = 2131886674;

    public static int TextAppearance_TwogoLight_Material_CompactMenu = 2131886675;

    public static int TextAppearance_ValidatorInputText = 2131886676;

    public static int TextAppearance_ValidatorInputTextError = 2131886677;

    public static int TextAppearance_ValidatorInputTextWarning = 2131886678;

    public static int TextView_ContactEntryName = 2131886682;

    public static int TextView_ContactEntryStatus = 2131886683;

    public static int TextView_ContactEntryTimestamp = 2131886684;

    public static int TextView_ContactGroupName = 2131886685;

    public static int TextView_EmoPackCost = 2131886686;

    public static int TextView_EmoPackDescription = 2131886687;

    public static int TextView_EmoPackPreviewTitle = 2131886688;

    public static int TextView_HelpScreenCategory = 2131886689;

    public static int TextView_HelpScreenItem = 2131886690;

    public static int TextView_HelpScreenVersionNumber = 2131886691;

    public static int TextView_ItemTextPrimary = 2131886692;

    public static int TextView_ItemTextSecondary = 2131886693;

    public static int TextView_PrivateShareDetail = 2131886694;

    public static int TextView_PrivateShareDetail_Left = 2131886695;

    public static int TextView_PrivateShareDetail_Right = 2131886696;

    public static int TextView_ProfileColumnDetail = 2131886697;

    public static int TextView_ProfileColumnHeadline = 2131886698;

    public static int TextView_ProfileName = 2131886699;

    public static int TextView_ProfileSectionHeader = 2131886700;

    public static int TextView_ProfileStatus = 2131886701;

    public static int TextView_SettingsHeader = 2131886702;

    public static int TextView_SettingsItemSummary = 2131886703;

    public static int TextView_SettingsItemTitle = 2131886704;

    /**
     * A jump of 108 from the field above, from 2131886704 to 2131886812; the next field jumps 115
     * more, to 2131886927.
     */
    public static int Theme_TwogoLight_CompactMenu = 2131886812;

    public static int ToolbarSubtitleAppearance = 2131886927;

    public static int TwogoButton = 2131886928;

    public static int TwogoButton_Footer = 2131886929;

    public static int TwogoCustomDialog = 2131886930;

    public static int TwogoDark_ActionBarTheme = 2131886931;

    public static int TwogoDialog_Spinner = 2131886932;

    public static int TwogoEditText = 2131886933;

    public static int TwogoEditTextSecondary = 2131886934;

    public static int TwogoLight_ActionBarTheme = 2131886935;

    public static int TwogoList = 2131886936;

    public static int TwogoListEntryWithBottomBorder = 2131886937;

    public static int TwogoListStyleDefault = 2131886938;

    public static int TwogoPasswordAlphaEditText = 2131886939;

    public static int TwogoPasswordNumericEditText = 2131886940;

    /**
     * The lowercase fields at the end start 385 above the field before (2131886940 to 2131887325),
     * then run consecutively to 2131887328, the highest value across all four tables here.
     */
    public static int floating_action_button_mini = 2131887325;

    public static int floating_action_button_normal = 2131887326;

    public static int floating_action_text_label = 2131887327;

    public static int profile_edit_divider_line = 2131887328;
}
