package com.lenovo.lps.cloud.sync.row;

public final class R {
    public static final class string {
        public static final int common_save_flow_same_app=0x7f0701d0;
        public static final int confirm=0x7f0701d1;
        public static final int confirm_with_space=0x7f0701d2;
        public static final int contact_backup=0x7f0701d3;
        public static final int contact_backup_failed=0x7f0701d4;
        public static final int contact_backup_nochange=0x7f0701d5;
        public static final int contact_backup_success=0x7f0701d6;
        public static final int contact_cloud_no_change=0x7f0701d7;
        public static final int contact_flag_add=0x7f0701d8;
        public static final int contact_flag_cloud=0x7f0701d9;
        public static final int contact_flag_del=0x7f0701da;
        public static final int contact_flag_local=0x7f0701db;
        public static final int contact_flag_modif=0x7f0701dc;
        public static final int contact_last_backup_time_string=0x7f0701dd;
        public static final int contact_last_restore_time_string=0x7f0701de;
        public static final int contact_local_no_change=0x7f0701df;
        public static final int contact_no_backup_increment=0x7f0701e0;
        public static final int contact_no_recovery=0x7f0701e1;
        public static final int contact_no_recovery_increment=0x7f0701e2;
        public static final int contact_number_cloud=0x7f0701e3;
        public static final int contact_number_local=0x7f0701e4;
        public static final int contact_number_sim=0x7f0701e5;
        public static final int contact_po_no_name=0x7f0701e6;
        public static final int contact_preview_button_backup=0x7f0701e7;
        public static final int contact_preview_button_restore=0x7f0701e8;
        public static final int contact_preview_cloud_des=0x7f0701e9;
        public static final int contact_preview_local_des=0x7f0701ea;
        public static final int contact_preview_title=0x7f0701eb;
        public static final int contact_recovery=0x7f0701ec;
        public static final int contact_restore_failed=0x7f0701ed;
        public static final int contact_restore_nochange=0x7f0701ee;
        public static final int contact_restore_success=0x7f0701ef;
        public static final int contact_sim_import_doing=0x7f0701f0;
        public static final int contact_sim_import_success=0x7f0701f1;
        public static final int contact_sim_list_count=0x7f0701f2;
        public static final int contact_sim_list_title=0x7f0701f3;
        public static final int contact_sim_no_contact=0x7f0701f4;
        public static final int contact_sync_doing=0x7f0701f5;
        public static final int contact_sync_finish_succes_tips=0x7f0701f6;
        public static final int contact_sync_msg_tip_backup=0x7f0701f7;
        public static final int contact_sync_msg_tip_end=0x7f0701f8;
        public static final int contact_sync_msg_tip_restore=0x7f0701f9;
        public static final int contact_sync_msg_tip_title=0x7f0701fa;
        public static final int contact_sync_state_backup=0x7f0701fb;
        public static final int contact_sync_state_backup_blank=0x7f0701fc;
        public static final int contact_sync_state_backup_tips=0x7f0701fd;
        public static final int contact_sync_state_restore=0x7f0701fe;
        public static final int contact_sync_state_restore_blank=0x7f0701ff;
        public static final int contact_sync_tips_wx=0x7f070200;
        public static final int contact_sync_verify_error=0x7f070201;
        public static final int contact_syncing_tips_backup=0x7f070202;
        public static final int contact_syncing_tips_restore=0x7f070203;
        public static final int contact_text=0x7f070204;
        public static final int contact_text_with_colon=0x7f070205;
        public static final int continue_backup_other=0x7f070206;
        public static final int continue_restore_other=0x7f070207;
        public static final int cur_version=0x7f070208;
        public static final int del_more_tips_content=0x7f070209;
        public static final int del_more_tips_go_recycle_bin=0x7f07020a;
        public static final int del_more_tips_go_sync=0x7f07020b;
        public static final int delete_backup_history=0x7f07020c;
        public static final int delete_note=0x7f07020d;
        public static final int deleted=0x7f07020e;
        public static final int deleting_cloud_data=0x7f07020f;
        public static final int dialog_authorization_error_message=0x7f070210;
        public static final int dialog_authorization_error_title=0x7f070211;
        public static final int dialog_backup_finish_title=0x7f070212;
        public static final int dialog_button_show_cloud=0x7f070213;
        public static final int dialog_button_show_contact=0x7f070214;
        public static final int dialog_button_show_mms=0x7f070215;
        public static final int dialog_button_show_sms=0x7f070216;
        public static final int dialog_confirm=0x7f070217;
        public static final int dialog_coutesy_reminder=0x7f070218;
        public static final int dialog_edit_hint=0x7f070219;
        public static final int dialog_fail_title=0x7f07021a;
        public static final int dialog_finish_title=0x7f07021b;
        public static final int dialog_loading_desc=0x7f07021c;
        public static final int dialog_regain_finish_title=0x7f07021d;
        public static final int dialog_wifi_message=0x7f07021e;
        public static final int disc_full=0x7f07021f;
        public static final int do_not_combine=0x7f070220;
        public static final int document_delete_success=0x7f070221;
        public static final int during_back_up=0x7f070222;
        public static final int during_restore=0x7f070223;
        public static final int error_code=0x7f070224;
        public static final int error_no_sdcard=0x7f070225;
        public static final int exit_check_updte=0x7f070226;
        public static final int exit_dialog_cancel=0x7f070227;
        public static final int exit_dialog_confirm=0x7f070228;
        public static final int exit_dialog_continue=0x7f070229;
        public static final int file_noexist=0x7f07022a;
        public static final int file_not_exist=0x7f07022b;
        public static final int file_not_exist1=0x7f07022c;
        public static final int file_size=0x7f07022d;
        public static final int head_app=0x7f07022e;
        public static final int head_calendar=0x7f07022f;
        public static final int head_calllog=0x7f070230;
        public static final int head_contact=0x7f070231;
        public static final int head_doc=0x7f070232;
        public static final int head_mms=0x7f070233;
        public static final int head_sms=0x7f070234;
        public static final int hello_world=0x7f07010b;
        public static final int import_sim_remider=0x7f070235;
        public static final int import_success=0x7f070236;
        public static final int in_phone=0x7f070237;
        public static final int install_app_notify_content=0x7f070238;
        public static final int install_app_notify_title=0x7f070239;
        public static final int internal_sdcard_warning=0x7f07023a;
        public static final int item=0x7f07023b;
        public static final int last_backup_time=0x7f07023c;
        public static final int latest_version=0x7f07023d;
        public static final int le_sync=0x7f07023e;
        public static final int learn_more=0x7f07023f;
        public static final int left=0x7f070240;
        public static final int lenovouser_forget_failure=0x7f070241;
        public static final int lenovouser_forget_text20=0x7f070242;
        public static final int lenovouser_psauthen_error9=0x7f070243;
        public static final int lesync_app_name=0x7f070244;
        public static final int lesync_common_top_bar_left_button=0x7f070245;
        public static final int loading_dialog_text=0x7f070246;
        public static final int loading_dialog_text_login=0x7f070247;
        public static final int localcontactcount=0x7f070248;
        public static final int log_btn_clear_all=0x7f070249;
        public static final int log_clear_alert=0x7f07024a;
        public static final int log_clear_no=0x7f07024b;
        public static final int log_clear_yes=0x7f07024c;
        public static final int log_label_cloud=0x7f07024d;
        public static final int log_label_flux=0x7f07024e;
        public static final int log_label_local=0x7f07024f;
        public static final int log_label_location=0x7f070250;
        public static final int log_label_operate=0x7f070251;
        public static final int log_label_status=0x7f070252;
        public static final int log_label_time=0x7f070253;
        public static final int log_message_alert=0x7f070254;
        public static final int log_message_fail=0x7f070255;
        public static final int log_message_success=0x7f070256;
        public static final int login_cancel_button=0x7f070257;
        public static final int main_page_restore_sms=0x7f070258;
        public static final int main_state=0x7f070259;
        public static final int main_sync_view_tips=0x7f07025a;
        public static final int major_person=0x7f07025b;
        public static final int manage_sms=0x7f07025c;
        public static final int manual_merge=0x7f07025d;
        public static final int manual_merge_tip=0x7f07025e;
        public static final int merge_failed_tip=0x7f07025f;
        public static final int mms_no_backup_increment=0x7f070260;
        public static final int mms_no_recovery_increment=0x7f070261;
        public static final int mms_not_backuped_message=0x7f070262;
        public static final int mms_text=0x7f070263;
        public static final int muti_choose_tip=0x7f070264;
        public static final int name=0x7f070265;
        public static final int navigation_app=0x7f070266;
        public static final int navigation_contact=0x7f070267;
        public static final int navigation_sms=0x7f070268;
        public static final int net_conn_error=0x7f070269;
        public static final int net_not_connect=0x7f07026a;
        public static final int net_title=0x7f07026b;
        public static final int netsetting=0x7f07026c;
        public static final int network_slow_message=0x7f07026d;
        public static final int new_in_phone1=0x7f07026e;
        public static final int new_version_info=0x7f07026f;
        public static final int no_backup_file=0x7f070270;
        public static final int no_calllog_moduel=0x7f070271;
        public static final int no_change_in_phone=0x7f070272;
        public static final int no_contact=0x7f070273;
        public static final int no_contact_to_combine=0x7f070274;
        public static final int no_data_exist1=0x7f070275;
        public static final int no_meet_find_sms=0x7f070276;
        public static final int no_sdcard=0x7f070277;
        public static final int no_sms_backuped=0x7f070278;
        public static final int no_sms_in_time_zone=0x7f070279;
        public static final int no_sms_to_backup=0x7f07027a;
        public static final int no_sms_to_operate=0x7f07027b;
        public static final int non_notify=0x7f07027c;
        public static final int notify_activity_message1=0x7f07027d;
        public static final int notify_title=0x7f07027e;
        public static final int official_mail=0x7f07027f;
        public static final int official_qq_group=0x7f070280;
        public static final int official_weibo=0x7f070281;
        public static final int one_key_title=0x7f070282;
        public static final int onekey_backuping=0x7f070283;
        public static final int onekey_error_undefined_backup=0x7f070284;
        public static final int onekey_error_undefined_backup_service=0x7f070285;
        public static final int onekey_error_undefined_restore=0x7f070286;
        public static final int onekey_error_undefined_restore_service=0x7f070287;
        public static final int onekey_module_app=0x7f070288;
        public static final int onekey_module_app_data=0x7f070289;
        public static final int onekey_module_calllog=0x7f07028a;
        public static final int onekey_module_contact=0x7f07028b;
        public static final int onekey_module_mms=0x7f07028c;
        public static final int onekey_module_photo=0x7f07028d;
        public static final int onekey_module_sms=0x7f07028e;
        public static final int onekey_no_operate_backup=0x7f07028f;
        public static final int onekey_no_operate_restore=0x7f070290;
        public static final int onekey_operate_name_backup=0x7f070291;
        public static final int onekey_operate_name_restore=0x7f070292;
        public static final int onekey_resource_not_found=0x7f070293;
        public static final int onekey_result_add=0x7f070294;
        public static final int onekey_result_delete=0x7f070295;
        public static final int onekey_result_phone=0x7f070296;
        public static final int onekey_result_update=0x7f070297;
        public static final int onekey_running_msg=0x7f070298;
        public static final int open_app=0x7f070299;
        public static final int operate_batch_delete_message=0x7f07029a;
        public static final int operate_batch_delete_sms_message=0x7f07029b;
        public static final int operate_sms=0x7f07029c;
        public static final int operater_contact=0x7f07029d;
        public static final int operater_contact_progress_dialog_title=0x7f07029e;
        public static final int operation_manager=0x7f07029f;
        public static final int permission=0x7f0702a0;
        public static final int phone_num=0x7f0702a1;
        public static final int photo_album_operate_delete_msg_failed=0x7f0702a2;
        public static final int photo_authorization_failure=0x7f0702a3;
        public static final int photo_dialog_setting_net=0x7f0702a4;
        public static final int photo_dialog_wifi_model=0x7f0702a5;
        public static final int photo_finish_content_title=0x7f0702a6;
        public static final int photo_finish_dialog_auth_fail_restore=0x7f0702a7;
        public static final int photo_finish_dialog_cancel=0x7f0702a8;
        public static final int photo_finish_dialog_format_fail=0x7f0702a9;
        public static final int photo_finish_dialog_out_limit=0x7f0702aa;
        public static final int photo_finish_title=0x7f0702ab;
        public static final int photo_network_failure=0x7f0702ac;
        public static final int photo_progress_title=0x7f0702ad;
        public static final int please=0x7f0702ae;
        public static final int privacy_statement=0x7f0702af;
        public static final int problem_title=0x7f0702b0;
        public static final int product_manager=0x7f0702b1;
        public static final int progress_calllog_backup_check=0x7f0702b2;
        public static final int progress_calllog_backup_doing=0x7f0702b3;
        public static final int progress_calllog_backup_encrpty=0x7f0702b4;
        public static final int progress_calllog_backup_gzip=0x7f0702b5;
        public static final int progress_calllog_restore_check=0x7f0702b6;
        public static final int progress_calllog_restore_doing=0x7f0702b7;
        public static final int progress_calllog_restore_encrpty=0x7f0702b8;
        public static final int progress_calllog_restore_gzip=0x7f0702b9;
        public static final int progress_contact_backup_check=0x7f0702ba;
        public static final int progress_contact_restore_check=0x7f0702bb;
        public static final int progress_sms_backup_check=0x7f0702bc;
        public static final int progress_sms_backup_doing=0x7f0702bd;
        public static final int progress_sms_backup_encrpty=0x7f0702be;
        public static final int progress_sms_backup_gzip=0x7f0702bf;
        public static final int progress_sms_backup_gzip2=0x7f0702c0;
        public static final int progress_sms_restore_check=0x7f0702c1;
        public static final int progress_sms_restore_doing=0x7f0702c2;
        public static final int progress_sms_restore_encrpty=0x7f0702c3;
        public static final int progress_sms_restore_gzip=0x7f0702c4;
        public static final int query_calllog=0x7f0702c5;
        public static final int recycle_bin=0x7f0702c6;
        public static final int recycle_bin_empty_tip=0x7f0702c7;
        public static final int recycle_bin_progress_dialog_title=0x7f0702c8;
        public static final int recycle_bin_restore=0x7f0702c9;
        public static final int recycle_bin_restore_sucess_prefix=0x7f0702ca;
        public static final int recycle_bin_restore_sucess_prefix2=0x7f0702cb;
        public static final int recycle_bin_restore_sucess_suffix1=0x7f0702cc;
        public static final int recycle_bin_restore_sucess_suffix2=0x7f0702cd;
        public static final int recycle_bin_search_tip=0x7f0702ce;
        public static final int recyclebin=0x7f0702cf;
        public static final int regain_app_finish_notify_content=0x7f0702d0;
        public static final int regain_app_finish_notify_title=0x7f0702d1;
        public static final int regain_calllog=0x7f0702d2;
        public static final int regain_contact=0x7f0702d3;
        public static final int regain_dialog_all=0x7f0702d4;
        public static final int regain_dialog_succsee_title=0x7f0702d5;
        public static final int regain_mms=0x7f0702d6;
        public static final int regain_onekey=0x7f0702d7;
        public static final int regain_onekey_dialog_success_message=0x7f0702d8;
        public static final int regain_sdcard=0x7f0702d9;
        public static final int regain_sms=0x7f0702da;
        public static final int remind_message_contact_backup=0x7f0702db;
        public static final int remind_message_never_backup=0x7f0702dc;
        public static final int remind_message_new_version=0x7f0702dd;
        public static final int remind_message_photo_backup=0x7f0702de;
        public static final int remind_message_sms_backup=0x7f0702df;
        public static final int restore_and_manage=0x7f0702e0;
        public static final int restore_app=0x7f0702e1;
        public static final int restore_from_sd_success=0x7f0702e2;
        public static final int restore_sms=0x7f0702e3;
        public static final int restore_success=0x7f0702e4;
        public static final int restore_time=0x7f0702e5;
        public static final int restore_title=0x7f0702e6;
        public static final int restore_to_phone=0x7f0702e7;
        public static final int restroe_report=0x7f0702e8;
        public static final int result_cancel=0x7f0702e9;
        public static final int result_failed=0x7f0702ea;
        public static final int result_nochange=0x7f0702eb;
        public static final int result_success=0x7f0702ec;
        public static final int right=0x7f0702ed;
        public static final int root_content_1=0x7f0702ee;
        public static final int root_content_2=0x7f0702ef;
        public static final int root_content_3=0x7f0702f0;
        public static final int root_content_4=0x7f0702f1;
        public static final int root_content_5=0x7f0702f2;
        public static final int root_string=0x7f0702f3;
        public static final int root_tip=0x7f0702f4;
        public static final int root_title_1=0x7f0702f5;
        public static final int root_title_2=0x7f0702f6;
        public static final int root_title_3=0x7f0702f7;
        public static final int save_setting=0x7f0702f8;
        public static final int sdcard_backup_location=0x7f0702f9;
        public static final int sdcard_external_storage=0x7f0702fa;
        public static final int sdcard_internal_storage=0x7f0702fb;
        public static final int sdcard_location=0x7f0702fc;
        public static final int sdcard_location_tip=0x7f0702fd;
        public static final int sdcard_not_enough_space=0x7f0702fe;
        public static final int sdcard_not_found=0x7f0702ff;
        public static final int sdcard_path=0x7f070300;
        public static final int sdcard_restore_install=0x7f070301;
        public static final int sdcard_storage_info=0x7f070302;
        public static final int sdcard_storage_name=0x7f070303;
        public static final int sdcard_suggestion=0x7f070304;
        public static final int select_form_camera=0x7f070305;
        public static final int select_form_gallery=0x7f070306;
        public static final int select_none=0x7f070307;
        public static final int select_version=0x7f070308;
        public static final int setting_about=0x7f070309;
        public static final int setting_account=0x7f07030a;
        public static final int setting_advice=0x7f07030b;
        public static final int setting_backup_pc=0x7f07030c;
        public static final int setting_calllog_is_auto_sync=0x7f07030d;
        public static final int setting_common_problem=0x7f07030e;
        public static final int setting_contact_is_auto_sync=0x7f07030f;
        public static final int setting_default_download_location=0x7f070310;
        public static final int setting_dialog_title=0x7f070311;
        public static final int setting_log=0x7f070312;
        public static final int setting_network=0x7f070313;
        public static final int setting_privacy_statement=0x7f070314;
        public static final int setting_sms_is_auto_sync=0x7f070315;
        public static final int setting_version_update=0x7f070316;
        public static final int setup_icon=0x7f070317;
        public static final int share_btn_text=0x7f070318;
        public static final int share_dft_content=0x7f070319;
        public static final int share_dft_content2=0x7f07031a;
        public static final int share_dft_title=0x7f07031b;
        public static final int share_down_url=0x7f07031c;
        public static final int share_label_qqzone=0x7f07031d;
        public static final int share_label_sina=0x7f07031e;
        public static final int share_label_sms=0x7f07031f;
        public static final int share_label_weixin=0x7f070320;
        public static final int share_pls_input_msg=0x7f070321;
        public static final int share_to_others=0x7f070322;
        public static final int sina_weibo=0x7f070323;
        public static final int sms_choose_contact=0x7f070324;
        public static final int sms_choose_content=0x7f070325;
        public static final int sms_choose_time=0x7f070326;
        public static final int sms_date_format=0x7f070327;
        public static final int sms_month_format=0x7f070328;
        public static final int sms_no_backup_increment=0x7f070329;
        public static final int sms_no_recovery_increment=0x7f07032a;
        public static final int sms_search_tip=0x7f07032b;
        public static final int sms_text=0x7f07032c;
        public static final int sms_text_with_colon=0x7f07032d;
        public static final int state1=0x7f07032e;
        public static final int state2=0x7f07032f;
        public static final int state_content_1=0x7f070330;
        public static final int state_content_2=0x7f070331;
        public static final int state_content_2_2=0x7f070332;
        public static final int state_content_3=0x7f070333;
        public static final int state_content_4_1=0x7f070334;
        public static final int state_content_4_10=0x7f070335;
        public static final int state_content_4_11=0x7f070336;
        public static final int state_content_4_12=0x7f070337;
        public static final int state_content_4_13=0x7f070338;
        public static final int state_content_4_14=0x7f070339;
        public static final int state_content_4_15=0x7f07033a;
        public static final int state_content_4_16=0x7f07033b;
        public static final int state_content_4_2=0x7f07033c;
        public static final int state_content_4_3=0x7f07033d;
        public static final int state_content_4_5=0x7f07033e;
        public static final int state_content_4_6=0x7f07033f;
        public static final int state_content_4_7=0x7f070340;
        public static final int state_content_4_8=0x7f070341;
        public static final int state_content_4_9=0x7f070342;
        public static final int state_title_1=0x7f070343;
        public static final int state_title_2=0x7f070344;
        public static final int state_title_3=0x7f070345;
        public static final int state_title_4=0x7f070346;
        public static final int sync=0x7f070347;
        public static final int sync_checking=0x7f070348;
        public static final int sync_contact_failed=0x7f070349;
        public static final int sync_contact_success=0x7f07034a;
        public static final int sync_encrpyt=0x7f07034b;
        public static final int sync_finish_box_title_cloud=0x7f07034c;
        public static final int sync_finish_box_title_local=0x7f07034d;
        public static final int sync_gzip=0x7f07034e;
        public static final int sync_setting_account=0x7f07034f;
        public static final int sync_setting_account_null=0x7f070350;
        public static final int sync_setting_autocontactphoto=0x7f070351;
        public static final int sync_syncing=0x7f070352;
        public static final int system_exception_dialog_message=0x7f070353;
        public static final int task_state_runing_message=0x7f070354;
        public static final int text_counter=0x7f07010e;
        public static final int text_mail=0x7f070355;
        public static final int then_backup_data=0x7f070356;
        public static final int three_hours_interval=0x7f070357;
        public static final int time_machine_empty_tip=0x7f070358;
        public static final int timemachine=0x7f070359;
        public static final int tip_auto_backup_contact_success_desc_local_merge=0x7f07035a;
        public static final int tip_auto_backup_doing=0x7f07035b;
        public static final int tip_auto_backup_doing_pls_wait=0x7f07035c;
        public static final int tip_calllog_backup_error=0x7f07035d;
        public static final int tip_calllog_backup_no_number=0x7f07035e;
        public static final int tip_calllog_cloud=0x7f07035f;
        public static final int tip_calllog_cloud_3=0x7f0703b4;
        public static final int tip_calllog_phone=0x7f070360;
        public static final int tip_calllog_phone_3=0x7f0703b5;
        public static final int tip_calllog_regain_error=0x7f070361;
        public static final int tip_calllog_regain_no_number=0x7f070362;
        public static final int tip_cancel_error=0x7f070363;
    }
	public static final class id {

		public static final int contact_phone_number = 2131296585;
		public static final int contact_phone_touch = 2131296583;
		public static final int contact_phone_touch_light = 2131296584;
		public static final int contact_progress = 2131296575;
		public static final int contact_progress_layout = 2131296574;
		public static final int contact_revert_tab = 2131296503;
		public static final int contact_row = 2131296726;
		public static final int contact_sim_number = 2131296586;
		public static final int contact_sync_switcher = 2131296799;
		public static final int contact_tip_layout = 2131296544;
		public static final int contact_us_layout = 2131296773;
		public static final int contanct_progress_bar = 2131296752;
		public static final int content = 2131296510;
		public static final int contentPanel = 2131296351;
		public static final int contentProgress = 2131296765;
		public static final int contentText = 2131296501;
		public static final int count_layout = 2131296725;
		public static final int count_per_name = 2131296835;
		public static final int count_per_name1 = 2131296839;
		public static final int count_text = 2131296817;
		public static final int current_item_text = 2131296832;
		public static final int custom = 2131296355;
		public static final int customPanel = 2131296354;
		public static final int date_time_text = 2131296822;
		public static final int del_more_tips_view = 2131296564;
		public static final int delete_account_description = 2131296335;
		public static final int delete_account_layout = 2131296333;
		public static final int delete_account_text = 2131296336;
		public static final int delete_icon = 2131296334;
		public static final int desc = 2131296869;
		public static final int dial_finish_layout = 2131296743;
		public static final int dial_percent = 2131296759;
		public static final int dial_progress_bar = 2131296758;
		public static final int dial_progress_layout = 2131296757;
		public static final int diallog_count = 2131296731;
		public static final int diallog_row = 2131296730;
		public static final int dialog_bottom = 2131296481;
		public static final int dialog_button_cancel = 2131296358;
		public static final int dialog_button_ok = 2131296357;
		public static final int dialog_content = 2131296478;
		public static final int dialog_msg = 2131296480;
		public static final int dialog_msg_panel = 2131296479;
		public static final int dialog_root = 2131296476;
		public static final int dialog_title = 2131296487;
		public static final int dialog_title_icon = 2131296486;
		public static final int dialog_title_layout = 2131296485;
		public static final int do_not_combine_button = 2131296291;
		public static final int error_layout = 2131296456;
		public static final int error_mark_image = 2131296672;
		public static final int error_network_content = 2131296602;
		public static final int error_refresh = 2131296457;
		public static final int expand_arrow = 2131296712;
		public static final int expand_arrow_ll = 2131296711;
		public static final int faq_list = 2131296781;
		public static final int featureDesc = 2131296864;
		public static final int featureName = 2131296863;
		public static final int featurnIcon = 2131296862;
		public static final int finished_comfirm_button = 2131296764;
		public static final int firstPath = 2131296556;
		public static final int firstPathBtn = 2131296558;
		public static final int firstPathText = 2131296557;
		public static final int first_tag = 2131296266;
		public static final int flux_label = 2131296640;
		public static final int flux_layout = 2131296639;
		public static final int flux_text = 2131296641;
		public static final int frameLayout1 = 2131296613;
		public static final int fullscreen = 2131296265;
		public static final int gourp_layout = 2131296290;
		public static final int grouplayout = 2131296467;
		public static final int guide_cloud = 2131296592;
		public static final int guide_local = 2131296591;
		public static final int guide_mask = 2131296590;
		public static final int handle_title = 2131296751;
		public static final int headerSub1 = 2131296657;
		public static final int headerSub2 = 2131296662;
		public static final int header_container = 2131296669;
		public static final int higher_content = 2131296820;
		public static final int home_btn_negative = 2131296566;
		public static final int home_btn_positive = 2131296565;
		public static final int home_cloud_number = 2131296552;
		public static final int home_cloud_number_change = 2131296554;
		public static final int home_left_btn = 2131296535;
		public static final int home_local_number = 2131296551;
		public static final int home_local_number_change = 2131296553;
		public static final int home_login_icon = 2131296540;
		public static final int home_login_layout = 2131296538;
		public static final int home_login_right_btn = 2131296539;
		public static final int home_message = 2131296545;
		public static final int home_message_big = 2131296546;
		public static final int home_right_btn = 2131296537;
		public static final int home_title = 2131296536;
		public static final int icon = 2131296867;
		public static final int icon_layout = 2131296768;
		public static final int imageView1 = 2131296871;
		public static final int imgBtn = 2131296719;
		public static final int imgSearch = 2131296498;
		public static final int import_sim_contact = 2131296597;
		public static final int import_sim_contact_btn = 2131296598;
		public static final int import_sim_guide_cycle = 2131296588;
		public static final int import_sim_guide_hand = 2131296589;
		public static final int import_sim_guide_mask = 2131296587;
		public static final int install_failed_text = 2131296704;
		public static final int installed_state = 2131296701;
		public static final int item = 2131296666;
		public static final int item_check = 2131296664;
		public static final int item_checkbox = 2131296697;
		public static final int item_checkbox_ll = 2131296696;
		public static final int item_count = 2131296698;
		public static final int item_icon = 2131296667;
		public static final int item_layout = 2131296714;
		public static final int item_name = 2131296668;
		public static final int item_row = 2131296695;
		public static final int item_select_count = 2131296713;
		public static final int item_status = 2131296702;
		public static final int items = 2131296616;
		public static final int ivSplash = 2131296655;
		public static final int iv_addicon = 2131296466;
		public static final int iv_arrow = 2131296777;
		public static final int iv_titleline = 2131296475;
		public static final int layout_error = 2131296302;
		public static final int left = 2131296262;
		public static final int leftButton = 2131296659;
		public static final int leftButtonHidden = 2131296660;
		public static final int leftToRight = 2131296258;
		public static final int left_content = 2131296865;
		public static final int lenovo_dialog_body_layout = 2131296606;

		public static final int lenovo_dialog_edit_text = 2131296525;
		public static final int lenovo_dialog_icon = 2131296604;
		public static final int lenovo_dialog_list_id = 2131296611;
		public static final int lenovo_dialog_list_item_checkbox = 2131296630;
		public static final int lenovo_dialog_list_item_progress = 2131296628;
		public static final int lenovo_dialog_list_item_progress_text = 2131296629;
		public static final int lenovo_dialog_list_item_text = 2131296627;
		public static final int lenovo_dialog_message_id = 2131296607;
		public static final int lenovo_dialog_progress = 2131296614;
		public static final int lenovo_dialog_progress_text = 2131296615;
		public static final int lenovo_dialog_status_text = 2131296612;
		public static final int lenovo_dialog_title = 2131296605;
		public static final int lenovo_dialog_title_layout = 2131296603;
		public static final int lenovo_sync_share_list = 2131296620;
		public static final int lenovo_sync_share_list_image = 2131296621;
		public static final int lenovo_sync_share_list_text = 2131296622;
		public static final int line = 2131296794;
		public static final int list = 2131296393;

		public static final int list_bottom = 2131296625;
		public static final int list_bottom_table = 2131296623;
		public static final int list_body = 2131296626;
		public static final int list_container = 2131296495;
		public static final int list_layout = 2131296686;
		public static final int list_top = 2131296288;
		public static final int loading_dialog_root = 2131296635;
		public static final int local_cloud_number_view = 2131296543;
		public static final int local_label = 2131296646;
		public static final int local_layout = 2131296645;
		public static final int local_text = 2131296647;
		public static final int location_name = 2131296440;
		public static final int location_radio_group = 2131296699;
		public static final int location_selection = 2131296438;
		public static final int login_button_login = 2131296410;
		public static final int login_edit_account = 2131296406;
		public static final int login_edit_password = 2131296408;
		public static final int login_layout_error = 2131296403;
		public static final int login_layout_phonelogin = 2131296398;
		public static final int login_phoneloginin_image = 2131296399;
		public static final int login_protocol = 2131296411;
		public static final int login_qq = 2131296402;
		public static final int login_scrollview = 2131296394;
		public static final int login_sina = 2131296401;
		public static final int login_text_account = 2131296405;
		public static final int login_text_error = 2131296404;
		public static final int login_text_forgetpwd = 2131296409;
		public static final int login_text_havenoid = 2131296397;
		public static final int login_text_login = 2131296395;
		public static final int login_text_password = 2131296407;
		public static final int login_text_registration = 2131296396;
		public static final int logout = 2131296425;
		public static final int logout_button = 2131296319;

		public static final int lv_group = 2131296471;
		public static final int mainTopBar = 2131296462;
		public static final int main_content = 2131296830;
		public static final int main_content_bg_sawtooth_id = 2131296663;
		public static final int main_state = 2131296786;
		public static final int main_sync_state_layout = 2131296511;
		public static final int main_success_tip = 2131296656;
		public static final int margin = 2131296264;

		public static final int menu_item_img = 2131296665;
		public static final int menu_list = 2131296530;
		public static final int menu_top = 2131296528;
		public static final int merge_button = 2131296472;
		public static final int merge_contact = 2131296595;
		public static final int merge_contact_btn = 2131296596;

		public static final int message = 2131296353;
		public static final int more_icon = 2131296341;
		public static final int more_layout = 2131296340;
		public static final int more_text = 2131296342;
		public static final int myaccount_button_setpassword = 2131296420;
		public static final int myaccount_button_verify = 2131296416;
		public static final int myaccount_image_line = 2131296413;
		public static final int myaccount_layout_changepassword = 2131296419;
		public static final int myaccount_text_account = 2131296414;
		public static final int myaccount_text_accountinfo = 2131296415;
		public static final int myaccount_text_myaccount = 2131296412;
		public static final int myaccount_text_password = 2131296421;
		public static final int myaccount_text_passwordinfo = 2131296422;
		public static final int myaccount_text_status = 2131296417;
		public static final int myaccount_text_statusinfo = 2131296418;
		public static final int myaccount_text_time = 2131296423;
		public static final int myaccount_text_timeinfo = 2131296424;
		public static final int name = 2131296868;

		public static final int nameText = 2131296500;
		public static final int name_row = 2131296678;
		public static final int network_loading = 2131296706;

		public static final int newVersion = 2131296872;
		public static final int new_app = 2131296746;
		public static final int new_contact = 2131296740;
		public static final int new_dial = 2131296744;
		public static final int new_message = 2131296742;
		public static final int new_tag = 2131296784;
		public static final int no_backup_layout = 2131296735;
		public static final int no_back_up = 2131296736;
		public static final int no_root_tip_layout = 2131296548;
		public static final int none = 2131296268;
		public static final int one_key_cancel_button = 2131296763;
		public static final int one_key_finished_view = 2131296766;
		public static final int onekey_row = 2131296694;
		public static final int onekey_time = 2131296738;
		public static final int onemonth = 2131296827;
		public static final int oneweek = 2131296825;
		public static final int open_button = 2131296703;
		public static final int open_setting = 2131296532;
		public static final int operate_label = 2131296643;
		public static final int operate_text = 2131296644;
		public static final int operater_contact = 2131296593;
		public static final int operater_contact_btn = 2131296594;
		public static final int operation_item_layout = 2131296642;
		public static final int operation_layout = 2131296508;
		public static final int parentPanel = 2131296346;
		public static final int path_buttons_wrapper = 2131296555;
		public static final int path_show_hide_btn = 2131296562;

		public static final int photo = 2131296296;
		public static final int photo_piture_time_id = 2131296748;
		public static final int posterBorder = 2131296654;
		public static final int preview_des = 2131296489;
		public static final int preview_des_bar = 2131296488;
		public static final int previewlist = 2131296490;

		public static final int prewviewType = 2131296494;
		public static final int problem1 = 2131296776;

		public static final int progress = 2131296427;
		public static final int progressBar = 2131296455;
		public static final int progressBar_layout = 2131296454;
		public static final int progress_backgroud_layout = 2131296750;

		public static final int progress_loading = 2131296693;
		public static final int progress_ongoing_view = 2131296542;

		public static final int progress_percent = 2131296524;
		public static final int progress_tip_text = 2131296808;
		public static final int prompt = 2131296795;
		public static final int promptText = 2131296737;
		public static final int recycle_bin_search_edit_text = 2131296497;

		public static final int regist_scrollview = 2131296428;
		public static final int register_button_changeanother = 2131296445;
		public static final int register_button_register = 2131296446;

		public static final int register_edit_account = 2131296433;
		public static final int register_edit_confirmpwd = 2131296437;
		public static final int register_edit_setpwd = 2131296435;
		public static final int register_edit_verifycode = 2131296442;

		public static final int register_image_frame = 2131296447;
		public static final int register_image_verify = 2131296444;
		public static final int register_layout_verify = 2131296443;

		public static final int register_string_location_selection = 2131296439;
		public static final int register_text_account = 2131296432;
		public static final int register_text_confirmpwd = 2131296436;

		public static final int register_text_haveid = 2131296431;
		public static final int register_text_login = 2131296430;
		public static final int register_text_protocol = 2131296448;
		public static final int register_text_register = 2131296429;
		public static final int register_text_setpwd = 2131296434;
		public static final int register_text_verifycode = 2131296441;
		public static final int restore_report_list = 2131296705;

		public static final int restore_slip_sheet = 2131296578;
		public static final int retrive_bottom = 2131296692;
		public static final int revert_list = 2131296506;
		public static final int revert_view_pager = 2131296507;

		public static final int right = 2131296263;
		public static final int rightButton = 2131296661;
		public static final int rightToLeft = 2131296256;
		public static final int right_content = 2131296866;
		public static final int rlSearch = 2131296496;
		public static final int root = 2131296824;
		public static final int rootView = 2131296749;

		public static final int rootlayout = 2131296473;
		public static final int scrollLine = 2131296829;
		public static final int scrollView = 2131296352;
		public static final int sd_left_btn = 2131296683;
		public static final int sd_location = 2131296689;
		public static final int sd_right_btn = 2131296685;
		public static final int sd_title = 2131296684;

		public static final int sdcard_path = 2131296747;

		public static final int sdcard_path_label = 2131296652;
		public static final int sdcard_path_layout = 2131296651;
		public static final int sdcard_path_text = 2131296653;
		public static final int secondPath = 2131296559;
		public static final int secondPathBtn = 2131296561;
		public static final int secondPathTxt = 2131296560;
		public static final int second_tag = 2131296267;
		public static final int selectBtn = 2131296633;
		public static final int select_all_row = 2131296707;
		public static final int select_list = 2131296690;
		public static final int selected = 2131296870;
		public static final int selected_view = 2131296261;
		public static final int service_error_tip = 2131296600;
		public static final int setting = 2131296531;
		public static final int setting_feature_icon1 = 2131296617;
		public static final int setting_feature_icon2 = 2131296619;
		public static final int setting_feature_text = 2131296618;
		public static final int settingv3_listview = 2131296785;
		public static final int shareBtn = 2131296807;
		public static final int share_text = 2131296806;
		public static final int slidebar = 2131296823;
		public static final int slidingmenumain = 2131296260;
		public static final int smsCheckBox = 2131296502;
		public static final int sms_count = 2131296729;
		public static final int sms_favorite_label = 2131296821;
		public static final int sms_finish_layout = 2131296741;
		public static final int sms_items = 2131296801;
		public static final int sms_list_layout = 2131296811;
		public static final int sms_month_text = 2131296818;
		public static final int sms_percent = 2131296756;
		public static final int sms_progress_bar = 2131296755;
		public static final int sms_progress_layout = 2131296754;
		public static final int sms_row = 2131296728;
		public static final int sms_search_edit_text = 2131296815;
		public static final int sms_search_layout = 2131296814;
		public static final int sms_sync_switcher = 2131296802;
		public static final int sms_tab = 2131296809;
		public static final int sms_text_area = 2131296819;
		public static final int sms_view_pager = 2131296812;
		public static final int smslist = 2131296813;
		public static final int splite_content = 2131296670;
		public static final int state_title1 = 2131296787;
		public static final int state_title2 = 2131296788;
		public static final int state_title3 = 2131296789;
		public static final int state_title4 = 2131296790;
		public static final int status_label = 2131296638;

		public static final int status_text = 2131296523;
		public static final int sub_content = 2131296831;
		public static final int submitBtn = 2131296797;
		public static final int success_count_text = 2131296834;
		public static final int success_count_title = 2131296833;
		public static final int sus_downlaodprogress_listView = 2131296847;
		public static final int sus_progress_progressBar = 2131296860;
		public static final int sus_progress_textView = 2131296859;
		public static final int sync_error_cancel_view = 2131296599;
		public static final int sync_error_network_view = 2131296601;
		public static final int sync_setting_dialog_ok = 2131296287;
		public static final int sync_setting_listview = 2131296286;
		public static final int sync_view = 2131296541;
		public static final int sync_view_blaze3 = 2131296522;
		public static final int sync_view_btn = 2131296520;
		public static final int sync_view_number = 2131296516;
		public static final int sync_view_number_layout = 2131296515;
		public static final int sync_view_progress = 2131296521;
		public static final int sync_view_tips = 2131296519;
		public static final int sync_view_title = 2131296517;
		public static final int sync_view_title_text = 2131296518;
		public static final int sync_view_water_content = 2131296512;
		public static final int sync_view_water_mask = 2131296514;
		public static final int sync_view_water_wave = 2131296513;
		public static final int tab_toggle_left = 2131296504;
		public static final int tab_toggle_middle = 2131296810;
		public static final int tab_toggle_right = 2131296505;
		public static final int tableRow = 2131296624;
		public static final int text = 2131296392;
		public static final int textView4 = 2131296775;
		public static final int text_error = 2131296303;
		public static final int third_login_layout = 2131296400;
		public static final int time_bar = 2131296468;
		public static final int time_bar_tip = 2131296470;
		public static final int time_label = 2131296636;
		public static final int time_text = 2131296637;
		public static final int tip_button = 2131296491;
		public static final int titel = 2131296782;
		public static final int title = 2131296634;
		public static final int titleDivider = 2131296350;
		public static final int titleView = 2131296658;
		public static final int title_back = 2131296449;
		public static final int title_menu = 2131296451;
		public static final int title_template = 2131296348;
		public static final int title_text = 2131296450;
		public static final int title_top = 2131296391;
		public static final int title_view_hide = 2131296477;
		public static final int titleline = 2131296459;

		public static final int top = 2131296272;

		public static final int topBarBg = 2131296631;

		public static final int topPanel = 2131296347;
		public static final int topToBottom = 2131296259;

		public static final int top_bar = 2131296767;
		public static final int top_center_line = 2131296688;
		public static final int top_icon_layout = 2131296465;
		public static final int top_info_layout = 2131296687;
		public static final int top_line = 2131296791;
		public static final int toplayout = 2131296463;
		public static final int triangle = 2131296269;
		public static final int tv_answer = 2131296780;
		public static final int tv_expand_second_list_title = 2131296708;
		public static final int tv_icon = 2131296464;
		public static final int tv_phone = 2131296461;
		public static final int tv_problem = 2131296778;
		public static final int tv_type = 2131296474;
		public static final int twoweek = 2131296826;
		public static final int underline = 2131296270;
		public static final int upLog = 2131296796;
		public static final int update_version_layout = 2131296772;
		public static final int used_flow_text = 2131296837;
		public static final int used_flow_title = 2131296836;
		public static final int used_flow_unit_title = 2131296838;
		public static final int user_icon = 2131296677;
		public static final int user_name = 2131296679;
		public static final int user_phoneNumber = 2131296680;

		public static final int usersettings_neverprompt_checkbox = 2131296858;
		public static final int usersettings_newverprompt_checkbox = 2131296861;
		public static final int version_layout = 2131296770;
		public static final int version_list = 2131296734;
		public static final int viewGroup = 2131296453;
		public static final int viewPager = 2131296452;
		public static final int view_content = 2131296317;
		public static final int water_wave_1 = 2131296875;
		public static final int water_wave_1_1 = 2131296876;
		public static final int water_wave_2 = 2131296877;

		public static final int share_prompt = 2131296805;

		public static final int forget_keyboardLayout = 2131296372;
		public static final int forget_layout_error = 2131296376;
		public static final int forget_scrollview = 2131296373;
		public static final int forget_text_findpassword = 2131296374;
		public static final int forget_text_findpasswordinfo = 2131296375;
		public static final int forget_text_account = 2131296378;
		public static final int forget_text_verifycode = 2131296380;
		public static final int forget_image_verify = 2131296382;
		public static final int forget_text_error = 2131296377;

		public static final int forget_edit_account = 2131296379;
		public static final int forget_edit_verifycode = 2131296381;
		public static final int forget_button_changeanother = 2131296383;
		public static final int forget_button_reset = 2131296384;
		public static final int forgetfail_text_reason = 2131296385;
		public static final int forgetfail_button_resend = 2131296386;
		public static final int forgetsuccess_string_detail = 2131296387;
		public static final int forgetsuccess_text_account = 2131296388;
		public static final int forgetsuccess_button_check = 2131296389;
		public static final int forgetsuccess_button_login = 2131296390;

		public static final int linearLayout1 = 2131296608;
	}
    // Resource identifier constants for dimensions, colors and booleans.
    public static final class bool {
        public static final int default_title_indicator_selected_bold=0x7f0d0000;
    }
    public static final class color {
        public static final int background=0x7f060002;

        public static final int black=0x7f060011;
        public static final int blackTransparent=0x7f060012;
        public static final int blueLink=0x7f060014;

        public static final int dialog_blue_title = 0x7f060048;

        public static final int setting_bg = 0x7f060045;

        public static final int setting_txt_gray = 0x7f060041;

        public static final int contact_sync_fly_name_color_1 = 0x7f06004c;
        public static final int contact_sync_fly_name_color_2 = 0x7f06004d;
        public static final int contact_sync_fly_name_color_3 = 0x7f06004e;

        public static final int syncit_menu_left_color1 = 0x7f06004f;
        public static final int syncit_menu_left_color2 = 0x7f060050;

        public static final int vpi__background_holo_dark = 0x7f060051;
        public static final int vpi__background_holo_light = 0x7f060052;
        public static final int vpi__bright_foreground_holo_dark = 0x7f060053;
        public static final int vpi__bright_foreground_holo_light = 0x7f060054;
        public static final int vpi__bright_foreground_disabled_holo_dark = 0x7f060055;
        public static final int vpi__bright_foreground_disabled_holo_light = 0x7f060056;
        public static final int vpi__bright_foreground_inverse_holo_dark = 0x7f060057;
        public static final int vpi__bright_foreground_inverse_holo_light = 0x7f060058;
        public static final int default_title_indicator_footer_color =0x7f060059;
        public static final int default_title_indicator_selected_color =0x7f06005a;
        public static final int default_title_indicator_text_color =0x7f06005b;

        public static final int app_install_color_selector=0x7f06005c;
        public static final int bottom_bar_txt_color_selector=0x7f06005d;
        public static final int btn_black_selector = 0x7f06005e;
        public static final int btn_small_text_color_selector = 0x7f06005f;
        public static final int btn_text_color_selector = 0x7f060060;
        public static final int btn_white_selector = 0x7f060061;

        public static final int com_lenovo_lsf_transparent = 0x7f060000;
        public static final int com_lenovo_lsf_appcolor = 0x7f060001;
        public static final int solid_red = 0x7f060003;
        public static final int solid_blue = 0x7f060004;
        public static final int solid_green = 0x7f060005;
        public static final int solid_yellow = 0x7f060006;
        public static final int solid_border = 0x7f060007;
        public static final int solid_back = 0x7f060008;
        public static final int update_title = 0x7f060009;
        public static final int update_content = 0x7f06000a;
        public static final int transparent = 0x7f06000b;
        public static final int white = 0x7f06000c;
        public static final int installed_color = 0x7f06000d;
        public static final int blue_click = 0x7f06000e;
        public static final int whiteTransparent = 0x7f06000f;
        public static final int whiteTransparent8 = 0x7f060010;
        public static final int gray = 0x7f060013;
        public static final int query_gray = 0x7f060015;
        public static final int desc_gray = 0x7f060016;
        public static final int local_cloud_text_title = 0x7f060017;
        public static final int local_cloud_text_content = 0x7f060018;
        public static final int color_title = 0x7f060019;
        public static final int color_sky = 0x7f06001a;
        public static final int color_black = 0x7f06001b;
        public static final int color_gray = 0x7f06001c;
        public static final int color_white = 0x7f06001d;
        public static final int top_bar_start = 0x7f06001e;
        public static final int top_bar_end = 0x7f06001f;
        public static final int top_bar_font = 0x7f060020;
        public static final int app_list_item = 0x7f060021;
        public static final int photo_text = 0x7f060022;
        public static final int photo_main_background = 0x7f060023;
        public static final int photo_item_select = 0x7f060024;
        public static final int photo_item_bg = 0x7f060025;
        public static final int photo_gray = 0x7f060026;
        public static final int photo_popup_f = 0x7f060027;
        public static final int photo_popup = 0x7f060028;
        public static final int photo_popup_text = 0x7f060029;
        public static final int photo_select_album_bg = 0x7f06002a;
        public static final int about_bg_color = 0x7f06002b;
        public static final int about_bg_color_sel = 0x7f06002c;
        public static final int install_text_color = 0x7f06002d;
        public static final int install_dialog_bg = 0x7f06002e;
        public static final int exit_dialog_bg = 0x7f06002f;
        public static final int share_text = 0x7f060030;
        public static final int checkbox_text = 0x7f060031;
        public static final int combine_name_color = 0x7f060032;
        public static final int combine_phone_color = 0x7f060033;
        public static final int combine_btn_color = 0x7f060034;
        public static final int message_color = 0x7f060035;
        public static final int problem_question_color = 0x7f060036;
        public static final int tab_toggle_begin = 0x7f060037;
        public static final int tab_toggle_center = 0x7f060038;
        public static final int tab_toggle_end = 0x7f060039;
        public static final int blacklist_bg = 0x7f06003a;
        public static final int operation_bar_text_color = 0x7f06003b;
        public static final int clear_contact_des = 0x7f06003c;
        public static final int btn_black = 0x7f06003d;
        public static final int list_top_title = 0x7f06003e;
        public static final int list_top_btn_disenabled = 0x7f06003f;
        public static final int list_item_line = 0x7f060040;
        public static final int setting_statement_blue = 0x7f060042;
        public static final int setting_statement_black = 0x7f060043;
        public static final int setting_log_green = 0x7f060044;
        public static final int daily_lottery_bg = 0x7f060046;
        public static final int daily_lottery_txt = 0x7f060047;
        public static final int sd_history_item_bg_sel = 0x7f060049;
        public static final int main_sync_tips_shadow = 0x7f06004a;
        public static final int theme_bg = 0x7f06004b;
    }
    public static final class dimen {
        public static final int content_width = 0x7f0a00ae;

        public static final int lenovo_dialog_margin_left = 0x7f0a0000 ;
        public static final int lenovo_dialog_margin_top = 0x7f0a0001;
        public static final int lenovo_dialog_margin_right = 0x7f0a0002;
        public static final int lenovo_dialog_margin_bottom = 0x7f0a0003;
        public static final int lenovo_dialog_bg_margin_left = 0x7f0a0004;
        public static final int lenovo_dialog_bg_margin_right = 0x7f0a0005;
        public static final int lenovo_dialog_title_margin_top = 0x7f0a0006 ;
        public static final int lenovo_dialog_title_margin_bottom = 0x7f0a0007;
        public static final int lenovo_dialog_title_font_size = 0x7f0a0008;
        public static final int lenovo_dialog_title_height = 0x7f0a0009;
        public static final int lenovo_dialog_title_margin_left = 0x7f0a000a;
        public static final int lenovo_dialog_button_width = 0x7f0a000b;
        public static final int lenovo_dialog_button_height = 0x7f0a000c;
        public static final int lenovo_confirm_dialog_button_margin = 0x7f0a000d;
        public static final int lenovo_dialog_tow_button_margin_bottom = 0x7f0a000e;
        public static final int lenovo_dialog_message_font_size = 0x7f0a000f;
        public static final int lenovo_dialog_message_min_height = 0x7f0a0010;
        public static final int lenovo_dialog_message_margin_bottom = 0x7f0a0011;

        public static final int lenovo_dialog_progress_height = 0x7f0a0012;
        public static final int lenovo_dialog_progress_text_font_size = 0x7f0a0013;

        public static final int lenovo_dialog_list_min_height = 0x7f0a0014;
        public static final int lenovo_dialog_list_item_font_size = 0x7f0a0015;
        public static final int lenovo_dialog_list_margin_bottom = 0x7f0a0016;

        public static final int lenovo_dialog_multi_list_item_font_size = 0x7f0a0017;
        public static final int lenovo_dialog_multi_item_height = 0x7f0a0018;

        public static final int lenovo_dialog_status_button_margin_top = 0x7f0a0019;
        public static final int lenovo_dialog_status_text_margin_bottom = 0x7f0a001a;
        public static final int lenovo_dialog_status_text_font_size = 0x7f0a001b;

        public static final int lenovo_dialog_window_width = 0x7f0a001c;
        public static final int lenovo_dialog_button_height_clear_contacts = 0x7f0a001d;

        public static final int sta_height = 0x7f0a0024;

        public static final int switch_logo_bottom_padding = 0x7f0a0022;

        public static final int navigation_items_bg_width = 0x7f0a00d9;
        public static final int navigation_items_bg_height = 0x7f0a00d8;
        public static final int navigation_items_font_size = 0x7f0a001f;
        public static final int navigation_items_padding_up = 0x7f0a0020;
        public static final int navigation_items_padding_drawable = 0x7f0a0021;

        public static final int widget_height = 0x7f0a0023;
        public static final int widget_write_margin_top = 0x7f0a0025;
        public static final int widget_write_margin_left = 0x7f0a0026;
        public static final int widget_content_margin_top = 0x7f0a0027;
        public static final int widget_content_margin_left = 0x7f0a0028;
        public static final int widget_logo_size = 0x7f0a0029;

        public static final int title_height = 0x7f0a002a;
        public static final int new_blog_size = 0x7f0a002b;
        public static final int about_text_padding = 0x7f0a00cb;
        public static final int sync_img_back_padding = 0x7f0a002c;
        public static final int about_text_linespacing = 0x7f0a0033;
        public static final int about_text = 0x7f0a0032;
        public static final int about_text_copyRight = 0x7f0a0034;
        public static final int about_bakcimg_toppadding = 0x7f0a0031;
        public static final int about_copyright_bottom_margin = 0x7f0a0035;
        public static final int local_count_leftpadding = 0x7f0a0036;
        public static final int cloud_count_leftpadding = 0x7f0a0037;
        public static final int local_leftpadding = 0x7f0a0038;
        public static final int cloud_rightpadding = 0x7f0a0039;
        public static final int feature_items_margin_left = 0x7f0a003a;
        public static final int feature_name_margin_left = 0x7f0a003b;
        public static final int feature_name_margin_top = 0x7f0a003c;
        public static final int feature_list_addtion_leftpadding = 0x7f0a003d;
        public static final int feature_list_addtion_text_line = 0x7f0a003e;
        public static final int feature_list_addtion_toppadding = 0x7f0a003f;
        public static final int feature_list_addtion_toppadding2 = 0x7f0a0040;
        public static final int setting_main_height = 0x7f0a0041;
        public static final int setting_main_height2 = 0x7f0a0042;
        public static final int setting_account_text_width = 0x7f0a0043;
        public static final int feature_list_placeholder_margin_bottom = 0x7f0a0044;
        public static final int app_count_leftpadding = 0x7f0a004b;
        public static final int photo_count_leftpadding = 0x7f0a0061;
        public static final int photo_indicator_right = 0x7f0a0062;
        public static final int photo_notify_height = 0x7f0a0063;
        public static final int photo_notify_progress_linearlayout_padding_left_right = 0x7f0a0064;
        public static final int photo_notify_progress_linearlayout_padding_top_bottom = 0x7f0a0065;
        public static final int photo_notify_progress_content_marginfix = 0x7f0a0067;
        public static final int photo_notify_progress_content_padding_bottom = 0x7f0a0066;
        public static final int photo_notify_button_height = 0x7f0a0069;
        public static final int photo_notify_progress_content_padding_top = 0x7f0a0068;
        public static final int photo_notify_progress_content = 0x7f0a006a;
        public static final int photo_notify_finished_content_padding = 0x7f0a006c;
        public static final int photo_notify_finished_content = 0x7f0a006b;
        public static final int photo_notify_button_text_size = 0x7f0a006d;
        public static final int photo_notify_text_size_small = 0x7f0a006e;
        public static final int photo_notify_text_size_middle = 0x7f0a006f;
        public static final int photo_notify_finish_text_size = 0x7f0a0070;
        public static final int photo_notify_finish_titleimage_width = 0x7f0a0071;
        public static final int photo_notify_finish_titleimage_heigth = 0x7f0a0072;
        public static final int toggle_btn_width = 0x7f0a0073;
        public static final int toggle_btn_margin = 0x7f0a0074;
        public static final int toggle_btn_height = 0x7f0a0075;
        public static final int doc_bottom_btn_area_height = 0x7f0a0076;
        public static final int photo_cloud_grid_frame_width = 0x7f0a0077;
        public static final int photo_cloud_grid_album_pic_width = 0x7f0a0078;
        public static final int photo_cloud_grid_album_name_maxwidth = 0x7f0a0079;
        public static final int photo_cloud_grid_album_name_txtsize = 0x7f0a007a;
        public static final int photo_cloud_grid_album_count_txtsize = 0x7f0a007b;
        public static final int photo_cloud_grid_album_icon_width = 0x7f0a007c;
        public static final int photo_cloud_grid_album_icon_heigth = 0x7f0a007d;
        public static final int photo_space_margin = 0x7f0a007e;
        public static final int photo_album_select_textsize = 0x7f0a0081;
        public static final int photo_album_number_textsize = 0x7f0a0080;
        public static final int photo_album_name_textsize = 0x7f0a007f;
        public static final int photo_cloud_album_margine = 0x7f0a0082;
        public static final int dialog_left_margin = 0x7f0a0083;
        public static final int dialog_top_margin = 0x7f0a0084;
        public static final int dialog_right_margin = 0x7f0a0085;
        public static final int dialog_bottom_margin = 0x7f0a0086;
        public static final int dialog_btn_close_right_margin = 0x7f0a0087;
        public static final int dialog_btn_close_top_margin = 0x7f0a0088;
        public static final int dialog_title_logo_left_margin = 0x7f0a0089;
        public static final int dialog_title_height = 0x7f0a008a;
        public static final int log_text_size = 0x7f0a008b;
        public static final int user_advise_num = 0x7f0a008c;
        public static final int user_advise = 0x7f0a008d;
        public static final int user_advise_hint = 0x7f0a008e;
        public static final int query_log_button_height = 0x7f0a008f;
        public static final int loading_bar_height = 0x7f0a0090;
        public static final int loading_bar_width = 0x7f0a0091;
        public static final int loading_bar_text_size = 0x7f0a0092;
        public static final int sd_app_first_text = 0x7f0a0093;
        public static final int sd_app_name = 0x7f0a0094;
        public static final int sd_app_des = 0x7f0a0095;
        public static final int sd_backup_bottom_log_margin = 0x7f0a0096;
        public static final int sd_backup_bottom_log_height = 0x7f0a0097;
        public static final int progress_word_margin = 0x7f0a0098;
        public static final int sync_progress_finish_box_title_font_size = 0x7f0a0099;
        public static final int sync_progress_finish_box_content_font_size = 0x7f0a009a;
        public static final int sync_progress_finish_box_tip_font_size = 0x7f0a009b;
        public static final int button_size = 0x7f0a009c;
        public static final int button_padding_h = 0x7f0a009d;
        public static final int top_padding_h = 0x7f0a009f;
        public static final int top_padding_v = 0x7f0a00a0;
        public static final int settingv3_state_title_size = 0x7f0a00a1;
        public static final int settingv3_item_padding = 0x7f0a00a2;
        public static final int settingv3_item_txt_size = 0x7f0a00a3;
        public static final int settingv3_item_padding_small = 0x7f0a00a4;
        public static final int settingv3_item_padding_large = 0x7f0a00a5;
        public static final int settingv3_item_txt_size_bar = 0x7f0a00a6;
        public static final int settingv3_list_line = 0x7f0a00a7;
        public static final int title_size = 0x7f0a00a8;
        public static final int about_web_text_padding = 0x7f0a002f;
        public static final int about_web_text_top_margin = 0x7f0a0030;
        public static final int about_text_top_margin = 0x7f0a002e;
        public static final int introduce_bottom_padding = 0x7f0a002d;
        public static final int button_height = 0x7f0a001e;
        public static final int clear_contact_bottom_dimen = 0x7f0a00a9;
        public static final int first_margin_top = 0x7f0a00aa;
        public static final int second_margin_top = 0x7f0a00ab;
        public static final int third_margin_top = 0x7f0a00ac;
        public static final int forth_margin_top = 0x7f0a00ad;
        public static final int sub_content_size = 0x7f0a00bf;
        public static final int menu_list_item_height = 0x7f0a00b9;
        public static final int menu_list_topbar_height = 0x7f0a00ba;
        public static final int menu_list_bottombar_height = 0x7f0a00bb;
        public static final int menu_list_img_margin = 0x7f0a00bc;
        public static final int menu_list_txt_margin = 0x7f0a00bd;
        public static final int sms_list_contact_margin_left = 0x7f0a00af;
        public static final int sms_list_contact_margin_right = 0x7f0a00b0;
        public static final int sms_list_contact_margin_v = 0x7f0a00b1;
        public static final int sms_list_contact_margin_m = 0x7f0a00b3;
        public static final int sms_list_send_margin = 0x7f0a00b4;
        public static final int sms_list_send_margin_txt_v = 0x7f0a00b5;
        public static final int sms_list_send_margin_txt_h = 0x7f0a00b6;
        public static final int sms_list_contact_margin_checkbox = 0x7f0a00b2;
        public static final int mms_list_checkbox_margin = 0x7f0a00b8;
        public static final int mms_list_margin_v = 0x7f0a00b7;
        public static final int window_min_width = 0x7f0a00c1;
        public static final int sdcard_choose_padding = 0x7f0a00c0;
        public static final int sawtooth_margin_top = 0x7f0a00c2;
        public static final int introduce_button_margin_top = 0x7f0a00c4;
        public static final int introduce_button_margin_right = 0x7f0a00c5;
        public static final int feature_list_items_padding_top = 0x7f0a00c3;
        public static final int feature_list_items_padding_top2 = 0x7f0a00c6;
        public static final int feature_list_items_padding_bottom = 0x7f0a00c7;
        public static final int feature_list_items_margin_left = 0x7f0a00c8;
        public static final int feature_list_items_margin_right = 0x7f0a00c9;
        public static final int feature_list_addition_account_margin_left = 0x7f0a00ca;
        public static final int sync_setting_padding = 0x7f0a00e1;
        public static final int sync_sign_right_padding = 0x7f0a00e3;
        public static final int sync_text_tosign_padding = 0x7f0a00e4;
        public static final int feature_list_addtion_count_toppadding = 0x7f0a00e5;
        public static final int photo_list_group_height = 0x7f0a00e6;
        public static final int photo_group_image_size = 0x7f0a00e7;
        public static final int photo_group_name_width = 0x7f0a00e8;
        public static final int main_pager_margin_top = 0x7f0a00e9;
        public static final int app_recommend_progressbar_width = 0x7f0a00eb;
        public static final int app_recommend_title_width = 0x7f0a00ec;
        public static final int app_recommend_item_space = 0x7f0a00ed;
        public static final int main_app_recommend_item_width = 0x7f0a00ee;
        public static final int main_app_recommend_width = 0x7f0a00ef;
        public static final int main_app_recommend_offset = 0x7f0a00f0;
        public static final int main_box_vertical_spacing = 0x7f0a00f1;
        public static final int main_pager_contact_v2_height = 0x7f0a00f2;
        public static final int main_pager_contact_v2_tip_bottom = 0x7f0a00f3;
        public static final int main_sync_view_ball_padding_top = 0x7f0a00f4;
        public static final int main_sync_view_ball_click_size = 0x7f0a00f5;
        public static final int six_margin_top = 0x7f0a00f7;
        public static final int five_margin_top = 0x7f0a00f6;
        public static final int main_sync_ongoing_view_margin_top = 0x7f0a00f8;
        public static final int main_sync_text_num_size = 0x7f0a00f9;
        public static final int main_sync_text_percent_size = 0x7f0a00fa;
        public static final int main_sync_error_view_margin_top = 0x7f0a00fb;
        public static final int main_sync_view_water_content_height = 0x7f0a00fc;
        public static final int onekey_progress_width = 0x7f0a00fd;
        public static final int contact_cloud_num_pos_margin_left = 0x7f0a00fe;
        public static final int contact_cloud_num_pos_margin_bottom = 0x7f0a00ff;
        public static final int contact_guide_cloud_margin_top = 0x7f0a0100;
        public static final int contact_guide_local_margin_bottom = 0x7f0a0101;
        public static final int contact_restore_card_margin_top = 0x7f0a0102;
        public static final int contact_backup_card_margin_bottom = 0x7f0a0103;
        public static final int default_title_indicator_title_padding=0x7f0a010d;
        public static final int default_title_indicator_clip_padding=0x7f0a0107;
        public static final int slidingmenu_offset=0x7f0a0104;
        public static final int default_title_indicator_footer_padding=0x7f0a010b;
        public static final int default_title_indicator_footer_indicator_height=0x7f0a0109;
        public static final int default_title_indicator_footer_line_height=0x7f0a0108;
        public static final int default_title_indicator_footer_indicator_underline_padding=0x7f0a010a;
        public static final int default_title_indicator_text_size=0x7f0a010c;
        public static final int default_title_indicator_top_padding=0x7f0a010e;
        public static final int about_text_top_padding=0x7f0a00cc;
        public static final int about_item_height=0x7f0a00cd;
        public static final int about_item_margintop=0x7f0a00ce;
        public static final int about_item_margintop1=0x7f0a00cf;
        public static final int about_item_margin=0x7f0a00d0;
        public static final int app_top_bar_margin_right=0x7f0a005b;
        public static final int app_button_height=0x7f0a005a;
        public static final int app_list_group_margin_top=0x7f0a0057;
        public static final int app_top_bar_margin_horizontal=0x7f0a0058;
        public static final int app_group_text_margin_left=0x7f0a0059;
        public static final int backup_app_name_width=0x7f0a0056;
        public static final int app_list_item_height=0x7f0a0060;
        public static final int main_top_text_size=0x7f0a00d1;
        public static final int about_version_font=0x7f0a00e2;
        public static final int app_content_padding=0x7f0a0053;
        public static final int app_regain_space_margin=0x7f0a0054;
        public static final int main_sync_state_view_height=0x7f0a0049;
        public static final int about_title_font=0x7f0a004a;
        public static final int regain_app_space_margin=0x7f0a0055;
        public static final int app_backup_list_icon=0x7f0a004d;
        public static final int backup_app_name_font_size=0x7f0a004e;
        public static final int backup_app_version_font_size=0x7f0a004f;
        public static final int app_number_text_size=0x7f0a0050;
        public static final int app_number_text_margin_top=0x7f0a0052;
        public static final int app_number_text_margin=0x7f0a0051;
        public static final int regain_app_install_btn_size=0x7f0a005d;
        public static final int regain_app_install_btn_width=0x7f0a005e;
        public static final int regain_app_install_btn_height=0x7f0a005f;
        public static final int main_content_size=0x7f0a00be;

        public static final int main_content_top = 0x7f0a0046;
        public static final int main_content_link_top = 0x7f0a0047;
        public static final int main_app_recommend_top = 0x7f0a0048;
        public static final int setting_list_blank = 0x7f0a0045;
        public static final int app_backup_icon_margin = 0x7f0a004c;
        public static final int regain_app_font_size = 0x7f0a005c;
        public static final int rgbtn_size = 0x7f0a009e;
        public static final int main_desc_bg_height = 0x7f0a00d2;
        public static final int main_item_bg_height = 0x7f0a00d3;
        public static final int main_item_shadow_height = 0x7f0a00d4;
        public static final int main_item_bg_width = 0x7f0a00d5;
        public static final int main_item_text_size = 0x7f0a00d6;
        public static final int main_item_desc_size = 0x7f0a00d7;
        public static final int navigation_items_text_size = 0x7f0a00da;
        public static final int main_top_image_to_right = 0x7f0a00db;
        public static final int main_list_to_top = 0x7f0a00dc;
        public static final int main_list_padding = 0x7f0a00dd;
        public static final int main_statistics_to_top = 0x7f0a00de;
        public static final int main_statistics_line_padding = 0x7f0a00df;
        public static final int main_statistics_text_size = 0x7f0a00e0;
        public static final int app_main_pager_margin_top = 0x7f0a00ea;
        public static final int shadow_width = 0x7f0a0105;
        public static final int metro_gap = 0x7f0a0106;
    }
    /**
     * Resource identifier constants for attributes, arrays and animations.
     */
    public static final class attr {

        public static final int animateOnClick = 0x7f010008;

        public static final int direction = 0x7f010002;

        public static final int bottomOffset = 0x7f010005;
        public static final int topOffset = 0x7f010006;

        public static final int linePosition = 0x7f010027;

        public static final int behindOffset = 0x7f01000f;

        public static final int footerColor = 0x7f010020;

        public static final int behindScrollScale = 0x7f010011;

        public static final int selectedColor = 0x7f01001c;

        public static final int footerPadding = 0x7f010026;

        public static final int fadeEnabled = 0x7f010016;

        public static final int behindWidth = 0x7f010010;

        public static final int centered = 0x7f01001b;

        public static final int clipPadding = 0x7f01001f;

        public static final int viewAbove = 0x7f01000d;

        public static final int selectedBold = 0x7f010028;

        public static final int footerIndicatorHeight = 0x7f010024;

        public static final int footerIndicatorStyle = 0x7f010023;

        public static final int shadowWidth = 0x7f010015;

        public static final int titlePadding = 0x7f010029;

        public static final int fadeDegree = 0x7f010017;

        public static final int footerLineHeight = 0x7f010022;

        public static final int allowSingleTap = 0x7f010007;

        public static final int mode = 0x7f01000c;

        public static final int footerIndicatorUnderlinePadding = 0x7f010025;

        public static final int strokeWidth = 0x7f01001d;

        public static final int footerIndicatorColor = 0x7f010021;

        public static final int shadowDrawable = 0x7f010014;

        public static final int unselectedColor = 0x7f01001e;

        public static final int selectorEnabled = 0x7f010018;

        public static final int textSize = 0x7f01000a;

        public static final int content = 0x7f010004;

        public static final int textColor = 0x7f01000b;

        public static final int topPadding = 0x7f01002a;

        public static final int viewPadding = 0x7f010009;

        public static final int viewBehind = 0x7f01000e;

        public static final int handle = 0x7f010003;

        public static final int listChoiceIndicatorMultiple = 0x7f010000;

        public static final int selectorDrawable = 0x7f010019;

        public static final int listChoiceIndicatorSingle = 0x7f010001;

        public static final int touchModeAbove = 0x7f010012;

        public static final int touchModeBehind = 0x7f010013;

        public static final int vpiTitlePageIndicatorStyle = 0x7f01001a;
    }

    public static final class array {

        public static final int home_menu = 0x7f0c0002;

        public static final int frequency_answer = 0x7f0c0000;

        public static final int home_menu_desc = 0x7f0c0003;

        public static final int sync_operation_items_local = 0x7f0c0008;

        public static final int frequency_question = 0x7f0c0001;

        public static final int sync_operation_items_cloud = 0x7f0c0007;

        public static final int sync_operation_items = 0x7f0c0006;

        public static final int onekeySelectorValues = 0x7f0c0005;

        public static final int home_menu_icon = 0x7f0c0004;
    }

    public static final class anim {

        public static final int guide_imp_sim_hand = 0x7f040011;

        public static final int local_anim5 = 0x7f040017;

        public static final int bottom_view_slide_appear = 0x7f040000;

        public static final int cloud_anim1 = 0x7f040002;

        public static final int local_anim6 = 0x7f040018;

        public static final int common_slide_left_in = 0x7f040009;

        public static final int shrink_from_bottomleft_to_topright = 0x7f04001f;

        public static final int water_wave_3_3 = 0x7f040026;

        public static final int common_slide_right_out = 0x7f04000c;

        public static final int common_slide_right_in = 0x7f04000b;

        public static final int water_wave_2_2 = 0x7f040024;

        public static final int water_wave_3 = 0x7f040025;

        public static final int common_slide_left_out = 0x7f04000a;

        public static final int guide_imp_sim_cycle = 0x7f040010;

        public static final int drop_app_anim = 0x7f04000d;

        public static final int local_card_backup = 0x7f040019;

        public static final int cloud_anim5 = 0x7f040006;

        public static final int local_anim1 = 0x7f040013;

        public static final int local_anim3 = 0x7f040015;

        public static final int bottom_view_slide_disappear = 0x7f040001;

        public static final int local_anim2 = 0x7f040014;

        public static final int cloud_anim4 = 0x7f040005;

        public static final int local_anim4 = 0x7f040016;

        public static final int icon_show = 0x7f040012;

        public static final int scale_animation = 0x7f04001b;

        public static final int cloud_anim6 = 0x7f040007;

        public static final int cloud_anim3 = 0x7f040004;

        public static final int grow_from_bottomright_to_topleft = 0x7f04000e;

        public static final int shake_local_card = 0x7f04001e;

        public static final int cloud_anim2 = 0x7f040003;

        public static final int water_wave_2 = 0x7f040023;

        public static final int shake_cloud_card = 0x7f04001d;

        public static final int water_wave_1_1 = 0x7f040022;

        public static final int main_sync_progress = 0x7f04001a;

        public static final int water_wave_1 = 0x7f040021;

        public static final int scale_animation_center = 0x7f04001c;

        public static final int shrink_from_topleft_to_bottomright = 0x7f040020;

        public static final int cloud_card_restore = 0x7f040008;

        public static final int grow_from_topright_to_bottomleft = 0x7f04000f;
    }
}
