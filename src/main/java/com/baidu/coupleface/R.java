package com.baidu.coupleface;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int loading_dialog_round=0x7f040000;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int image_score_margin_bottom=0x7f050000;
    }
    public static final class drawable {
        public static final int all_bg=0x7f020000;
        public static final int app_icon=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int num_0=0x7f020003;
        public static final int num_1=0x7f020004;
        public static final int num_2=0x7f020005;
        public static final int num_3=0x7f020006;
        public static final int num_4=0x7f020007;
        public static final int num_5=0x7f020008;
        public static final int num_6=0x7f020009;
        public static final int num_7=0x7f02000a;
        public static final int num_8=0x7f02000b;
        public static final int num_9=0x7f02000c;
        public static final int result_detial_image_bg=0x7f02000d;
        public static final int result_detial_retry=0x7f02000e;
        public static final int result_detial_save=0x7f02000f;
        public static final int result_detial_share=0x7f020010;
        public static final int result_item_bg=0x7f020011;
        public static final int result_item_bg_clicked=0x7f020012;
        public static final int result_item_bg_normal=0x7f020013;
        public static final int result_item_image_bg=0x7f020014;
        public static final int result_list_item_arrow=0x7f020015;
        public static final int select_image_bg=0x7f020016;
        public static final int select_photo_button=0x7f020017;
        public static final int splash_image=0x7f020018;
        public static final int start_pic=0x7f020019;
        public static final int take_photo_button=0x7f02001a;
        public static final int title_back=0x7f02001b;
        public static final int title_bg=0x7f02001c;
        public static final int upload_bg=0x7f02001d;
        public static final int upload_error=0x7f02001e;
        public static final int upload_loading=0x7f02001f;
    }
    public static final class id {
        public static final int again=0x7f070006;
        public static final int all_layout=0x7f070002;
        public static final int back=0x7f070020;
        public static final int button_layout=0x7f070004;
        public static final int des_layout=0x7f070012;
        public static final int des_mark_1=0x7f07001a;
        public static final int des_mark_2=0x7f07001b;
        public static final int head_image=0x7f070011;
        public static final int head_layout=0x7f070010;
        public static final int image_score=0x7f07000f;
        public static final int listview=0x7f070019;
        public static final int loading=0x7f070028;
        public static final int local_photo=0x7f07000d;
        public static final int name=0x7f070013;
        public static final int name_march=0x7f070009;
        public static final int net_error_layout=0x7f070026;
        public static final int net_notifa=0x7f070024;
        public static final int not_recom_layout=0x7f070025;
        public static final int photo=0x7f070027;
        public static final int photo_layout=0x7f07000c;
        public static final int result_des=0x7f07000b;
        public static final int result_photo=0x7f07000e;
        public static final int right_button=0x7f070021;
        public static final int score=0x7f070015;
        public static final int score_des_layout=0x7f070008;
        public static final int score_image_1=0x7f070016;
        public static final int score_image_2=0x7f070017;
        public static final int score_image_3=0x7f070018;
        public static final int score_mark=0x7f070014;
        public static final int score_text=0x7f07000a;
        public static final int screen_layout=0x7f070007;
        public static final int select_image=0x7f07001c;
        public static final int select_image_des=0x7f07001d;
        public static final int select_photo=0x7f07001e;
        public static final int share=0x7f070005;
        public static final int tag_frist=0x7f070000;
        public static final int tag_second=0x7f070001;
        public static final int take_photo=0x7f07001f;
        public static final int title=0x7f070003;
        public static final int title_text=0x7f070022;
        public static final int upload_des=0x7f070023;
        public static final int upload_error=0x7f070029;
    }
    public static final class layout {
        public static final int result_detial_layout=0x7f030000;
        public static final int result_list_item=0x7f030001;
        public static final int result_list_layout=0x7f030002;
        public static final int select_photo_layout=0x7f030003;
        public static final int splash_layout=0x7f030004;
        public static final int title_layout=0x7f030005;
        public static final int upload_photo_layout=0x7f030006;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int check_net=0x7f060010;
        public static final int coupleface_score=0x7f060018;
        public static final int face_recom=0x7f06000a;
        public static final int get_photo_error=0x7f060003;
        public static final int name_match=0x7f060017;
        public static final int not_recom_1=0x7f06000b;
        public static final int not_recom_2=0x7f06000f;
        public static final int pl_take_photo=0x7f060007;
        public static final int please=0x7f06000c;
        public static final int press_exit=0x7f060005;
        public static final int re_upload_photo=0x7f060011;
        public static final int recom_error=0x7f060004;
        public static final int result_detail=0x7f060014;
        public static final int result_list=0x7f060013;
        public static final int save_error=0x7f060016;
        public static final int save_success=0x7f060015;
        public static final int score=0x7f060019;
        public static final int score0=0x7f06001a;
        public static final int score1=0x7f06001b;
        public static final int score2=0x7f06001c;
        public static final int score3=0x7f06001d;
        public static final int score4=0x7f06001e;
        public static final int score5=0x7f06001f;
        public static final int score6=0x7f060020;
        public static final int score7=0x7f060021;
        public static final int score8=0x7f060022;
        public static final int score9=0x7f060023;
        public static final int selece_des_2=0x7f060008;
        public static final int select_des=0x7f060001;
        public static final int select_des_1=0x7f060006;
        public static final int upload_des=0x7f060002;
        public static final int upload_other_photo=0x7f06000e;
        public static final int upload_photo=0x7f060009;
        public static final int yo=0x7f06000d;
        public static final int your_coupleface_score=0x7f060012;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
