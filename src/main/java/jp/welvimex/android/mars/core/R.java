package jp.welvimex.android.mars.core;

public final class R {

    public static final class style {

        public static final int BlackBody = 2131755236;
        public static final int BlackBodyDefault = 2131755237;
        public static final int BlackButtonText = 2131755238;
        public static final int BlackCaption = 2131755239;
        public static final int BlackCaptionDefault = 2131755240;
        public static final int BlackDisabledText1 = 2131755241;
        public static final int BlackDisabledText2 = 2131755242;
        public static final int BlackDisabledText3 = 2131755243;
        public static final int BlackHeadline1 = 2131755244;
        public static final int BlackHeadline2 = 2131755245;
        public static final int BlackHint1 = 2131755246;
        public static final int BlackHint2 = 2131755247;
        public static final int BlackLink = 2131755248;
        public static final int BlackTitle1 = 2131755249;
        public static final int BlackTitle2 = 2131755250;
        public static final int BlueButtonText1 = 2131755251;
        public static final int BlueButtonText2 = 2131755252;
        public static final int BlueLink1 = 2131755253;
        public static final int BlueLink2 = 2131755254;
        public static final int BlueLink3 = 2131755255;
        public static final int ButtonCompat = 2131755256;
        public static final int ButtonCompatBase = 2131755257;
        public static final int ButtonCompatBorderless = 2131755258;
        public static final int ButtonCompatBorderlessOverlay = 2131755259;
        public static final int ButtonCompatOverlay = 2131755260;
        public static final int DropdownPopupWindow = 2131755272;
        public static final int RobotoMediumStyle = 2131755348;
        public static final int TextAppearance = 2131755402;
        public static final int WhiteBody = 2131755636;
        public static final int WhiteBodyIncognito = 2131755637;
        public static final int WhiteButtonText = 2131755638;
        public static final int WhiteHeadline1 = 2131755639;
        public static final int WhiteHeadline2 = 2131755640;
        public static final int WhiteHeadlineIncognito = 2131755641;
        public static final int WhiteLink = 2131755642;
        public static final int WhiteTitle1 = 2131755643;
        public static final int WhiteTitle2 = 2131755644;
    }

    public static final class id {

        public static final int apart = 2131296368;
        public static final int dropdown_label = 2131296723;
        public static final int dropdown_label_wrapper = 2131296724;
        public static final int dropdown_popup_window = 2131296726;
        public static final int dropdown_sublabel = 2131296727;
        public static final int end = 2131296739;
        public static final int end_dropdown_icon = 2131296741;
        public static final int start = 2131297652;
        public static final int start_dropdown_icon = 2131297656;
    }

    public static final class drawable {

        public static final int button_borderless_compat = 2131230885;
        public static final int button_compat = 2131230886;
        public static final int button_compat_shape = 2131230887;
        public static final int dropdown_label_color = 2131230985;
        public static final int dropdown_popup_background = 2131230986;
        public static final int dropdown_popup_background_down = 2131230987;
        public static final int dropdown_popup_background_up = 2131230988;
    }

    public static final class dimen {

        public static final int button_compat_corner_radius = 2131165277;
        public static final int config_min_scaling_span = 2131165311;
        public static final int dropdown_icon_margin = 2131165415;
        public static final int dropdown_item_divider_height = 2131165416;
        public static final int dropdown_item_height = 2131165417;
        public static final int dropdown_item_label_margin = 2131165418;
        public static final int headline_size_large = 2131165451;
        public static final int headline_size_medium = 2131165452;
        public static final int text_size_large = 2131165969;
        public static final int text_size_medium = 2131165970;
        public static final int text_size_small = 2131165974;
    }

    public static final class color {

        public static final int black_alpha_38 = 2131099692;
        public static final int black_body_color_list = 2131099693;
        public static final int black_title_color_list = 2131099694;
        public static final int blue_when_enabled = 2131099695;
        public static final int default_icon_color = 2131099776;
        public static final int default_icon_color_blue = 2131099777;
        public static final int default_text_color = 2131099784;
        public static final int default_text_color_link = 2131099785;
        public static final int default_text_color_secondary = 2131099786;
        public static final int disabled_text_color = 2131099832;
        public static final int dropdown_dark_divider_color = 2131099836;
        public static final int dropdown_divider_color = 2131099837;
        public static final int modern_blue_300 = 2131099920;
        public static final int modern_blue_600 = 2131099921;
        public static final int modern_grey_100 = 2131099922;
        public static final int modern_grey_200 = 2131099923;
        public static final int modern_grey_300 = 2131099924;
        public static final int modern_grey_400 = 2131099925;
        public static final int modern_grey_50 = 2131099926;
        public static final int modern_grey_500 = 2131099927;
        public static final int modern_grey_600 = 2131099928;
        public static final int modern_grey_700 = 2131099929;
        public static final int modern_grey_800 = 2131099930;
        public static final int modern_grey_900 = 2131099931;
    }

    public static final class integer {

        public static final int min_screen_width_bucket = 2131361814;
    }

    public static final class layout {

        public static final int dropdown_item = 2131492970;
    }

    public static final class attr {

        public static final int buttonAlignment = 2130968687;
        public static final int buttonColor = 2130968693;
        public static final int buttonRaised = 2130968698;
        public static final int cornerRadiusBottomEnd = 2130968832;
        public static final int cornerRadiusBottomStart = 2130968833;
        public static final int cornerRadiusTopEnd = 2130968834;
        public static final int cornerRadiusTopStart = 2130968835;
        public static final int layout = 2130969073;
        public static final int leading = 2130969148;
        public static final int primaryButtonText = 2130969327;
        public static final int secondaryButtonText = 2130969374;
        public static final int stackedMargin = 2130969415;
    }

    public static final class styleable {
        public static final int[] AsyncViewStub = {2130969073};
        public static final int[] ButtonCompat = {2130968693, 2130968698};
        public static final int[] DualControlLayout = {2130968687, 2130969327, 2130969374, 2130969415};
        public static final int[] RoundedCornerImageView = {2130968832, 2130968833, 2130968834, 2130968835};
        public static final int[] TextViewWithLeading = {2130969148};
        public static final int AsyncViewStub_layout = 0;
        public static final int ButtonCompat_buttonColor = 0;
        public static final int ButtonCompat_buttonRaised = 1;
        public static final int DualControlLayout_buttonAlignment = 0;
        public static final int DualControlLayout_primaryButtonText = 1;
        public static final int DualControlLayout_secondaryButtonText = 2;
        public static final int DualControlLayout_stackedMargin = 3;
        public static final int RoundedCornerImageView_cornerRadiusBottomEnd = 0;
        public static final int RoundedCornerImageView_cornerRadiusBottomStart = 1;
        public static final int RoundedCornerImageView_cornerRadiusTopEnd = 2;
        public static final int RoundedCornerImageView_cornerRadiusTopStart = 3;
        public static final int TextViewWithLeading_leading = 0;
    }
}
