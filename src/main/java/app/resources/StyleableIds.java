/*
 * Holds the index positions and attribute-id arrays for nine view or theme groups: each group has
 * one int[] of attribute ids and a set of int constants whose name shares the array's prefix. Each
 * constant is the position of its attribute's id within that group's array, so a lookup reads
 * GroupName[GroupName_attr]; for example, ImageLoaderView[ImageLoaderView_placeholder] is
 * ImageLoaderView[2], which is 2130969655. The class is abstract and declares only static members,
 * so callers read the fields directly and never build an instance. No field is final, which means
 * none is a compile-time constant and none can be used as a switch case label.
 */
package app.resources;

/**
 * The Styleable Identifiers.
 */
public abstract class StyleableIds {
    /**
     * A field with no initializer takes Java's default of 0, so bubbleCornerLarge is index 0. The
     * four constants 0 to 3 match the four entries of the BubbleClipFrameLayout array, so
     * bubbleSide (3) reads its last entry, 2130968755.
     */
    public static int BubbleClipFrameLayout_bubbleCornerLarge;
    public static int BubbleClipFrameLayout_bubbleCornerSmall = 1;
    public static int BubbleClipFrameLayout_bubbleFullyRounded = 2;
    public static int BubbleClipFrameLayout_bubbleSide = 3;
    /**
     * The seven indices, 0 to 6, line up with the seven-entry ChatRoomClassicMessageView array.
     * android_textSize has no initializer, so it defaults to 0 and points at the array's first
     * entry, 16842901, which is the only entry below the 2130968xxx range.
     */
    public static int ChatRoomClassicMessageView_android_textSize;
    public static int ChatRoomClassicMessageView_defaultTextColour = 1;
    public static int ChatRoomClassicMessageView_extraLineSpace = 2;
    public static int ChatRoomClassicMessageView_messageLeadingMargin = 3;
    public static int ChatRoomClassicMessageView_messageOtherMargin = 4;
    public static int ChatRoomClassicMessageView_nameMarginLeftRight = 5;
    public static int ChatRoomClassicMessageView_nameMarginTopBottom = 6;
    /**
     * This is the only constant for a one-entry array, so the default value of 0 is its whole
     * range.
     */
    public static int EmoticonUpdatingTextView_allowEnlargedEmoticons;
    /**
     * circular defaults to 0; cornerRadius (1) and placeholder (2) follow it, which covers the
     * three-entry ImageLoaderView array.
     */
    public static int ImageLoaderView_circular;
    public static int ImageLoaderView_cornerRadius = 1;
    public static int ImageLoaderView_placeholder = 2;
    /**
     * The 198 TwogoTheme constants run without gaps from 0 (this one, by default) to 197. Their
     * names are sorted alphabetically, and the values climb in the same order because the array
     * entries are stored in ascending numeric order.
     */
    public static int TwogoTheme_actionAddFriendIcon;
    public static int TwogoTheme_actionAudioShareIcon = 1;
    public static int TwogoTheme_actionCancelCropIcon = 2;
    public static int TwogoTheme_actionCopyIcon = 3;
    public static int TwogoTheme_actionCreditShareIcon = 4;
    public static int TwogoTheme_actionCropIcon = 5;
    public static int TwogoTheme_actionDownloadIcon = 6;
    public static int TwogoTheme_actionEditIcon = 7;
    public static int TwogoTheme_actionFileShareIcon = 8;
    public static int TwogoTheme_actionFriendShareIcon = 9;
    public static int TwogoTheme_actionGetGoCreditsIcon = 10;
    public static int TwogoTheme_actionHelpIcon = 11;
    public static int TwogoTheme_actionImageShareIcon = 12;
    public static int TwogoTheme_actionLogoutIcon = 13;
    public static int TwogoTheme_actionMessageFriendIcon = 14;
    public static int TwogoTheme_actionOverflowIcon = 15;
    public static int TwogoTheme_actionPhotoIcon = 16;
    public static int TwogoTheme_actionProfileIcon = 17;
    public static int TwogoTheme_actionResendIcon = 18;
    public static int TwogoTheme_actionRotateRightIcon = 19;
    public static int TwogoTheme_actionSearchIcon = 20;
    public static int TwogoTheme_actionSettingsIcon = 21;
    public static int TwogoTheme_actionShareGenericIcon = 22;
    public static int TwogoTheme_actionShareIcon = 23;
    public static int TwogoTheme_actionStarLevelIcon = 24;
    public static int TwogoTheme_actionVideoShareIcon = 25;
    public static int TwogoTheme_addFriendAddressBookButton = 26;
    public static int TwogoTheme_addFriendDetailTextColour = 27;
    public static int TwogoTheme_addFriendDividerColour = 28;
    public static int TwogoTheme_addFriendMeetSomeoneButton = 29;
    public static int TwogoTheme_addFriendMobileNumberButton = 30;
    public static int TwogoTheme_addFriendUsernameButton = 31;
    /**
     * The TwogoTheme indices keep their one-to-one match with the array only while both lists stay
     * the same length. If an entry is inserted into the array, every constant after that position
     * has to be renumbered, or it will read the id next to the one it names.
     */
    public static int TwogoTheme_buttonSelector = 32;
    public static int TwogoTheme_buttonTextColour = 33;
    public static int TwogoTheme_chatBubbleSelectorLeft = 34;
    public static int TwogoTheme_chatBubbleSelectorRight = 35;
    public static int TwogoTheme_chatBubbleTextColorLeft = 36;
    public static int TwogoTheme_chatBubbleTextColorRight = 37;
    public static int TwogoTheme_chatInputEditTextBackground = 38;
    public static int TwogoTheme_chatInputViewCameraButton = 39;
    public static int TwogoTheme_chatInputViewGifButton = 40;
    public static int TwogoTheme_chatInputViewRecordAreaDefaultColour = 41;
    public static int TwogoTheme_chatInputViewRecordButton = 42;
    public static int TwogoTheme_chatInputViewSendButton = 43;
    public static int TwogoTheme_chatInputViewSolidBackground = 44;
    public static int TwogoTheme_chatInputViewVideoRecordButton = 45;
    public static int TwogoTheme_chatItemBackground = 46;
    public static int TwogoTheme_chatLinkColor = 47;
    public static int TwogoTheme_chatShareAudioIcon = 48;
    public static int TwogoTheme_chatShareCreditsIcon = 49;
    public static int TwogoTheme_chatShareFileIcon = 50;
    public static int TwogoTheme_chatShareFriendIcon = 51;
    public static int TwogoTheme_chatShareImageIcon = 52;
    public static int TwogoTheme_chatShareVideoIcon = 53;
    public static int TwogoTheme_chatShareVoiceNoteDefaultIcon = 54;
    public static int TwogoTheme_chatShareVoiceNoteDownloadIcon = 55;
    public static int TwogoTheme_chatShareVoiceNotePauseIcon = 56;
    public static int TwogoTheme_chatShareVoiceNotePlayIcon = 57;
    public static int TwogoTheme_chatUpdateBackground = 58;
    public static int TwogoTheme_chatUpdateFillBackground = 59;
    public static int TwogoTheme_chatUpdateFriendRequestIcon = 60;
    public static int TwogoTheme_chatUpdateMessageOfflineIcon = 61;
    public static int TwogoTheme_chatUpdateMessageOnlineIcon = 62;
    public static int TwogoTheme_chatUpdateProfileImageOfflineIcon = 63;
    public static int TwogoTheme_chatUpdateProfileImageOnlineIcon = 64;
    public static int TwogoTheme_chatUpdateRelationshipOfflineIcon = 65;
    public static int TwogoTheme_chatUpdateRelationshipOnlineIcon = 66;
    public static int TwogoTheme_chatUpdateStatusOfflineIcon = 67;
    public static int TwogoTheme_chatUpdateStatusOnlineIcon = 68;
    public static int TwogoTheme_chatUpdateTextColour = 69;
    public static int TwogoTheme_circularProgressBar = 70;
    public static int TwogoTheme_circularProgressBarIndeterminate = 71;
    /**
     * For example, colorAccent is 72, which is the first entry of the tenth row of the TwogoTheme
     * array (rows hold eight entries, and 9 × 8 = 72), so it reads 2130968904.
     */
    public static int TwogoTheme_colorAccent = 72;
    public static int TwogoTheme_colorAccentSecondary = 73;
    public static int TwogoTheme_colorAccentSecondaryText = 74;
    public static int TwogoTheme_colorAccentText = 75;
    public static int TwogoTheme_colorChatShareActionTint = 76;
    public static int TwogoTheme_colorDisabledBackground = 77;
    public static int TwogoTheme_colorDisabledBorder = 78;
    public static int TwogoTheme_colorDivider = 79;
    public static int TwogoTheme_colorPrimary = 80;
    public static int TwogoTheme_colorPrimaryDark = 81;
    public static int TwogoTheme_colorPrimaryLight = 82;
    public static int TwogoTheme_colorPrimaryLightText = 83;
    public static int TwogoTheme_colorPrimaryText = 84;
    public static int TwogoTheme_colorProfileEditDivider = 85;
    public static int TwogoTheme_colorSecondary = 86;
    public static int TwogoTheme_colorSurface = 87;
    public static int TwogoTheme_colorTextDisabled = 88;
    public static int TwogoTheme_colorTextHintPrimary = 89;
    public static int TwogoTheme_colorTextHintSecondary = 90;
    public static int TwogoTheme_contactEntryBackgroundStyle = 91;
    public static int TwogoTheme_contactGroupBackgroundStyle = 92;
    public static int TwogoTheme_defaultListSelector = 93;
    public static int TwogoTheme_dialogBackground = 94;
    public static int TwogoTheme_disabledColorPrimary = 95;
    public static int TwogoTheme_disabledColorSecondary = 96;
    public static int TwogoTheme_editTextSelector = 97;
    public static int TwogoTheme_emoEditTextEmoticonSelected = 98;
    public static int TwogoTheme_emoEditTextEmoticonUnselected = 99;
    public static int TwogoTheme_emoEditTextKeyboardSelected = 100;
    public static int TwogoTheme_emoEditTextKeyboardUnselected = 101;
    public static int TwogoTheme_emoticonKeyboardBackspaceButtonPressedIcon = 102;
    public static int TwogoTheme_emoticonKeyboardBackspaceButtonUnpressedIcon = 103;
    public static int TwogoTheme_emoticonKeyboardBorderTop = 104;
    public static int TwogoTheme_emoticonKeyboardEmoticonStoreButtonSelector = 105;
    public static int TwogoTheme_emptyScreenActiveChatsIcon = 106;
    public static int TwogoTheme_emptyScreenContactsIcon = 107;
    public static int TwogoTheme_emptyScreenContactsTextIcon = 108;
    public static int TwogoTheme_emptyScreenGoCredits = 109;
    public static int TwogoTheme_emptyScreenPhonebook = 110;
    public static int TwogoTheme_emptyScreenRoomsIcon = 111;
    public static int TwogoTheme_fabFadeOutBackground = 112;
    public static int TwogoTheme_fabTextLabelBackground = 113;
    public static int TwogoTheme_fileExplorerExternalStorage = 114;
    public static int TwogoTheme_fileExplorerFolder = 115;
    public static int TwogoTheme_fileExplorerInternalStorage = 116;
    public static int TwogoTheme_floatingDateHeaderBg = 117;
    public static int TwogoTheme_genderlessAvatarLarge = 118;
    public static int TwogoTheme_genderlessAvatarThumbnail = 119;
    public static int TwogoTheme_goCreditsIcon = 120;
    public static int TwogoTheme_gridViewItemBackground = 121;
    public static int TwogoTheme_groupArrowCollapse = 122;
    public static int TwogoTheme_groupArrowCollapseInverted = 123;
    public static int TwogoTheme_groupArrowExpand = 124;
    public static int TwogoTheme_groupArrowExpandInverted = 125;
    public static int TwogoTheme_itemFocusedBackgroundColour = 126;
    /**
     * Two constants here show a lookup in practice: itemPressedBackgroundColour (127) selects the
     * last entry of row 16 (15 × 8 + 7), 2130969118, and itemSelectedBackgroundColour (128)
     * selects the first entry of row 17, 2130969169.
     */
    public static int TwogoTheme_itemPressedBackgroundColour = 127;
    public static int TwogoTheme_itemSelectedBackgroundColour = 128;
    public static int TwogoTheme_linkPreviewCardBg = 129;
    public static int TwogoTheme_mediaLoadingScrim = 130;
    public static int TwogoTheme_menuPhotoFromCameraIcon = 131;
    public static int TwogoTheme_menuPhotoFromGalleryIcon = 132;
    public static int TwogoTheme_menuSelfieVideoIcon = 133;
    public static int TwogoTheme_menuVideoFromCameraIcon = 134;
    public static int TwogoTheme_menuVideoFromGalleryIcon = 135;
    public static int TwogoTheme_navigationDrawerIconTintColour = 136;
    public static int TwogoTheme_newsItemIcon = 137;
    public static int TwogoTheme_playBillingIcon = 138;
    public static int TwogoTheme_playBillingNewIcon = 139;
    public static int TwogoTheme_poweredByGiphy = 140;
    public static int TwogoTheme_profileAlbumImageAddNewIcon = 141;
    public static int TwogoTheme_profileAlbumImageFailedIcon = 142;
    public static int TwogoTheme_profileAlbumImagePlaceholderIcon = 143;
    public static int TwogoTheme_profileLeftButtonSelector = 144;
    public static int TwogoTheme_profileLeftRightButtonIconTint = 145;
    public static int TwogoTheme_profileRightButtonSelector = 146;
    public static int TwogoTheme_roomChatPrivateActiveIcon = 147;
    public static int TwogoTheme_roomChatPrivateDisconnectedIcon = 148;
    public static int TwogoTheme_roomChatPrivateInviteIcon = 149;
    public static int TwogoTheme_roomGroupActiveIcon = 150;
    public static int TwogoTheme_roomGroupActiveInvertedIcon = 151;
    public static int TwogoTheme_roomGroupDefaultIcon = 152;
    public static int TwogoTheme_roomGroupDefaultInvertedIcon = 153;
    public static int TwogoTheme_roomListItemBackground = 154;
    public static int TwogoTheme_roomListingFadeOverlay = 155;
    public static int TwogoTheme_roomListingTextPrimary = 156;
    public static int TwogoTheme_roomListingTextSecondary = 157;
    public static int TwogoTheme_roomListingTextShadowColor = 158;
    public static int TwogoTheme_roomListingTextShadowRadius = 159;
    public static int TwogoTheme_roomTopicBackground = 160;
    public static int TwogoTheme_roomTopicIconTint = 161;
    public static int TwogoTheme_roomTopicText = 162;
    public static int TwogoTheme_screenIconTint = 163;
    public static int TwogoTheme_sendButtonBackground = 164;
    public static int TwogoTheme_settingsItemSummarySelector = 165;
    public static int TwogoTheme_settingsItemTitleSelector = 166;
    public static int TwogoTheme_splashScreenBackground = 167;
    public static int TwogoTheme_splashScreenLogoIcon = 168;
    public static int TwogoTheme_splashScreenText = 169;
    public static int TwogoTheme_starLevelProgressBar = 170;
    public static int TwogoTheme_tabChatsIcon = 171;
    public static int TwogoTheme_tabFriendsIcon = 172;
    public static int TwogoTheme_tabRoomsIcon = 173;
    public static int TwogoTheme_tabSelector = 174;
    public static int TwogoTheme_textColourStateList = 175;
    public static int TwogoTheme_textColourStateListSecondary = 176;
    public static int TwogoTheme_titleBarIcon = 177;
    public static int TwogoTheme_typingIndicatorDotColor = 178;
    public static int TwogoTheme_unreadCountBadge = 179;
    public static int TwogoTheme_upgradePackageIcon = 180;
    public static int TwogoTheme_validatorAvatar = 181;
    public static int TwogoTheme_validatorBirthday = 182;
    public static int TwogoTheme_validatorCountry = 183;
    public static int TwogoTheme_validatorLocation = 184;
    public static int TwogoTheme_validatorLookingFor = 185;
    public static int TwogoTheme_validatorMobile = 186;
    public static int TwogoTheme_validatorPassword = 187;
    public static int TwogoTheme_validatorRelationship = 188;
    public static int TwogoTheme_validatorWork = 189;
    public static int TwogoTheme_voiceNotePauseIcon = 190;
    public static int TwogoTheme_voiceNotePlayIcon = 191;
    public static int TwogoTheme_waveformPlayedColor = 192;
    public static int TwogoTheme_waveformUnplayedColor = 193;
    public static int TwogoTheme_webProgressBar = 194;
    public static int TwogoTheme_windowBackgroundPrimaryText = 195;
    public static int TwogoTheme_windowBackgroundSecondaryText = 196;
    /**
     * 197 is the highest TwogoTheme index. The array's last row holds six entries after 24 full
     * rows of eight, for a total of 198, so 197 addresses its final entry, 2130970076.
     */
    public static int TwogoTheme_windowBackgroundTertiaryText = 197;
    /**
     * Declarations follow alphabetical name order, but ValidatorView indices follow the order of
     * the array, which is ascending by value. As a result, the nine android_-prefixed attributes
     * take positions 0 to 8 in a different sequence from the one listed here, and the remaining
     * names take 9 to 14.
     */
    public static int ValidatorView_android_contentDescription = 8;
    public static int ValidatorView_android_digits = 4;
    /**
     * hint (1) reads 16843088, the second entry of ValidatorView.
     */
    public static int ValidatorView_android_hint = 1;
    public static int ValidatorView_android_imeActionLabel = 7;
    public static int ValidatorView_android_imeOptions = 6;
    public static int ValidatorView_android_inputType = 5;
    public static int ValidatorView_android_maxLength = 3;
    public static int ValidatorView_android_password = 2;
    /**
     * typeface has no initializer, so it defaults to 0 and takes the first ValidatorView entry,
     * 16842902, which is the smallest value in that array.
     */
    public static int ValidatorView_android_typeface;
    /**
     * fieldName (9) is the first index past the android_-prefixed block; it reads 2130969177, the
     * tenth entry.
     */
    public static int ValidatorView_fieldName = 9;
    public static int ValidatorView_inTextDrawableLeft = 10;
    public static int ValidatorView_inTextDrawablePadding = 11;
    public static int ValidatorView_spinnerTitle = 12;
    public static int ValidatorView_switchTitle = 13;
    /**
     * validationType (14) is the top index of the fifteen-entry ValidatorView array and reads its
     * last value, 2130970039.
     */
    public static int ValidatorView_validationType = 14;
    /**
     * Both zoom placeholders default to 0, the only valid index into their one-entry arrays.
     */
    public static int ZoomImageLoaderView_placeholder;
    public static int ZoomLoaderView_placeholder;
    /**
     * Four attribute ids in ascending order; positions 0 to 3 are read through the
     * BubbleClipFrameLayout_ constants declared above.
     */
    public static int[] BubbleClipFrameLayout = {2130968752, 2130968753, 2130968754, 2130968755};
    /**
     * Entry order here fixes the meaning of each ChatRoomClassicMessageView_ index; swapping two
     * values would silently swap the attributes that two constants read.
     */
    public static int[] ChatRoomClassicMessageView = {
            16842901, 2130969052, 2130969159,
            2130969543, 2130969544, 2130969604, 2130969605};
    /**
     * A single id, read at index 0 through EmoticonUpdatingTextView_allowEnlargedEmoticons.
     */
    public static int[] EmoticonUpdatingTextView = {2130968658};
    /**
     * Its third entry, 2130969655, also appears as the only entry of ZoomImageLoaderView and
     * ZoomLoaderView, so all three placeholder constants end up at the same id value even though
     * their index values are 2, 0 and 0.
     */
    public static int[] ImageLoaderView = {2130968869, 2130969015, 2130969655};
    /**
     * The array has 198 entries in strictly ascending order, one for each TwogoTheme_ constant.
     * Its length must stay equal to the number of those constants, and index i must hold the id of
     * the i-th name in alphabetical order, for example 0 for actionAddFriendIcon and 25 for
     * actionVideoShareIcon, which reads 2130968638.
     */
    public static int[] TwogoTheme = {
            2130968578, 2130968579, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968598,
            2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968605, 2130968608, 2130968625,
            2130968627, 2130968628, 2130968630, 2130968631, 2130968632, 2130968633, 2130968634, 2130968635,
            2130968636, 2130968638, 2130968646, 2130968647, 2130968648, 2130968649, 2130968650, 2130968651,
            2130968768, 2130968772, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801,
            2130968802, 2130968803, 2130968804, 2130968805, 2130968806, 2130968807, 2130968808, 2130968809,
            2130968810, 2130968811, 2130968812, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817,
            2130968818, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130968825,
            2130968826, 2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130968870, 2130968871,
            2130968904, 2130968905, 2130968906, 2130968907, 2130968910, 2130968915, 2130968916, 2130968917,
            2130968943, 2130968945, 2130968949, 2130968950, 2130968952, 2130968954, 2130968956, 2130968961,
            2130968976, 2130968977, 2130968978, 2130968988, 2130968989, 2130969047, 2130969056, 2130969060,
            2130969061, 2130969097, 2130969103, 2130969104, 2130969105, 2130969106, 2130969109, 2130969110,
            2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118,
            2130969169, 2130969171, 2130969178, 2130969179, 2130969180, 2130969199, 2130969237, 2130969238,
            2130969240, 2130969242, 2130969254, 2130969255, 2130969256, 2130969257, 2130969319, 2130969330,
            2130969332, 2130969450, 2130969534, 2130969538, 2130969539, 2130969540, 2130969541, 2130969542,
            2130969607, 2130969616, 2130969660, 2130969661, 2130969667, 2130969673, 2130969674, 2130969675,
            2130969676, 2130969677, 2130969678, 2130969704, 2130969705, 2130969706, 2130969707, 2130969708,
            2130969709, 2130969710, 2130969711, 2130969712, 2130969713, 2130969714, 2130969715, 2130969716,
            2130969717, 2130969718, 2130969719, 2130969727, 2130969740, 2130969742, 2130969743, 2130969789,
            2130969790, 2130969791, 2130969802, 2130969847, 2130969849, 2130969870, 2130969874, 2130969928,
            2130969929, 2130969980, 2130970032, 2130970033, 2130970035, 2130970040, 2130970041, 2130970042,
            2130970043, 2130970044, 2130970045, 2130970046, 2130970047, 2130970048, 2130970059, 2130970060,
            2130970068, 2130970069, 2130970070, 2130970074, 2130970075, 2130970076};
    /**
     * Fifteen ids in ascending order: the first nine are the smaller values, reached by the
     * android_-prefixed ValidatorView indices 0 to 8, and the last six are reached by indices 9 to
     * 14.
     */
    public static int[] ValidatorView = {
            16842902, 16843088, 16843100, 16843104, 16843110, 16843296, 16843364,
            16843365, 16843379, 2130969177, 2130969300, 2130969301, 2130969788, 2130969845, 2130970039};
    /**
     * This array and ZoomLoaderView at the next line hold identical contents, but they are
     * separate array objects, so writing into one leaves the other unchanged.
     */
    public static int[] ZoomImageLoaderView = {2130969655};
    /**
     * Read only at index 0 through ZoomLoaderView_placeholder; its single entry matches
     * ImageLoaderView[ImageLoaderView_placeholder].
     */
    public static int[] ZoomLoaderView = {2130969655};
}
