package com.lenovo.lps.cloud.sync.row;

/**
 * Resource identifier constants for attributes, arrays and animations.
 */
public final class R {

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
