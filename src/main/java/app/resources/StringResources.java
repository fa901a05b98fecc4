/*
 * Holds a flat table of named int values, one public static field per entry, grouped by name
 * prefix such as chat_share_, menu_, permission_ and title_activity_. Nothing here computes
 * anything: other code reads a field by name, for example StringResources.general_ok, and uses the
 * int it finds. The fields are not final, so their values are assigned when the class is
 * initialized and a read returns whatever was last stored. In the order shown the values climb,
 * mostly by one per field, and some steps skip numbers.
 */
package app.resources;

/**
 * Declared abstract, so new StringResources() does not compile and the fields are reached through
 * the class name. No constructor is declared, so the compiler supplies a default one, which leaves
 * subclassing possible even though the class holds only static state.
 */
public abstract class StringResources {

    /**
     * Not final, so this is not a compile-time constant. Other classes read the field at run time
     * instead of having the number copied into their own code, and the field cannot be a switch
     * case label, which must be a constant expression. The first read of this or any sibling field
     * initializes the class, which assigns every field in source order.
     */
    public static int action_settings=2131820571;

    /**
     * The active_chats_ pair holds 2131820572 and 2131820573, directly after action_settings at
     * 2131820571.
     */
    public static int active_chats_empty=2131820572;
    public static int active_chats_is_typing=2131820573;

    /**
     * Eight add_friend_ fields hold 2131820574 through 2131820581, one number each. The three
     * loadingdialog fields share a prefix but are separate ints, so changing one leaves the others
     * as they are.
     */
    public static int add_friend_add_friend=2131820574;
    public static int add_friend_add_selected=2131820575;
    public static int add_friend_by_mobile_number=2131820576;
    public static int add_friend_by_username=2131820577;
    public static int add_friend_empty=2131820578;
    public static int add_friend_loadingdialog_message=2131820579;
    public static int add_friend_loadingdialog_title=2131820580;
    public static int add_friend_loadingdialog_title_multiple=2131820581;

    /**
     * The add_phonebook_ pair continues the run at 2131820582 and 2131820583.
     */
    public static int add_phonebook_message=2131820582;
    public static int add_phonebook_title=2131820583;

    /**
     * The airtime_earn_ pair holds 2131820584 and 2131820585.
     */
    public static int airtime_earn_message=2131820584;
    public static int airtime_earn_title=2131820585;

    /**
     * The run skips 2131820586 here: airtime_earn_title holds 2131820585 and app_name holds
     * 2131820587. Code must not derive one field's value by adding one to its neighbour's.
     */
    public static int app_name=2131820587;
    public static int app_rating_unknown_error=2131820588;

    /**
     * Another skip: app_rating_unknown_error holds 2131820588 and this field holds 2131820590, so
     * no field in this class holds 2131820589.
     */
    public static int authentication_error_generic=2131820590;

    public static int banner_ad_explainer_text=2131820591;
    /**
     * The billing_error_ fields hold nine separate values, 2131820592 through 2131820600. Nothing
     * in the numbers ties a field to a kind of failure, so code that picks one per case must name
     * each field directly.
     */
    public static int billing_error_disconnected=2131820592;
    public static int billing_error_ensure_country_supported=2131820593;
    public static int billing_error_ensure_payment_details_up_to_date=2131820594;
    public static int billing_error_ensure_play_store_up_to_date=2131820595;
    public static int billing_error_network_error=2131820596;
    public static int billing_error_no_information=2131820597;
    public static int billing_error_option_missing=2131820598;
    public static int billing_error_purchase_already_owned=2131820599;
    public static int billing_error_unknown=2131820600;
    /**
     * The billing_wallet_ pair ends the billing group at 2131820601 and 2131820602.
     */
    public static int billing_wallet_address_copied=2131820601;
    public static int billing_wallet_clipboard_label=2131820602;

    /**
     * A jump of fourteen: the billing group ends at 2131820602 and camera_capture_close starts at
     * 2131820616, so no field here holds 2131820603 through 2131820615.
     */
    public static int camera_capture_close=2131820616;
    public static int camera_capture_flip=2131820617;
    public static int camera_capture_hint=2131820618;

    /**
     * The change_password_ group spans fifteen fields, 2131820619 to 2131820633: seven error_
     * entries, then the hint_, title_ and toast entries, each with its own value.
     */
    public static int change_password_error_confirm_empty=2131820619;
    public static int change_password_error_confirm_incorrect=2131820620;
    public static int change_password_error_new_empty=2131820621;
    public static int change_password_error_new_incorrect=2131820622;
    public static int change_password_error_new_insecure=2131820623;
    public static int change_password_error_old_empty=2131820624;
    public static int change_password_error_old_incorrect=2131820625;
    /**
     * change_password_error_title (2131820626) sits inside the error_ range, so code that treats
     * the error_ values as a single block would also take in the title.
     */
    public static int change_password_error_title=2131820626;
    public static int change_password_hint_confirm=2131820627;
    public static int change_password_hint_new=2131820628;
    public static int change_password_hint_old=2131820629;
    public static int change_password_title_confirm=2131820630;
    public static int change_password_title_new=2131820631;
    public static int change_password_title_old=2131820632;
    public static int change_password_toast=2131820633;

    /**
     * The run skips three after change_password_toast (2131820633); chat_contact_away_text starts
     * at 2131820637.
     */
    public static int chat_contact_away_text=2131820637;
    public static int chat_contact_last_seen_text=2131820638;
    public static int chat_contact_notFriends_text=2131820639;
    public static int chat_contact_offline_text=2131820640;
    public static int chat_contact_online_text=2131820641;
    /**
     * The reachable placeholder and robot_offline entries share the chat_contact_ prefix with the
     * presence texts but hold their own numbers, 2131820642 and 2131820643.
     */
    public static int chat_contact_reachable_placeholder=2131820642;
    public static int chat_contact_robot_offline=2131820643;
    public static int chat_downloading=2131820644;
    public static int chat_input_text_hint=2131820645;
    public static int chat_is_typing=2131820646;

    /**
     * chat_loading_history and its _none variant are two separate values, 2131820647 and
     * 2131820648.
     */
    public static int chat_loading_history=2131820647;
    public static int chat_loading_history_none=2131820648;
    public static int chat_new_convo_send_message=2131820649;
    public static int chat_new_convo_with=2131820650;

    public static int chat_notifications_not_enabled=2131820651;

    /**
     * The chat_room_ fields run without a skip from 2131820652 to 2131820660.
     */
    public static int chat_room_disconnect_message=2131820652;
    public static int chat_room_disconnect_press_here=2131820653;
    public static int chat_room_idle_kick_message=2131820654;
    public static int chat_room_joining=2131820655;

    /**
     * The four max_ fields, 2131820656 to 2131820659, are plain ints; the field names state a
     * limit, but no limit value is held here.
     */
    public static int chat_room_max_active_rooms_button_replace=2131820656;
    public static int chat_room_max_active_rooms_message=2131820657;
    public static int chat_room_max_active_rooms_title=2131820658;
    public static int chat_room_max_joining_rooms_message=2131820659;
    public static int chat_room_press_back=2131820660;

    /**
     * The chat_share_ block runs with no skip from 2131820661 to 2131820701, so its forty-one
     * fields hold forty-one consecutive values. Audio, file, image and video each have their own
     * declined, failed, offer and sent field, so code for one media kind must not reuse another
     * kind's field.
     */
    public static int chat_share_audio_declined=2131820661;
    public static int chat_share_audio_download_failed=2131820662;
    public static int chat_share_audio_offer=2131820663;
    public static int chat_share_audio_open=2131820664;
    public static int chat_share_audio_recieved_short=2131820665;
    public static int chat_share_audio_send_failed=2131820666;
    public static int chat_share_audio_sent_short=2131820667;

    /**
     * The contact share fields, 2131820668 to 2131820673, have accepted and declined entries where
     * the media kinds have failure entries instead.
     */
    public static int chat_share_contact_accepted=2131820668;
    public static int chat_share_contact_declined=2131820669;
    public static int chat_share_contact_offer=2131820670;
    public static int chat_share_contact_recieved_short=2131820671;
    public static int chat_share_contact_sent=2131820672;
    public static int chat_share_contact_sent_short=2131820673;

    /**
     * Credit fields use two stems, chat_share_credit_ (2131820674 to 2131820676) and
     * chat_share_credits_ (2131820677 and 2131820678). A lookup that joins a suffix onto one stem
     * reaches only one of the two sets.
     */
    public static int chat_share_credit_message=2131820674;
    public static int chat_share_credit_recieved_short=2131820675;
    public static int chat_share_credit_sent_short=2131820676;
    public static int chat_share_credits_accepted=2131820677;
    public static int chat_share_credits_declined=2131820678;
    /**
     * File share fields, 2131820679 to 2131820685, mirror the audio set field for field: declined,
     * download_failed, offer, open, recieved_short, send_failed, sent_short.
     */
    public static int chat_share_file_declined=2131820679;
    public static int chat_share_file_download_failed=2131820680;
    public static int chat_share_file_offer=2131820681;
    public static int chat_share_file_open=2131820682;
    public static int chat_share_file_recieved_short=2131820683;
    public static int chat_share_file_send_failed=2131820684;
    public static int chat_share_file_sent_short=2131820685;
    /**
     * The image set, 2131820686 to 2131820692, has view where the audio, file and video sets have
     * open.
     */
    public static int chat_share_image_declined=2131820686;
    public static int chat_share_image_download_failed=2131820687;
    public static int chat_share_image_offer=2131820688;
    public static int chat_share_image_recieved_short=2131820689;
    public static int chat_share_image_send_failed=2131820690;
    public static int chat_share_image_sent_short=2131820691;
    public static int chat_share_image_view=2131820692;
    /**
     * The video set, 2131820693 to 2131820699, mirrors the audio set, each field seven above its
     * audio counterpart: 2131820661 plus 32 gives 2131820693 for declined. That spacing comes only
     * from the present numbers and must not be relied on.
     */
    public static int chat_share_video_declined=2131820693;
    public static int chat_share_video_download_failed=2131820694;
    public static int chat_share_video_offer=2131820695;
    public static int chat_share_video_open=2131820696;
    public static int chat_share_video_recieved_short=2131820697;
    public static int chat_share_video_send_failed=2131820698;
    public static int chat_share_video_sent_short=2131820699;
    /**
     * Voice notes have only received and sent entries in this block, 2131820700 and 2131820701.
     */
    public static int chat_share_voice_note_received=2131820700;
    public static int chat_share_voice_note_sent=2131820701;

    /**
     * The two chat_unable_ fields hold 2131820702 and 2131820703.
     */
    public static int chat_unable_to_record_voice_note_not_enough_space=2131820702;
    public static int chat_unable_to_start_voice_note_recording=2131820703;
    /**
     * The chat_update_ entries come in full and short_ forms, 2131820704 to 2131820712. A field
     * and its short_ twin are separate values, for example new_status at 2131820708 and
     * short_new_status at 2131820712.
     */
    public static int chat_update_display_name=2131820704;
    public static int chat_update_new_profile_album_pic=2131820705;
    public static int chat_update_new_profile_pic=2131820706;
    public static int chat_update_new_rel_status=2131820707;
    public static int chat_update_new_status=2131820708;
    public static int chat_update_short_new_profile_album_pic=2131820709;
    public static int chat_update_short_new_profile_pic=2131820710;
    public static int chat_update_short_new_rel_status=2131820711;
    public static int chat_update_short_new_status=2131820712;

    /**
     * The chat_voice_note_ fields hold 2131820713 to 2131820717 and are separate from
     * chat_share_voice_note_received and chat_share_voice_note_sent above.
     */
    public static int chat_voice_note_cancelled=2131820713;
    public static int chat_voice_note_declined=2131820714;
    public static int chat_voice_note_default_duration=2131820715;
    public static int chat_voice_note_default_progress=2131820716;
    public static int chat_voice_note_recording_start=2131820717;


    /**
     * After 2131820717 the run skips 2131820718. This pair holds 2131820719 and 2131820720 like
     * any other field, and the next field jumps to 2131820739.
     */
    public static int com_google_firebase_crashlytics_mapping_file_id=2131820719;
    public static int com_google_firebase_crashlytics_version_control_info=2131820720;

    /**
     * The contacts_ group runs from 2131820739 to 2131820757 with no skip. The report_abuse_
     * entries nest inside it, so the contacts_report prefix covers seven fields, 2131820751 to
     * 2131820757.
     */
    public static int contacts_block_user=2131820739;
    public static int contacts_default_contact_group=2131820740;
    public static int contacts_empty=2131820741;
    public static int contacts_move_contact=2131820742;
    public static int contacts_new_group=2131820743;
    public static int contacts_new_group_message=2131820744;
    public static int contacts_pending_contact_group=2131820745;
    public static int contacts_remove=2131820746;
    public static int contacts_remove_contact=2131820747;
    public static int contacts_rename_contact=2131820748;
    public static int contacts_rename_group=2131820749;
    public static int contacts_rename_message=2131820750;
    public static int contacts_report=2131820751;
    public static int contacts_report_abuse=2131820752;
    public static int contacts_report_abuse_message=2131820753;
    public static int contacts_report_abuse_sending=2131820754;
    public static int contacts_report_abuse_title=2131820755;
    public static int contacts_report_abuse_user_is=2131820756;
    public static int contacts_report_choose=2131820757;
    /**
     * The content_ fields hold 2131820758 to 2131820761.
     */
    public static int content_download_image=2131820758;
    public static int content_edit_image=2131820759;
    public static int content_profile_picture=2131820760;
    public static int content_verified_status=2131820761;

    /**
     * The run skips 2131820762; the deactivate_ fields hold 2131820763 to 2131820773, eight
     * account reasons followed by the three dialog entries.
     */
    public static int deactivate_account_expensive=2131820763;
    public static int deactivate_account_multiple_accounts=2131820764;
    public static int deactivate_account_not_useful=2131820765;
    public static int deactivate_account_not_working=2131820766;
    public static int deactivate_account_other=2131820767;
    public static int deactivate_account_privacy=2131820768;
    public static int deactivate_account_temporary=2131820769;
    public static int deactivate_account_unsafe=2131820770;
    public static int deactivate_dialog_button=2131820771;
    public static int deactivate_dialog_message=2131820772;
    public static int deactivate_dialog_title=2131820773;
    /**
     * Despite its name, this field is an int one above deactivate_dialog_title (2131820773); the
     * shown code stores no client id text in it.
     */
    public static int default_web_client_id=2131820774;

    /**
     * The delete_ fields hold 2131820775 to 2131820782. delete_for_everyone and delete_for_me are
     * separate values, 2131820780 and 2131820781.
     */
    public static int delete_dialog_button=2131820775;
    public static int delete_dialog_confirmation_message=2131820776;
    public static int delete_dialog_message=2131820777;
    public static int delete_dialog_title=2131820778;
    public static int delete_failed=2131820779;
    public static int delete_for_everyone=2131820780;
    public static int delete_for_me=2131820781;
    public static int delete_message_title=2131820782;

    /**
     * dynamic_link_share_using holds 2131820783, between the delete_ and edit_ groups.
     */
    public static int dynamic_link_share_using=2131820783;

    /**
     * edit_failed (2131820784) opens the edit_ range that runs unbroken to editing_message at
     * 2131820822.
     */
    public static int edit_failed=2131820784;
    public static int edit_profile_change_language=2131820785;
    public static int edit_profile_change_lf_status=2131820786;
    public static int edit_profile_change_rel_status=2131820787;

    /**
     * Three photo settings, chatRoomJoinPart, chatRoomListing and chatRoomMessage, each have a
     * base field plus notEditable_summary, summary and title variants: twelve values from
     * 2131820788 to 2131820799, four per setting.
     */
    public static int edit_profile_chatRoomJoinPart_userProfilePhotos=2131820788;
    public static int edit_profile_chatRoomJoinPart_userProfilePhotos_notEditable_summary=2131820789;
    public static int edit_profile_chatRoomJoinPart_userProfilePhotos_summary=2131820790;
    public static int edit_profile_chatRoomJoinPart_userProfilePhotos_title=2131820791;
    /**
     * The Listing quartet holds 2131820792 to 2131820795, each four above its JoinPart counterpart
     * (2131820788 plus 4 gives 2131820792). The step comes only from the present numbers, so code
     * must name each field and not add offsets.
     */
    public static int edit_profile_chatRoomListing_userProfilePhotos=2131820792;
    public static int edit_profile_chatRoomListing_userProfilePhotos_notEditable_summary=2131820793;
    public static int edit_profile_chatRoomListing_userProfilePhotos_summary=2131820794;
    public static int edit_profile_chatRoomListing_userProfilePhotos_title=2131820795;
    /**
     * The Message quartet closes the photo settings at 2131820796 to 2131820799.
     */
    public static int edit_profile_chatRoomMessage_userProfilePhotos=2131820796;
    public static int edit_profile_chatRoomMessage_userProfilePhotos_notEditable_summary=2131820797;
    public static int edit_profile_chatRoomMessage_userProfilePhotos_summary=2131820798;
    public static int edit_profile_chatRoomMessage_userProfilePhotos_title=2131820799;

    /**
     * The remaining edit_profile_ fields run from 2131820800 to 2131820820 and cover dialog,
     * progress, success and failure entries as separate values.
     */
    public static int edit_profile_confirmation_dialog_text=2131820800;
    public static int edit_profile_confirmation_dialog_title=2131820801;
    public static int edit_profile_display_name=2131820802;
    public static int edit_profile_display_name_description=2131820803;
    public static int edit_profile_gender=2131820804;
    public static int edit_profile_interrupted_text=2131820805;
    public static int edit_profile_language=2131820806;
    public static int edit_profile_language_placeholder=2131820807;
    public static int edit_profile_no_region_list_text=2131820808;
    public static int edit_profile_no_region_list_title=2131820809;
    public static int edit_profile_progressbar_text=2131820810;
    public static int edit_profile_progressbar_title=2131820811;
    public static int edit_profile_rooms_nick=2131820812;
    public static int edit_profile_rooms_nick_description=2131820813;
    /**
     * The two switch_title fields (2131820814 and 2131820816) are split by
     * rooms_profile_pic_visibility at 2131820815, so the visibility entries are not one contiguous
     * pair.
     */
    public static int edit_profile_rooms_offline_profile_visibility_switch_title=2131820814;
    public static int edit_profile_rooms_profile_pic_visibility=2131820815;
    public static int edit_profile_rooms_profile_pic_visibility_switch_title=2131820816;
    public static int edit_profile_success_text=2131820817;
    public static int edit_profile_success_title=2131820818;
    public static int edit_profile_update_failure_text=2131820819;
    public static int edit_profile_validation_failure_text=2131820820;
    /**
     * edit_status_hint and editing_message hold 2131820821 and 2131820822.
     */
    public static int edit_status_hint=2131820821;
    public static int editing_message=2131820822;

    /**
     * The run skips 2131820823; the error_ group starts at 2131820824.
     */
    public static int error_cannot_read_file_security_exception=2131820824;
    public static int error_fatal_message=2131820825;
    public static int error_file_creation=2131820826;
    public static int error_general_opening_file_failed=2131820827;
    public static int error_general_storage_low_message=2131820828;

    /**
     * Another single skip: error_general_storage_low_message holds 2131820828 and this field holds
     * 2131820830.
     */
    public static int error_image_not_in_gallery=2131820830;
    public static int error_internet_permission_message=2131820831;
    public static int error_internet_permission_title=2131820832;
    public static int error_invalid_image_uri_scheme=2131820833;
    public static int error_memory_low_message=2131820834;
    public static int error_processing_image=2131820835;

    /**
     * The error_share_ pair holds 2131820836 and 2131820837; error_general_storage_low_message and
     * error_storage_full are separate fields with their own numbers.
     */
    public static int error_share_no_sd_message=2131820836;
    public static int error_share_storage_low=2131820837;

    /**
     * The error_ fields continue without a skip from 2131820838 to 2131820855.
     */
    public static int error_sharing=2131820838;
    public static int error_storage_access=2131820839;
    public static int error_storage_full=2131820840;
    public static int error_title=2131820841;
    /**
     * The error_unable_to_ entries, 2131820842 to 2131820851, are eleven separate values, one per
     * failing operation named; nothing here groups them.
     */
    public static int error_unable_to_capture_audio=2131820842;
    public static int error_unable_to_capture_video=2131820843;
    public static int error_unable_to_crop_bitmap=2131820844;
    public static int error_unable_to_get_camera=2131820845;
    public static int error_unable_to_get_gallery=2131820846;
    public static int error_unable_to_open_file=2131820847;
    public static int error_unable_to_open_url=2131820848;
    public static int error_unable_to_play_voice_note=2131820849;
    public static int error_unable_to_preview_image=2131820850;
    public static int error_unable_to_rotate_bitmap=2131820851;
    public static int error_unknown_filename=2131820852;
    public static int error_updating_profile_pic=2131820853;
    public static int error_uploading_image=2131820854;

    public static int error_uri_not_found=2131820855;

    /**
     * After error_uri_not_found (2131820855) the run skips 2131820856.
     */
    public static int external_storage_description=2131820857;

    /**
     * The fab_ fields hold 2131820858 to 2131820860.
     */
    public static int fab_add_friend=2131820858;
    public static int fab_chat_with_friend=2131820859;
    public static int fab_create_private_room=2131820860;

    /**
     * The run skips six after fab_create_private_room (2131820860):
     * file_share_confirmation_dialog_text holds 2131820867.
     */
    public static int file_share_confirmation_dialog_text=2131820867;
    public static int file_share_confirmation_dialog_title=2131820868;
    /**
     * firebase_database_url is an int, 2131820869, in the same run as its neighbours; no URL text
     * is stored here.
     */
    public static int firebase_database_url=2131820869;
    public static int forward_title=2131820870;
    public static int forwarded_label=2131820871;
    public static int friend_profile_vip_message=2131820872;
    public static int friend_profile_vip_message_link_subtext=2131820873;
    /**
     * friend_request_ fields hold 2131820874 to 2131820879, a separate set from the add_friend_
     * and notification_friend_ fields.
     */
    public static int friend_request=2131820874;
    public static int friend_request_paging_unknown_error_could_not_load_more=2131820875;
    public static int friend_request_swiping_left_hint_body=2131820876;
    public static int friend_request_swiping_left_hint_title=2131820877;
    public static int friend_request_swiping_right_hint_body=2131820878;
    public static int friend_request_swiping_right_hint_title=2131820879;
    /**
     * gcm_defaultSenderId is an int, 2131820880, like every field around it; the run then skips
     * 2131820881.
     */
    public static int gcm_defaultSenderId=2131820880;

    /**
     * The general_ group has forty-three fields holding 2131820882 to 2131820924 with no skip.
     */
    public static int general_accept=2131820882;
    public static int general_browse=2131820883;
    public static int general_bullet_point=2131820884;
    public static int general_cancel=2131820885;
    public static int general_close=2131820886;
    public static int general_continue=2131820887;
    public static int general_copy_message_label=2131820888;
    public static int general_decline=2131820889;
    public static int general_description=2131820890;
    public static int general_description_optional=2131820891;
    public static int general_done=2131820892;
    public static int general_error=2131820893;
    /**
     * general_female and general_male are separate values, 2131820894 and 2131820899, with other
     * entries between them.
     */
    public static int general_female=2131820894;
    public static int general_icon=2131820895;
    public static int general_loading=2131820896;
    public static int general_loading_spinner_message=2131820897;
    public static int general_login=2131820898;
    public static int general_male=2131820899;
    public static int general_message_copied=2131820900;
    public static int general_mobile_number=2131820901;
    public static int general_no=2131820902;
    public static int general_no_image=2131820903;
    public static int general_ok=2131820904;
    public static int general_online_offline_image=2131820905;
    public static int general_password=2131820906;
    public static int general_personal_information=2131820907;
    public static int general_private_information=2131820908;
    /**
     * The three general_regex_password_ fields are ints, 2131820909 to 2131820911; no pattern text
     * is held in this class.
     */
    public static int general_regex_password_alphanumeric=2131820909;
    public static int general_regex_password_invalid_alphanumeric=2131820910;
    public static int general_regex_password_numeric=2131820911;
    public static int general_retry=2131820912;
    public static int general_rooms_information=2131820913;
    public static int general_save=2131820914;
    public static int general_select_one=2131820915;
    public static int general_share_list_empty=2131820916;
    public static int general_show_message_again=2131820917;
    public static int general_submit=2131820918;
    public static int general_update=2131820919;
    public static int general_username=2131820920;
    /**
     * general_valid_chars_password_numeric is an int, 2131820921, set apart from the regex
     * entries.
     */
    public static int general_valid_chars_password_numeric=2131820921;
    public static int general_volume_low=2131820922;
    public static int general_warning=2131820923;
    public static int general_yes=2131820924;

    /**
     * gif holds 2131820925; the gif_ fields that follow hold 2131820926 to 2131820932, including
     * two different search hints.
     */
    public static int gif=2131820925;
    public static int gif_klipy_label=2131820926;
    public static int gif_no_results=2131820927;
    public static int gif_powered_by_giphy=2131820928;
    public static int gif_powered_by_klipy=2131820929;
    public static int gif_rate_limited=2131820930;
    public static int gif_search_hint=2131820931;
    public static int gif_search_hint_giphy=2131820932;
    /**
     * The go_credits_ fields hold 2131820933 to 2131820937.
     */
    public static int go_credits_already_owned=2131820933;
    public static int go_credits_connectivity=2131820934;
    public static int go_credits_empty=2131820935;
    public static int go_credits_error=2131820936;
    public static int go_credits_pending=2131820937;
    /**
     * google_api_key, google_app_id and google_crash_reporting_api_key hold the consecutive ints
     * 2131820938 to 2131820940; no key or id text is stored in them.
     */
    public static int google_api_key=2131820938;
    public static int google_app_id=2131820939;

    public static int google_crash_reporting_api_key=2131820940;
    /**
     * The help_ group runs without a skip from 2131820941 to 2131820964.
     */
    public static int help_boost_star_with_gocredits=2131820941;
    public static int help_boost_star_without_gocredits=2131820942;
    public static int help_boost_your_star=2131820943;
    public static int help_current_star=2131820944;
    public static int help_less=2131820945;
    /**
     * The five message status entries (delivered, failed, read, sending, sent) and
     * help_message_indicators are separate ints; the indicators field at 2131820948 sits between
     * failed and read.
     */
    public static int help_message_delivered=2131820946;
    public static int help_message_failed=2131820947;
    public static int help_message_indicators=2131820948;
    public static int help_message_read=2131820949;
    public static int help_message_sending=2131820950;
    public static int help_message_sent=2131820951;
    public static int help_more=2131820952;
    public static int help_next_final_star_achieved=2131820953;
    public static int help_next_star_progress=2131820954;
    /**
     * help_presence_ holds 2131820955 to 2131820959, apart from the presence_ group's values.
     */
    public static int help_presence_away=2131820955;
    public static int help_presence_indicators=2131820956;
    public static int help_presence_offline=2131820957;
    public static int help_presence_online=2131820958;
    public static int help_presence_reachable=2131820959;
    public static int help_room_read_rules=2131820960;
    public static int help_room_rules=2131820961;
    public static int help_star_levels=2131820962;
    public static int help_wap_site=2131820963;
    public static int help_your_star_progress=2131820964;

    /**
     * The run skips 2131820965; the hold_to_record fields hold 2131820966 to 2131820968.
     */
    public static int hold_to_record=2131820966;
    public static int hold_to_record_video=2131820967;
    public static int hold_to_record_voice=2131820968;

    /**
     * The run skips 2131820969; the ignoredRoomUser_ fields hold 2131820970 to 2131820975.
     */
    public static int ignoredRoomUser_confirmUnignoreOperation_message=2131820970;
    public static int ignoredRoomUser_ignore=2131820971;
    public static int ignoredRoomUser_ignoreOperationConfirmed_message=2131820972;
    public static int ignoredRoomUser_unignoreEmpty_message=2131820973;
    public static int ignoredRoomUser_unignoreInstructional_message=2131820974;
    public static int ignoredRoomUser_unignoreOperationConfirmed_message=2131820975;
    /**
     * image_generation_ fields hold 2131820976 to 2131820979.
     */
    public static int image_generation_add_caption_hint=2131820976;
    public static int image_generation_pick_one_image=2131820977;
    public static int image_generation_send=2131820978;
    public static int image_generation_title=2131820979;
    /**
     * image_share_ and image_viewer_ fields follow without a skip, 2131820980 to 2131820986.
     */
    public static int image_share_confirmation_dialog_text=2131820980;
    public static int image_share_confirmation_dialog_title=2131820981;
    public static int image_share_react=2131820982;
    public static int image_share_reply=2131820983;
    public static int image_viewer_no_storage_space=2131820984;
    public static int image_viewer_save=2131820985;
    public static int image_viewer_unable_to_save_image=2131820986;
    /**
     * input_text_ fields hold 2131820987 to 2131820989.
     */
    public static int input_text_error_message=2131820987;
    public static int input_text_error_title=2131820988;
    public static int input_text_hint=2131820989;

    /**
     * invite_profile_ fields hold 2131820990 and 2131820991; the room_invite_profile_ entries
     * further down are separate values.
     */
    public static int invite_profile_report_reasons_message=2131820990;
    public static int invite_profile_report_reasons_note=2131820991;


    /**
     * The run skips 2131820992; live_chat_ fields hold 2131820993 to 2131820996.
     */
    public static int live_chat_failed_to_capture_image=2131820993;
    public static int live_chat_failed_to_capture_image_no_front_facing_camera=2131820994;
    public static int live_chat_failed_to_capture_image_no_permissions=2131820995;
    public static int live_chat_failed_to_send_message_due_to_failed_image_upload=2131820996;


    /**
     * A jump of thirty-eight: live_chat_ ends at 2131820996 and media_capture_camera holds
     * 2131821035, so no field here holds 2131820997 through 2131821034.
     */
    public static int media_capture_camera=2131821035;
    public static int media_capture_delete=2131821036;
    public static int media_capture_gallery=2131821037;
    public static int media_capture_none=2131821038;
    public static int media_capture_processing=2131821039;
    public static int media_capture_select_audio=2131821040;
    public static int media_capture_select_source=2131821041;
    public static int media_capture_select_video=2131821042;

    /**
     * menu_active_chats_ fields hold 2131821043 to 2131821050; pin and unpin are separate values,
     * 2131821047 and 2131821050.
     */
    public static int menu_active_chats_close=2131821043;
    public static int menu_active_chats_delete=2131821044;
    public static int menu_active_chats_delete_confirm_message=2131821045;
    public static int menu_active_chats_delete_confirm_title=2131821046;
    public static int menu_active_chats_pin=2131821047;
    public static int menu_active_chats_rejoin_room=2131821048;
    public static int menu_active_chats_remove_from_chats=2131821049;
    public static int menu_active_chats_unpin=2131821050;
    public static int menu_ad_test_activity=2131821051;

    /**
     * menu_cancel_crop (2131821052) and menu_crop (2131821092) are far apart, so the two crop menu
     * entries do not sit next to each other.
     */
    public static int menu_cancel_crop=2131821052;

    /**
     * The menu_chat_ group has thirty-one fields, 2131821053 to 2131821083, with no skip.
     */
    public static int menu_chat_add_someone=2131821053;
    public static int menu_chat_administrate_group=2131821054;
    public static int menu_chat_ban_user=2131821055;
    public static int menu_chat_chat_wallpaper=2131821056;
    public static int menu_chat_clear=2131821057;
    public static int menu_chat_close_chat=2131821058;
    public static int menu_chat_copy_message=2131821059;
    public static int menu_chat_delete=2131821060;
    public static int menu_chat_dump_conversation=2131821061;
    public static int menu_chat_edit=2131821062;
    public static int menu_chat_invite_friend=2131821063;
    public static int menu_chat_invite_someone=2131821064;
    public static int menu_chat_kick_member=2131821065;
    public static int menu_chat_leave_room=2131821066;
    public static int menu_chat_list_users=2131821067;
    public static int menu_chat_remove_friend=2131821068;
    public static int menu_chat_reply=2131821069;
    public static int menu_chat_report_abuse=2131821070;
    public static int menu_chat_resend_message=2131821071;
    public static int menu_chat_select_messages=2131821072;
    public static int menu_chat_selfie_video=2131821073;
    /**
     * The menu_chat_share_ entries, 2131821074 to 2131821083, are separate from the chat_share_
     * message fields above; changing one set leaves the other as it is.
     */
    public static int menu_chat_share=2131821074;
    public static int menu_chat_share_airtime=2131821075;
    public static int menu_chat_share_audio=2131821076;
    public static int menu_chat_share_credits=2131821077;
    public static int menu_chat_share_file=2131821078;
    public static int menu_chat_share_friend=2131821079;
    public static int menu_chat_share_photo=2131821080;
    public static int menu_chat_share_robot=2131821081;
    public static int menu_chat_share_room=2131821082;
    public static int menu_chat_share_video=2131821083;
    /**
     * menu_contact_profile_chat and the menu_contacts_ entries hold 2131821084 to 2131821091.
     */
    public static int menu_contact_profile_chat=2131821084;
    public static int menu_contacts_add_again=2131821085;
    public static int menu_contacts_move=2131821086;
    public static int menu_contacts_remove_friend=2131821087;
    public static int menu_contacts_remove_group=2131821088;
    public static int menu_contacts_rename_group=2131821089;
    public static int menu_contacts_report=2131821090;
    public static int menu_contacts_view_profile=2131821091;
    public static int menu_crop=2131821092;
    public static int menu_download=2131821093;
    public static int menu_edit_profile_image=2131821094;
    public static int menu_forward=2131821095;
    public static int menu_get_credits=2131821096;
    public static int menu_help=2131821097;
    public static int menu_invite_report=2131821098;
    public static int menu_logout=2131821099;
    public static int menu_my_profile=2131821100;
    public static int menu_network_usage=2131821101;
    public static int menu_news=2131821102;
    public static int menu_private_room_invite=2131821103;
    /**
     * menu_profile_ fields hold 2131821104 to 2131821110.
     */
    public static int menu_profile_change_mobile_number=2131821104;
    public static int menu_profile_change_presence=2131821105;
    public static int menu_profile_change_profile_pic=2131821106;
    public static int menu_profile_edit_profile=2131821107;
    public static int menu_profile_edit_status=2131821108;
    public static int menu_profile_star_information=2131821109;
    public static int menu_profile_verify=2131821110;

    /**
     * The final menu_ fields run to menu_upload_new_image at 2131821121.
     */
    public static int menu_remove_friend_requests=2131821111;
    public static int menu_room_invite_report=2131821112;
    public static int menu_room_mute=2131821113;
    public static int menu_room_unmute=2131821114;
    public static int menu_rooms_info=2131821115;
    public static int menu_rotate_image_left=2131821116;
    public static int menu_rotate_image_right=2131821117;
    public static int menu_search=2131821118;
    public static int menu_search_hint=2131821119;
    public static int menu_settings=2131821120;
    public static int menu_upload_new_image=2131821121;

    /**
     * A jump of sixty-five: menu_upload_new_image holds 2131821121 and new_version_dialog_message
     * holds 2131821187.
     */
    public static int new_version_dialog_message=2131821187;
    public static int new_version_dialog_title=2131821188;
    public static int news_empty_state=2131821189;
    /**
     * The two notification_default_channel_ fields hold 2131821190 and 2131821191.
     */
    public static int notification_default_channel_description=2131821190;
    public static int notification_default_channel_name=2131821191;


    /**
     * The notification_ fields run from 2131821192 to 2131821215 with no skip. The one and
     * multiple variants are separate values, for example friend_accept_title_one at 2131821196 and
     * friend_accept_title_multiple at 2131821195.
     */
    public static int notification_emoticon_event_title=2131821192;
    public static int notification_friend_accept_subtext_multiple=2131821193;
    public static int notification_friend_accept_subtext_one=2131821194;
    public static int notification_friend_accept_title_multiple=2131821195;
    public static int notification_friend_accept_title_one=2131821196;
    public static int notification_friend_request_subtext_multiple=2131821197;
    public static int notification_friend_request_subtext_one=2131821198;
    public static int notification_message_title_multiple_contacts=2131821199;
    public static int notification_multiple_friend_events_title=2131821200;
    public static int notification_private_room_invite_subtext_multiple=2131821201;
    public static int notification_private_room_invite_subtext_one=2131821202;
    /**
     * Share notifications have subtext_ fields for six kinds but title_ fields for seven; only the
     * title set has a credit entry, 2131821211.
     */
    public static int notification_share_subtext_audio=2131821203;
    public static int notification_share_subtext_contact=2131821204;
    public static int notification_share_subtext_file=2131821205;
    public static int notification_share_subtext_photo=2131821206;
    public static int notification_share_subtext_video=2131821207;
    public static int notification_share_subtext_voice_note=2131821208;
    public static int notification_share_title_audio=2131821209;
    public static int notification_share_title_contact=2131821210;
    public static int notification_share_title_credit=2131821211;
    public static int notification_share_title_file=2131821212;
    public static int notification_share_title_photo=2131821213;
    public static int notification_share_title_video=2131821214;
    public static int notification_share_title_voice_note=2131821215;

    /**
     * notifications_not_enabled_notification (2131821216) is separate from
     * chat_notifications_not_enabled (2131820651). The run then jumps eleven, to 2131821228.
     */
    public static int notifications_not_enabled_notification=2131821216;

    /**
     * own_profile_ fields hold 2131821228 to 2131821237.
     */
    public static int own_profile_verified_message=2131821228;
    public static int own_profile_verified_title=2131821229;
    public static int own_profile_verify_attempts_exceeded_message=2131821230;
    public static int own_profile_verify_message=2131821231;
    public static int own_profile_verify_not_supported_message=2131821232;
    public static int own_profile_verify_now_button=2131821233;
    public static int own_profile_verify_title=2131821234;
    public static int own_profile_verify_unknown_error_message=2131821235;
    public static int own_profile_verify_unknown_error_title=2131821236;
    public static int own_profile_vip_message=2131821237;

    /**
     * The run skips five after own_profile_vip_message (2131821237). Each permission feature has a
     * postExplainer and a preExplainer, post one below pre: autoFileShare has post 2131821243 and
     * pre 2131821244.
     */
    public static int permission_autoFileShare_postExplainer=2131821243;
    public static int permission_autoFileShare_preExplainer=2131821244;
    public static int permission_autoVoiceNote_postExplainer=2131821245;
    public static int permission_autoVoiceNote_preExplainer=2131821246;
    public static int permission_buyGoCredits_postExplainer=2131821247;
    public static int permission_buyGoCredits_preExplainer=2131821248;
    public static int permission_downloadFileShare_postExplainer=2131821249;
    public static int permission_downloadFileShare_preExplainer=2131821250;
    public static int permission_fileShare_postExplainer=2131821251;
    public static int permission_fileShare_preExplainer=2131821252;
    public static int permission_liveRoom_postExplainer=2131821253;
    public static int permission_liveRoom_preExplainer=2131821254;
    public static int permission_playVoiceNote_postExplainer=2131821255;
    public static int permission_playVoiceNote_preExplainer=2131821256;
    public static int permission_postNotifications_postExplainer=2131821257;
    public static int permission_postNotifications_preExplainer=2131821258;
    public static int permission_profileImage_postExplainer=2131821259;
    public static int permission_profileImage_preExplainer=2131821260;
    public static int permission_readContacts_postExplainer=2131821261;
    public static int permission_readContacts_preExplainer=2131821262;
    /**
     * roomListingLocation has a third field, postPostExplainer at 2131821264, between its post
     * (2131821263) and pre (2131821265).
     */
    public static int permission_roomListingLocation_postExplainer=2131821263;
    public static int permission_roomListingLocation_postPostExplainer=2131821264;
    public static int permission_roomListingLocation_preExplainer=2131821265;
    public static int permission_saveImage_postExplainer=2131821266;
    public static int permission_saveImage_preExplainer=2131821267;
    /**
     * Fifteen permission_snackbar_ fields hold 2131821268 to 2131821282. Compared with the
     * explainer features, roomListingLocation has no snackbar field, and settings has a snackbar
     * field but no explainer pair.
     */
    public static int permission_snackbar_autoFileShare=2131821268;
    public static int permission_snackbar_autoVoiceNote=2131821269;
    public static int permission_snackbar_buyGoCredits=2131821270;
    public static int permission_snackbar_downloadFileShare=2131821271;
    public static int permission_snackbar_fileShare=2131821272;
    public static int permission_snackbar_liveRoom=2131821273;
    public static int permission_snackbar_playVoiceNote=2131821274;
    public static int permission_snackbar_postNotifications=2131821275;
    public static int permission_snackbar_profileImage=2131821276;
    public static int permission_snackbar_readContacts=2131821277;
    public static int permission_snackbar_saveImage=2131821278;
    public static int permission_snackbar_settings=2131821279;
    public static int permission_snackbar_viewImage=2131821280;
    public static int permission_snackbar_voiceNotes=2131821281;
    public static int permission_snackbar_wallpaper=2131821282;
    /**
     * The viewImage, voiceNotes and wallpaper explainer pairs come after the snackbar block,
     * 2131821283 to 2131821288, so the explainer values are not one contiguous range.
     */
    public static int permission_viewImage_postExplainer=2131821283;
    public static int permission_viewImage_preExplainer=2131821284;
    public static int permission_voiceNotes_postExplainer=2131821285;
    public static int permission_voiceNotes_preExplainer=2131821286;
    public static int permission_wallpaper_postExplainer=2131821287;
    public static int permission_wallpaper_preExplainer=2131821288;
    /**
     * photo and post_purchase_information_share hold 2131821289 and 2131821290.
     */
    public static int photo=2131821289;
    public static int post_purchase_information_share=2131821290;
    /**
     * The pref_ group runs from 2131821291 to 2131821347 with no skip.
     */
    public static int pref_account_settings=2131821291;
    /**
     * pref_auto_download_ holds ten fields, 2131821292 to 2131821301: five media or network
     * toggles, four summary_ variants (2131821295 to 2131821298) and the wifi toggle last.
     */
    public static int pref_auto_download_gifs=2131821292;
    public static int pref_auto_download_mobile=2131821293;
    public static int pref_auto_download_photos=2131821294;
    public static int pref_auto_download_summary_disabled=2131821295;
    public static int pref_auto_download_summary_mobile_only=2131821296;
    public static int pref_auto_download_summary_wifi_only=2131821297;
    public static int pref_auto_download_summary_wifi_or_mobile=2131821298;
    public static int pref_auto_download_videos=2131821299;
    public static int pref_auto_download_voice_notes=2131821300;
    public static int pref_auto_download_wifi=2131821301;
    /**
     * pref_build_time is an int like its neighbours, 2131821302; no time is stored in it.
     */
    public static int pref_build_time=2131821302;
    public static int pref_change_chat_wallpaper=2131821303;
    public static int pref_change_chat_wallpaper_failure_text=2131821304;
    public static int pref_change_chat_wallpaper_sucess_text=2131821305;
    public static int pref_change_chat_wallpaper_summary=2131821306;
    /**
     * pref_change_password (2131821307) is separate from the change_password_ group above.
     */
    public static int pref_change_password=2131821307;
    public static int pref_change_theme_dialog_message=2131821308;
    public static int pref_change_theme_dialog_title=2131821309;
    public static int pref_chat_settings=2131821310;
    public static int pref_deactivate=2131821311;
    public static int pref_deactivate_summary=2131821312;
    public static int pref_delete=2131821313;
    public static int pref_delete_summary=2131821314;
    public static int pref_disable_banner_ads=2131821315;
    public static int pref_disable_banner_ads_summary=2131821316;
    public static int pref_flavour_unavailable=2131821317;
    public static int pref_location_enabled=2131821318;
    public static int pref_location_enabled_summary=2131821319;
    public static int pref_location_settings=2131821320;
    public static int pref_manage_vip_subscription_summary=2131821321;
    public static int pref_manage_vip_subscription_title=2131821322;
    public static int pref_message_times=2131821323;
    public static int pref_notification_settings=2131821324;
    public static int pref_notification_tone=2131821325;
    public static int pref_notification_tone_summary=2131821326;
    /**
     * The press_send_to_enter fields have separate disabled and enabled summaries, 2131821327 and
     * 2131821328, and a title at 2131821329.
     */
    public static int pref_press_send_to_enter_disabled_summary=2131821327;
    public static int pref_press_send_to_enter_enabled_summary=2131821328;
    public static int pref_press_send_to_enter_title=2131821329;
    /**
     * pref_push_ fields hold 2131821330 to 2131821336, one per requirement named.
     */
    public static int pref_push_enabled=2131821330;
    public static int pref_push_enabled_summary=2131821331;
    public static int pref_push_hms_services_required=2131821332;
    public static int pref_push_kitkat_required=2131821333;
    public static int pref_push_no_google_account=2131821334;
    public static int pref_push_not_supported=2131821335;
    public static int pref_push_play_services_required=2131821336;

    /**
     * pref_rooms_ and the remaining pref_ fields run to pref_vibrate_enabled at 2131821347.
     */
    public static int pref_rooms_ignored_title=2131821337;
    public static int pref_rooms_settings=2131821338;
    public static int pref_rooms_title=2131821339;
    public static int pref_show_offline_contacts=2131821340;
    public static int pref_sounds_enabled=2131821341;
    public static int pref_text_colour=2131821342;
    public static int pref_theme_settings=2131821343;
    public static int pref_theme_title=2131821344;
    public static int pref_version_info=2131821345;
    public static int pref_version_unavailable=2131821346;
    public static int pref_vibrate_enabled=2131821347;
    /**
     * presence_ holds 2131821348 to 2131821352, separate from help_presence_ and the chat_contact_
     * texts.
     */
    public static int presence_away=2131821348;
    public static int presence_invite=2131821349;
    public static int presence_offline=2131821350;
    public static int presence_online=2131821351;
    public static int presence_reachable=2131821352;
    /**
     * private_room_ fields hold 2131821353 to 2131821367.
     */
    public static int private_room_add_members=2131821353;
    public static int private_room_creation_already_in_progress=2131821354;
    public static int private_room_creation_no_connection=2131821355;
    public static int private_room_default_name=2131821356;
    public static int private_room_disconnect_message=2131821357;
    public static int private_room_expired_message=2131821358;
    public static int private_room_filter_contacts_hint=2131821359;
    public static int private_room_invite_button=2131821360;
    public static int private_room_invite_contacts_empty=2131821361;
    public static int private_room_invite_contacts_none_selected=2131821362;
    public static int private_room_invite_contacts_online_empty=2131821363;
    public static int private_room_invite_message=2131821364;
    public static int private_room_invite_title=2131821365;
    public static int private_room_name=2131821366;
    public static int private_room_participant_count_out_of=2131821367;
    /**
     * profile_ fields run from 2131821368 to 2131821400 with no skip.
     */
    public static int profile_about_header=2131821368;
    public static int profile_age_headline=2131821369;
    public static int profile_airtime_headline=2131821370;
    public static int profile_album_current_index=2131821371;
    public static int profile_album_image_delete_failed=2131821372;
    public static int profile_compose_invitation_message=2131821373;
    public static int profile_empty_field=2131821374;
    public static int profile_gender_headline=2131821375;
    public static int profile_gocredits_headline=2131821376;
    public static int profile_last_seen_headline=2131821377;
    public static int profile_location_headline=2131821378;
    public static int profile_looking_for_status_headline=2131821379;
    public static int profile_mobile_number_headline=2131821380;
    public static int profile_not_verified_message=2131821381;
    public static int profile_not_verified_title=2131821382;

    /**
     * The two profile_paging_ fields hold 2131821383 and 2131821384, separate from
     * friend_request_paging_unknown_error_could_not_load_more (2131820875).
     */
    public static int profile_paging_no_more_profiles_to_load=2131821383;
    public static int profile_paging_unknown_error_could_not_load_more=2131821384;
    public static int profile_photos_header=2131821385;
    public static int profile_preview=2131821386;
    public static int profile_preview_banner=2131821387;
    public static int profile_relationship_status_headline=2131821388;

    /**
     * profile_report_user_reported_title (2131821389) is separate from
     * room_invite_profile_report_user_reported_title and room_profile_report_user_reported_title
     * further down.
     */
    public static int profile_report_user_reported_title=2131821389;
    public static int profile_rooms_nick_headline=2131821390;
    public static int profile_send_friend_request=2131821391;
    public static int profile_send_friend_request_message=2131821392;
    public static int profile_star_headline=2131821393;
    public static int profile_username_headline=2131821394;
    public static int profile_verified_message=2131821395;
    public static int profile_verified_title=2131821396;
    public static int profile_vip_title=2131821397;
    public static int profile_withdraw_airtime_headline=2131821398;
    public static int profile_years_old=2131821399;
    public static int profile_your_star_progress_headline=2131821400;
    /**
     * project_id is an int, 2131821401, in the same run; no project text is stored here.
     */
    public static int project_id=2131821401;

    /**
     * purchaseCredits_ holds 2131821402 to 2131821404, and purchase_emo_pack_ follows from
     * 2131821405 to 2131821419.
     */
    public static int purchaseCredits_goCreditsScreenRedirectDialog_negativeButton=2131821402;
    public static int purchaseCredits_goCreditsScreenRedirectDialog_positiveButton=2131821403;
    public static int purchaseCredits_goCreditsScreenRedirectDialog_title=2131821404;
    public static int purchase_emo_pack_already_owned=2131821405;
    public static int purchase_emo_pack_confirmation_text=2131821406;
    public static int purchase_emo_pack_confirmation_title=2131821407;
    public static int purchase_emo_pack_cost=2131821408;
    public static int purchase_emo_pack_free=2131821409;
    public static int purchase_emo_pack_interrupted_text=2131821410;
    public static int purchase_emo_pack_interrupted_title=2131821411;
    /**
     * not_enough_gocredits, success and unknown_error each have separate text and title fields, so
     * the dialog title and body for one outcome are two reads.
     */
    public static int purchase_emo_pack_not_enough_gocredits_text=2131821412;
    public static int purchase_emo_pack_not_enough_gocredits_title=2131821413;
    public static int purchase_emo_pack_purchase_text=2131821414;
    public static int purchase_emo_pack_purchasing=2131821415;
    public static int purchase_emo_pack_success_text=2131821416;
    public static int purchase_emo_pack_success_title=2131821417;
    public static int purchase_emo_pack_unknown_error_text=2131821418;
    public static int purchase_emo_pack_unknown_error_title=2131821419;

    /**
     * rateUs_ fields hold 2131821420 to 2131821426.
     */
    public static int rateUs_confirmation_message=2131821420;
    public static int rateUs_confirmation_title=2131821421;
    public static int rateUs_extraFeedback_messageHint=2131821422;
    public static int rateUs_extraFeedback_title=2131821423;
    public static int rateUs_instructional=2131821424;
    public static int rateUs_neverAskAgain=2131821425;
    public static int rateUs_remindMeLater=2131821426;

    /**
     * reactions_ fields hold 2131821427 to 2131821434.
     */
    public static int reactions_change_tip_amount=2131821427;
    public static int reactions_change_tip_amount_error_try_later=2131821428;
    public static int reactions_change_tip_amount_not_joined=2131821429;
    public static int reactions_change_tip_unknown_error=2131821430;
    public static int reactions_enter_new_tip_amount_hint=2131821431;
    public static int reactions_enter_new_tip_amount_instructional=2131821432;
    public static int reactions_enter_new_tip_amount_maximum=2131821433;
    public static int reactions_unknown_error_message=2131821434;

    /**
     * reconnecting_ fields run from 2131821435 to 2131821451. The title and message entries are
     * split by state, and the popup_window_ entries (2131821443 to 2131821450) form a separate
     * set.
     */
    public static int reconnecting_connecting_message=2131821435;
    public static int reconnecting_connecting_title=2131821436;
    public static int reconnecting_disconnected_message=2131821437;
    public static int reconnecting_disconnected_title=2131821438;
    public static int reconnecting_max_failed_attempts_message=2131821439;
    public static int reconnecting_no_network_message=2131821440;
    public static int reconnecting_no_network_title=2131821441;
    public static int reconnecting_poor_heartbeat_title=2131821442;
    public static int reconnecting_popup_window_connected=2131821443;
    public static int reconnecting_popup_window_connecting=2131821444;
    /**
     * The three heartbeat popup entries, general, mobile and wifi, hold 2131821445 to 2131821447.
     */
    public static int reconnecting_popup_window_heartbeat_general=2131821445;
    public static int reconnecting_popup_window_heartbeat_mobile=2131821446;
    public static int reconnecting_popup_window_heartbeat_wifi=2131821447;
    public static int reconnecting_popup_window_max_reconnects=2131821448;
    public static int reconnecting_popup_window_no_network=2131821449;
    public static int reconnecting_popup_window_user_action=2131821450;
    public static int reconnecting_settings_button=2131821451;
    /**
     * recording_mode_ fields hold 2131821452 and 2131821453.
     */
    public static int recording_mode_video=2131821452;
    public static int recording_mode_voice=2131821453;
    /**
     * reportMessages_ holds 2131821454 to 2131821458 and comes before the report_ fields, which
     * start at 2131821459.
     */
    public static int reportMessages_cloning=2131821454;
    public static int reportMessages_harassment=2131821455;
    public static int reportMessages_offensiveMessages=2131821456;
    public static int reportMessages_other=2131821457;
    public static int reportMessages_scamming=2131821458;
    public static int report_abuse_help=2131821459;
    public static int report_abusive=2131821460;
    public static int report_annoying=2131821461;
    public static int report_fake_profile=2131821462;
    public static int report_harassing=2131821463;
    public static int report_hate_speech=2131821464;
    public static int report_insulting_threatening=2131821465;
    public static int report_next=2131821466;

    /**
     * report_none_selected (2131821467) sits amid the report reason fields.
     */
    public static int report_none_selected=2131821467;
    public static int report_offensive_nickname=2131821468;
    public static int report_offensive_photo=2131821469;
    public static int report_offensive_status_or_name=2131821470;
    public static int report_other=2131821471;
    public static int report_pornographic_photo=2131821472;
    public static int report_review_heading=2131821473;
    /**
     * report_scammer_hacker, report_scamming and report_scamming_hacking are three separate
     * values, 2131821474 to 2131821476.
     */
    public static int report_scammer_hacker=2131821474;
    public static int report_scamming=2131821475;
    public static int report_scamming_hacking=2131821476;
    public static int report_sending_offensive_images=2131821477;
    public static int report_sending_porn_images=2131821478;
    public static int report_sexual_content=2131821479;

    /**
     * The report_ fields end at report_wrong_language, 2131821483.
     */
    public static int report_submit=2131821480;
    public static int report_swearing=2131821481;
    public static int report_trying_to_harm_me=2131821482;
    public static int report_wrong_language=2131821483;

    /**
     * reset_password_ fields hold 2131821484 and 2131821485.
     */
    public static int reset_password_message=2131821484;
    public static int reset_password_title=2131821485;

    /**
     * rewards_ fields hold 2131821486 to 2131821491.
     */
    public static int rewards_airtimeSummary_error=2131821486;
    public static int rewards_airtimeSummary_minimumBalance=2131821487;
    public static int rewards_airtimeSummary_withdraw=2131821488;
    public static int rewards_airtimeSummary_yourSummary=2131821489;
    public static int rewards_opt_in_choice_enroll=2131821490;
    public static int rewards_opt_in_introduction_next_button_text=2131821491;

    /**
     * roomBrowser_ fields hold 2131821492 to 2131821495.
     */
    public static int roomBrowser_hint_header=2131821492;
    public static int roomBrowser_searchHint=2131821493;
    public static int roomBrowser_searchResult_Empty=2131821494;
    public static int roomBrowser_sectionHeader_recommended=2131821495;

    /**
     * room_add_cost_ holds three message segments and a title, 2131821496 to 2131821499; each
     * segment is its own field.
     */
    public static int room_add_cost_message_first_segment_free=2131821496;
    public static int room_add_cost_message_second_segment_free=2131821497;
    public static int room_add_cost_message_third_segment_free=2131821498;
    public static int room_add_cost_title=2131821499;
    /**
     * room_feedback_ covers three actions: ban_user (2131821500 to 2131821507), dump_convo
     * (2131821508 to 2131821518) and report_abuse (2131821519 to 2131821526). dump_convo alone has
     * error_user, user_hint and user_message, so it has eleven fields where the others have eight.
     */
    public static int room_feedback_ban_user_error_choose=2131821500;
    public static int room_feedback_ban_user_error_describe=2131821501;
    public static int room_feedback_ban_user_other_hint=2131821502;
    public static int room_feedback_ban_user_other_message=2131821503;
    public static int room_feedback_ban_user_reason_message=2131821504;
    public static int room_feedback_ban_user_send=2131821505;
    public static int room_feedback_ban_user_title=2131821506;
    public static int room_feedback_ban_user_toast=2131821507;
    /**
     * The dump_convo error fields hold 2131821508 to 2131821510, three rather than the two in the
     * other actions.
     */
    public static int room_feedback_dump_convo_error_choose=2131821508;
    public static int room_feedback_dump_convo_error_describe=2131821509;
    public static int room_feedback_dump_convo_error_user=2131821510;
    public static int room_feedback_dump_convo_other_hint=2131821511;
    public static int room_feedback_dump_convo_other_message=2131821512;
    public static int room_feedback_dump_convo_reason_message=2131821513;
    public static int room_feedback_dump_convo_send=2131821514;
    public static int room_feedback_dump_convo_title=2131821515;
    public static int room_feedback_dump_convo_toast=2131821516;
    public static int room_feedback_dump_convo_user_hint=2131821517;
    public static int room_feedback_dump_convo_user_message=2131821518;
    /**
     * The report_abuse feedback fields hold 2131821519 to 2131821526, separate from
     * contacts_report_abuse_ and menu_chat_report_abuse.
     */
    public static int room_feedback_report_abuse_error_choose=2131821519;
    public static int room_feedback_report_abuse_error_describe=2131821520;
    public static int room_feedback_report_abuse_other_hint=2131821521;
    public static int room_feedback_report_abuse_other_message=2131821522;
    public static int room_feedback_report_abuse_reason_message=2131821523;
    public static int room_feedback_report_abuse_send=2131821524;
    public static int room_feedback_report_abuse_title=2131821525;
    public static int room_feedback_report_abuse_toast=2131821526;
    public static int room_friend_invitation_failed_message=2131821527;
    /**
     * room_invite_profile_report_ fields hold 2131821528 to 2131821534, with single_image and
     * multiple_images variants as separate values.
     */
    public static int room_invite_profile_report_reasons_message=2131821528;
    public static int room_invite_profile_report_reasons_message_multiple_images=2131821529;
    public static int room_invite_profile_report_reasons_message_single_image=2131821530;
    public static int room_invite_profile_report_reasons_note=2131821531;
    public static int room_invite_profile_report_user_reported_title=2131821532;
    public static int room_invite_profile_report_user_title=2131821533;
    public static int room_invite_profile_report_user_title_image_only=2131821534;
    public static int room_mention=2131821535;
    public static int room_profile_report_reasons_note=2131821536;
    public static int room_profile_report_user_reported_title=2131821537;
    /**
     * The name mentions milliseconds, but the value 2131821538 is one above the field before it
     * and one below the next, the same step as its neighbours; the shown code gives it no unit of
     * time. The _moderator variant holds 2131821539.
     */
    public static int rooms_decay_time_milliseconds=2131821538;
    public static int rooms_decay_time_milliseconds_moderator=2131821539;
    /**
     * The swiping hint fields hold 2131821540 to 2131821547: title and body for each direction,
     * for invitations and then for profiles.
     */
    public static int rooms_invitation_swiping_left_hint_body=2131821540;
    public static int rooms_invitation_swiping_left_hint_title=2131821541;
    public static int rooms_invitation_swiping_right_hint_body=2131821542;
    public static int rooms_invitation_swiping_right_hint_title=2131821543;
    public static int rooms_profile_swiping_left_hint_body=2131821544;
    public static int rooms_profile_swiping_left_hint_title=2131821545;
    public static int rooms_profile_swiping_right_hint_body=2131821546;
    public static int rooms_profile_swiping_right_hint_title=2131821547;
    /**
     * A jump of eight: the last swiping hint holds 2131821547 and scroll_to_bottom holds
     * 2131821555.
     */
    public static int scroll_to_bottom=2131821555;
    /**
     * search_city_ holds 2131821556 and 2131821557; the run skips 2131821558 before
     * search_no_results.
     */
    public static int search_city_no_results=2131821556;
    public static int search_city_type_something=2131821557;
    public static int search_no_results=2131821559;
    /**
     * The run skips three after search_no_results (2131821559); selfie_video_ fields hold
     * 2131821563 to 2131821569.
     */
    public static int selfie_video=2131821563;
    public static int selfie_video_cancelled=2131821564;
    public static int selfie_video_mute_audio=2131821565;
    public static int selfie_video_mute_failed=2131821566;
    public static int selfie_video_too_short=2131821567;
    public static int selfie_video_unmute_audio=2131821568;
    public static int selfie_video_uploading=2131821569;
    /**
     * send_failed and the share_download_ pair hold 2131821570 to 2131821572.
     */
    public static int send_failed=2131821570;
    public static int share_download_confirmation_dialog_text=2131821571;
    public static int share_download_confirmation_dialog_title=2131821572;

    /**
     * The run skips two; the signup_ group has thirty-one fields, 2131821575 to 2131821605.
     */
    public static int signup_birthday=2131821575;
    public static int signup_country=2131821576;
    /**
     * signup_detail_error_ holds seven separate values, 2131821577 to 2131821583.
     */
    public static int signup_detail_error_birthday=2131821577;
    public static int signup_detail_error_city=2131821578;
    public static int signup_detail_error_firstName=2131821579;
    public static int signup_detail_error_gender=2131821580;
    public static int signup_detail_error_lastName=2131821581;
    public static int signup_detail_error_location=2131821582;
    public static int signup_detail_error_username=2131821583;
    public static int signup_empty_fields_message=2131821584;
    public static int signup_empty_fields_title=2131821585;
    public static int signup_enter_password_message=2131821586;
    public static int signup_enter_pin_for_number=2131821587;
    public static int signup_enter_username_password_message=2131821588;
    public static int signup_fill_in_details=2131821589;
    public static int signup_first_name=2131821590;
    public static int signup_last_name=2131821591;
    public static int signup_location=2131821592;
    public static int signup_mobile=2131821593;
    public static int signup_new_user_instruction=2131821594;
    public static int signup_pick_birthdate_title=2131821595;
    public static int signup_progressbar_message=2131821596;
    public static int signup_progressbar_title=2131821597;
    public static int signup_registration_failed_title=2131821598;
    public static int signup_registration_success_title=2131821599;
    public static int signup_reset_pin=2131821600;
    public static int signup_schooluniversitywork=2131821601;
    public static int signup_select_location=2131821602;
    public static int signup_username=2131821603;
    public static int signup_username_suggestion_message=2131821604;
    public static int signup_username_suggestion_title=2131821605;
    /**
     * slide_to_cancel holds 2131821606; the sms_ fields follow from 2131821607 to 2131821620.
     */
    public static int slide_to_cancel=2131821606;
    public static int sms_codes_get_credits=2131821607;
    public static int sms_codes_get_credits_for_price=2131821608;
    public static int sms_codes_message=2131821609;
    public static int sms_codes_title=2131821610;
    /**
     * The two sms_error_ sets each have a message and title, 2131821611 to 2131821614.
     */
    public static int sms_error_smsicr_message=2131821611;
    public static int sms_error_smsicr_title=2131821612;
    public static int sms_error_smsr_message=2131821613;
    public static int sms_error_smsr_title=2131821614;
    public static int sms_manual_buy=2131821615;
    public static int sms_manual_verify=2131821616;
    public static int sms_verify_message=2131821617;
    public static int sms_verify_request_sent_message=2131821618;
    public static int sms_verify_title=2131821619;
    public static int sms_vip_manual_buy=2131821620;
    /**
     * The star_ fields, 2131821621 to 2131821638, follow name order, so comparing two values
     * orders them as their names sort: star_diamond (2131821623) is below star_novice
     * (2131821631). The numbers carry no level ranking.
     */
    public static int star_amateur=2131821621;
    public static int star_black_diamond=2131821622;
    public static int star_diamond=2131821623;
    public static int star_emerald=2131821624;
    public static int star_enthusiast=2131821625;
    public static int star_expert=2131821626;
    public static int star_leader=2131821627;
    public static int star_master=2131821628;
    public static int star_moderator=2131821629;
    public static int star_moderator_global=2131821630;
    public static int star_novice=2131821631;
    public static int star_professional=2131821632;
    public static int star_ruby=2131821633;
    public static int star_sapphire=2131821634;
    public static int star_senior=2131821635;
    public static int star_staff=2131821636;
    public static int star_ultimate=2131821637;
    public static int star_veteran=2131821638;
    /**
     * The run skips 2131821639; status_error_ holds 2131821640 and 2131821641.
     */
    public static int status_error_message=2131821640;
    public static int status_error_title=2131821641;
    /**
     * storage_ fields hold 2131821642 to 2131821653.
     */
    public static int storage_cannot_read=2131821642;
    public static int storage_empty_folder=2131821643;
    public static int storage_external=2131821644;
    public static int storage_file_too_large=2131821645;
    public static int storage_internal=2131821646;
    public static int storage_mounted=2131821647;
    public static int storage_not_found=2131821648;
    public static int storage_not_mounted=2131821649;
    public static int storage_sd_card=2131821650;
    public static int storage_system_root=2131821651;
    public static int storage_unknown_error=2131821652;
    public static int storage_usb_transfer=2131821653;
    /**
     * store_access_denied, terms_of_service_ and time_check_ hold 2131821654 to 2131821659.
     */
    public static int store_access_denied=2131821654;
    public static int terms_of_service_dialog_message=2131821655;
    public static int terms_of_service_dialog_positive_button=2131821656;
    public static int time_check_button=2131821657;
    public static int time_check_message=2131821658;
    public static int time_check_title=2131821659;
    /**
     * The time_ fields hold 2131821660 to 2131821665; today and yesterday each have a separate
     * _capitalised field.
     */
    public static int time_moments_ago=2131821660;
    public static int time_now=2131821661;
    public static int time_today=2131821662;
    public static int time_today_capitalised=2131821663;
    public static int time_yesterday=2131821664;
    public static int time_yesterday_capitalised=2131821665;
    /**
     * title_actionbar_ holds 2131821666 to 2131821668, then fifty-six title_activity_ fields hold
     * 2131821669 to 2131821724.
     */
    public static int title_actionbar_active_chats=2131821666;
    public static int title_actionbar_contacts=2131821667;
    public static int title_actionbar_rooms_listing=2131821668;
    public static int title_activity_about_rooms=2131821669;
    public static int title_activity_add_friend=2131821670;
    public static int title_activity_camera_capture=2131821671;
    public static int title_activity_change_password=2131821672;
    public static int title_activity_chat=2131821673;
    public static int title_activity_chat_background_crop=2131821674;
    public static int title_activity_choose_language=2131821675;
    public static int title_activity_choose_room=2131821676;
    public static int title_activity_connection=2131821677;
    public static int title_activity_contact_profile=2131821678;
    public static int title_activity_deactivate_account=2131821679;
    public static int title_activity_delete_account=2131821680;
    public static int title_activity_edit_status=2131821681;
    public static int title_activity_emoticon_pack_preview=2131821682;
    public static int title_activity_emoticon_store=2131821683;
    public static int title_activity_file_explorer=2131821684;
    public static int title_activity_friend_request_profiles=2131821685;
    public static int title_activity_gateways=2131821686;
    public static int title_activity_go_credits=2131821687;
    public static int title_activity_group_info=2131821688;
    public static int title_activity_group_invite=2131821689;
    public static int title_activity_help=2131821690;
    public static int title_activity_ignored_room_members=2131821691;
    public static int title_activity_image=2131821692;
    public static int title_activity_image_share_preview=2131821693;
    public static int title_activity_info=2131821694;
    public static int title_activity_input_text=2131821695;
    public static int title_activity_invite_profile=2131821696;
    public static int title_activity_login=2131821697;
    public static int title_activity_media_capture=2131821698;
    public static int title_activity_network_usage=2131821699;
    public static int title_activity_news=2131821700;
    public static int title_activity_phonebook_alert=2131821701;
    public static int title_activity_profile_edit=2131821702;

    /**
     * The title_activity_ run continues at 2131821703 right after profile_edit at 2131821702;
     * there is no skip here.
     */
    public static int title_activity_profile_image_crop=2131821703;
    public static int title_activity_profile_image_thumbnail=2131821704;
    public static int title_activity_report_abuse=2131821705;
    public static int title_activity_report_issue=2131821706;
    public static int title_activity_rewards=2131821707;
    public static int title_activity_room_feedback=2131821708;
    public static int title_activity_room_member_list=2131821709;
    public static int title_activity_room_member_profiles=2131821710;
    public static int title_activity_rooms_profile_edit=2131821711;
    public static int title_activity_search=2131821712;
    public static int title_activity_settings=2131821713;
    public static int title_activity_share=2131821714;
    public static int title_activity_share_image_crop=2131821715;
    public static int title_activity_signup_details=2131821716;
    public static int title_activity_starlevel_info=2131821717;
    public static int title_activity_terms_of_service=2131821718;
    public static int title_activity_twogo_main=2131821719;
    public static int title_activity_user_list=2131821720;
    public static int title_activity_user_profile=2131821721;
    public static int title_activity_verify_mobile_number=2131821722;
    public static int title_activity_video_capture=2131821723;
    public static int title_activity_webview=2131821724;

    /**
     * toast_ fields hold 2131821725 and 2131821726.
     */
    public static int toast_pin_failed=2131821725;
    public static int toast_unpin_a_chat_first=2131821726;
    /**
     * user_list_action_ holds 2131821727 to 2131821729, separate from the menu_chat_ ban, kick and
     * report entries.
     */
    public static int user_list_action_ban_user=2131821727;
    public static int user_list_action_kick_user=2131821728;
    public static int user_list_action_report_abuse=2131821729;
    /**
     * validation_detail_error_ holds six values, 2131821730 to 2131821735.
     */
    public static int validation_detail_error_display_name=2131821730;
    public static int validation_detail_error_lf_status=2131821731;
    public static int validation_detail_error_rel_status=2131821732;
    public static int validation_detail_error_rooms_nick=2131821733;
    public static int validation_detail_error_rooms_preferred_language=2131821734;
    public static int validation_detail_error_rooms_profile_pic_visibility=2131821735;
    /**
     * video holds 2131821736; video_capture_ fields hold 2131821737 and 2131821738.
     */
    public static int video=2131821736;
    public static int video_capture_hint=2131821737;
    public static int video_capture_hint_recording=2131821738;
    /**
     * video_edit_ fields hold 2131821739 to 2131821747; the 480p, 720p and original options are
     * three separate ints.
     */
    public static int video_edit_480p=2131821739;
    public static int video_edit_720p=2131821740;

    public static int video_edit_compressing=2131821741;
    public static int video_edit_failed=2131821742;
    public static int video_edit_original=2131821743;
    public static int video_edit_processing=2131821744;
    public static int video_edit_send_original=2131821745;
    public static int video_edit_send_original_button=2131821746;
    public static int video_edit_trimming=2131821747;
    /**
     * video_too_large and video_too_long hold 2131821748 and 2131821749.
     */
    public static int video_too_large=2131821748;
    public static int video_too_long=2131821749;
    /**
     * vip_ fields hold 2131821750 to 2131821755.
     */
    public static int vip_account_under_review=2131821750;
    public static int vip_mobile_number_verification_needed=2131821751;
    public static int vip_verify_mobile_number=2131821752;
    public static int vip_verify_mobile_number_failed=2131821753;
    public static int vip_verify_mobile_number_input_hint=2131821754;
    public static int vip_verify_mobile_number_receive_sms=2131821755;

    /**
     * The run skips 2131821756; withdraw_airtime_ fields hold 2131821757 to 2131821765, the
     * highest value in the class.
     */
    public static int withdraw_airtime_input_number_hint=2131821757;
    public static int withdraw_airtime_instructional=2131821758;
    public static int withdraw_airtime_mobile_network=2131821759;
    public static int withdraw_airtime_no_network_selected=2131821760;
    public static int withdraw_airtime_title=2131821761;
    public static int withdraw_airtime_withdrawal_error=2131821762;
    public static int withdraw_airtime_withdrawal_success=2131821763;
    public static int withdraw_airtime_withdrawing=2131821764;
    public static int withdraw_airtime_withdrawingToast=2131821765;


}
