package com.htc.updater;

/**
 * Styleable attribute index constants and the matching int array declarations
 * for the styleable resources.
 */
public final class R {
    public static final class styleable {
        public static final int FrameLayout_android_foreground = 0;

        public static final int FrameLayout_android_measureAllChildren = 1;

        public static final int FrameLayout_android_foregroundGravity = 2;

        public static final int[] FrameLayout = { 0x01010109, 0x0101010a, 0x01010200 };
        public static final int[] FrameLayout_Layout = { 0x010100b3 };
        public static final int FrameLayout_Layout_android_layout_gravity = 0;

        public static final int HtcEmptyView_android_text = 0;

        public static final int[] HtcEmptyView = { 0x0101014f };

        public static final int ImageView_android_scaleType = 0;

        public static final int[] ImageView = { 0x0101011d };

        public static final int LinearLayout_Layout_android_layout_weight = 0;

        public static final int[] LinearLayout_Layout = { 0x01010181 };

        public static final int QuickContactBadge_android_drawable = 0;

        public static final int[] QuickContactBadge = { 0x01010199 };

        public static final int[] TabBar = { 0x01010199, 0x010101a5 };
        public static final int TabBar_android_drawable = 0;
        public static final int TabBar_android_color = 1;

        public static final int View_android_background = 0;

        public static final int View_android_padding = 1;

        public static final int View_android_paddingLeft = 2;

        public static final int View_android_paddingTop = 3;

        public static final int View_android_paddingRight = 4;

        public static final int View_android_paddingBottom = 5;

        public static final int View_android_focusable = 6;

        public static final int View_android_clickable = 7;

        public static final int[] View = { 0x010100d4, 0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8, 0x010100d9,
                0x010100da, 0x010100e5 };
        public static final int[] htc60AvtionBarStylable = { 0x7f010008 };
        public static final int htc60AvtionBarStylable_multiply_color = 0;

        public static final int Translucent_android_actionBarSize = 0;

        public static final int[] Translucent = { 0x010102eb };

        public static final int TextView_android_gravity = 0;

        public static final int TextView_android_minWidth = 1;

        public static final int TextView_android_minHeight = 2;

        public static final int TextView_android_text = 3;

        public static final int TextView_android_textAllCaps = 4;

        public static final int[] TextView = { 0x010100af, 0x0101013f, 0x01010140, 0x0101014f, 0x0101038c };

        public static final int[] TextAppearance = { 0x01010095, 0x01010096, 0x01010097, 0x01010098, 0x01010099,
                0x0101009a, 0x0101009b, 0x01010161, 0x01010162, 0x01010163, 0x01010164, 0x0101038c, 0x010103ac };

        public static final int TextAppearance_android_textSize = 0;

        public static final int TextAppearance_android_typeface = 1;

        public static final int TextAppearance_android_textStyle = 2;

        public static final int TextAppearance_android_textColor = 3;

        public static final int TextAppearance_android_textColorHighlight = 4;

        public static final int TextAppearance_android_textColorHint = 5;

        public static final int TextAppearance_android_textColorLink = 6;

        public static final int TextAppearance_android_shadowColor = 7;

        public static final int TextAppearance_android_shadowDx = 8;

        public static final int TextAppearance_android_shadowDy = 9;

        public static final int TextAppearance_android_shadowRadius = 10;

        public static final int TextAppearance_android_textAllCaps = 11;

        public static final int TextAppearance_android_fontFamily = 12;

        public static final int TableView_android_gravity = 0;

        public static final int TableView_android_horizontalSpacing = 1;

        public static final int TableView_android_verticalSpacing = 2;

        public static final int TableView_android_stretchMode = 3;

        public static final int TableView_android_columnWidth = 4;

        public static final int TableView_android_numColumns = 5;

        public static final int[] TableView = { 0x010100af, 0x01010114, 0x01010115, 0x01010116, 0x01010117, 0x01010118 };

        public static final int[] SlidingUpPanelLayout = { 0x7f01005d, 0x7f01005e, 0x7f01005f, 0x7f010060, 0x7f010061,
                0x7f010062, 0x7f010063, 0x7f010064, 0x7f010065 };

        public static final int SlidingUpPanelLayout_panelHeight = 0;

        public static final int SlidingUpPanelLayout_shadowHeight = 1;

        public static final int SlidingUpPanelLayout_paralaxOffset = 2;

        public static final int SlidingUpPanelLayout_fadeColor = 3;

        public static final int SlidingUpPanelLayout_flingVelocity = 4;

        public static final int SlidingUpPanelLayout_dragView = 5;

        public static final int SlidingUpPanelLayout_overlay = 6;

        public static final int SlidingUpPanelLayout_anchorPoint = 7;

        public static final int SlidingUpPanelLayout_initialState = 8;

        public static final int[] PopupBubbleWindow = { 0x0101016f, 0x01010199, 0x7f010059, 0x7f01005a, 0x7f01005b,
                0x7f01005c };

        public static final int PopupBubbleWindow_android_drawableLeft = 0;

        public static final int PopupBubbleWindow_android_drawable = 1;

        public static final int PopupBubbleWindow_popupBubbleBackground = 2;

        public static final int PopupBubbleWindow_popupBubbleTriangle = 3;

        public static final int PopupBubbleWindow_popupBubbleLeftTriangle = 4;

        public static final int PopupBubbleWindow_popupBubbleAnimationStyle = 5;

        public static final int[] OverlayDrawable = { 0x01010199, 0x010101a5, 0x010101e8, 0x7f010005, 0x7f010006,
                0x7f010007, 0x7f010008, 0x7f01000a };

        public static final int OverlayDrawable_android_color = 1;

        public static final int OverlayDrawable_android_drawable = 0;

        public static final int OverlayDrawable_light_category_color = 3;

        public static final int OverlayDrawable_category_color = 4;

        public static final int OverlayDrawable_dark_category_color = 5;

        public static final int OverlayDrawable_multiply_color = 6;

        public static final int OverlayDrawable_overlay_color = 7;

        public static final int OverlayDrawable_android_key = 2;

        public static final int[] HtcRosieWidget = { 0x7f010034, 0x7f010035, 0x7f010036 };
        public static final int HtcRosieWidget_id = 0;
        public static final int HtcRosieWidget_label = 1;
        public static final int HtcRosieWidget_date = 2;

        public static final int HtcRailingLayout_displayMode = 0;

        public static final int[] HtcRailingLayout = { 0x7f01001d };

        public static final int HtcProgressBar_android_entries = 0;

        public static final int HtcProgressBar_displayMode = 1;

        public static final int[] HtcProgressBar = { 0x010100b2, 0x7f01001d };

        public static final int HtcFooterButton_android_src = 0;

        public static final int HtcFooterButton_android_singleLine = 1;

        public static final int HtcFooterButton_backgroundMode = 2;

        public static final int[] HtcFooterButton = { 0x01010119, 0x0101015d, 0x7f010023 };

        public static final int HtcSpinner_android_drawable = 1;

        public static final int HtcSpinner_android_prompt = 0;

        public static final int HtcSpinner_overlay_color = 2;

        public static final int[] HtcSpinner = { 0x0101017b, 0x01010199, 0x7f01000a };

        public static final int[] HtcDateTimePickerStyle = { 0x01010199 };
        public static final int HtcDateTimePickerStyle_android_drawable = 0;

        public static final int[] HtcButtonStyle = { 0x01010199 };
        public static final int HtcButtonStyle_android_drawable = 0;

        public static final int[] HtcTheme = { 0x7f010037, 0x7f010038, 0x7f010039, 0x7f01003a, 0x7f01003b, 0x7f01003c,
                0x7f01003d, 0x7f01003e, 0x7f01003f, 0x7f010040, 0x7f010041, 0x7f010042, 0x7f010043, 0x7f010044,
                0x7f010045, 0x7f010046, 0x7f010047, 0x7f010048, 0x7f010049, 0x7f01004a, 0x7f01004b, 0x7f01004c,
                0x7f01004d, 0x7f01004e, 0x7f01004f, 0x7f010050, 0x7f010051, 0x7f010052, 0x7f010053, 0x7f010054,
                0x7f010055, 0x7f010056, 0x7f010057, 0x7f010058 };

        public static final int HtcTheme_alertDialogStyle = 0;

        public static final int HtcTheme_buttonStyle = 1;

        public static final int HtcTheme_dateTimePickerStyle = 2;

        public static final int HtcTheme_popupBubbleWindowStyle = 3;

        public static final int HtcTheme_listPopupBubbleWindowStyle = 4;

        public static final int HtcTheme_dropDownExpandableListViewStyle = 5;

        public static final int HtcTheme_dropDownListViewStyle = 6;

        public static final int HtcTheme_attr_progress_dialog_drawable = 7;

        public static final int HtcTheme_skin_b_button_primary = 8;

        public static final int HtcTheme_htcListItemStyle = 9;

        public static final int HtcTheme_spinnerStyle = 10;

        public static final int HtcTheme_tabbarStyle = 11;

        public static final int HtcTheme_skin_color = 12;

        public static final int HtcTheme_htcReorderListViewStyle = 13;

        public static final int HtcTheme_quickContactBadgeStyle = 14;

        public static final int HtcTheme_htcListItemSeparatorStyle = 15;

        public static final int HtcTheme_htcListViewStyle = 16;

        public static final int HtcTheme_htcAutoCompleteTextViewStyle = 17;

        public static final int HtcTheme_htcEditTextStyle = 18;

        public static final int HtcTheme_footerStyle = 19;

        public static final int HtcTheme_footerButtonStyle = 20;

        public static final int HtcTheme_HtcPreferenceSeekBarAttr = 21;

        public static final int HtcTheme_htcProgressBarStyle = 22;

        public static final int HtcTheme_htcProgressBarStyleIndeterminate = 23;

        public static final int HtcTheme_htcProgressBarStyleIndeterminateSmall = 24;

        public static final int HtcTheme_htcProgressBarStyleHorizontalFull = 25;

        public static final int HtcTheme_htcSeekBarStyle = 26;

        public static final int HtcTheme_htcPopupContainerStyle = 27;

        public static final int HtcTheme_actionBarStyle = 28;

        public static final int HtcTheme_actionBarBackupStyle = 29;

        public static final int HtcTheme_actionBarSearchStyle = 30;

        public static final int HtcTheme_actionBarRefreshStyle = 31;

        public static final int HtcTheme_actionBarDropDownStyle = 32;

        public static final int HtcTheme_htcListItemSerialNumberStyle = 33;

        public static final int[] HtcSwitch = { 0x01010106, 0x01010124, 0x01010125, 0x01010142, 0x7f010023 };

        public static final int HtcSwitch_android_checked = 0;

        public static final int HtcSwitch_android_textOn = 1;

        public static final int HtcSwitch_android_textOff = 2;

        public static final int HtcSwitch_android_thumb = 3;

        public static final int HtcSwitch_backgroundMode = 4;

        public static final int[] HtcSeekBar = { 0x010100b2, 0x010100d6, 0x010100d8, 0x01010142, 0x01010143,
                0x7f01001d };

        public static final int HtcSeekBar_android_entries = 0;

        public static final int HtcSeekBar_android_paddingLeft = 1;

        public static final int HtcSeekBar_android_paddingRight = 2;

        public static final int HtcSeekBar_android_thumb = 3;

        public static final int HtcSeekBar_android_thumbOffset = 4;

        public static final int HtcSeekBar_displayMode = 5;

        public static final int[] HtcReorderListView = { 0x01010199 };
        public static final int HtcReorderListView_android_drawable = 0;

        public static final int[] HtcPreferenceSeekBar = { 0x01010199 };
        public static final int HtcPreferenceSeekBar_android_drawable = 0;

        public static final int[] HtcPreferenceList = { 0x010100fb, 0x01010129 };

        public static final int HtcPreferenceList_android_listSelector = 0;

        public static final int HtcPreferenceList_android_divider = 1;

        public static final int[] HtcListView = { 0x01010199 };
        public static final int HtcListView_android_drawable = 0;

        public static final int[] HtcListItemTextComponentMode = { 0x7f010031, 0x7f010032 };

        public static final int HtcListItemTextComponentMode_textMode = 0;

        public static final int HtcListItemTextComponentMode_isMarquee = 1;

        public static final int[] HtcListItemSerialNumber = { 0x010100d4 };

        public static final int HtcListItemSerialNumber_android_background = 0;

        public static final int[] HtcListItemSeparator = { 0x01010002, 0x01010199, 0x7f01002d, 0x7f01002e, 0x7f01002f,
                0x7f010030 };

        public static final int HtcListItemSeparator_android_icon = 0;

        public static final int HtcListItemSeparator_android_drawable = 1;

        public static final int HtcListItemSeparator_leftText = 2;

        public static final int HtcListItemSeparator_middleText = 3;

        public static final int HtcListItemSeparator_rightText = 4;

        public static final int HtcListItemSeparator_leftIcon = 5;

        public static final int[] HtcListItemBubbleCount = { 0x010101bf };
        public static final int HtcListItemBubbleCount_android_repeatCount = 0;

        public static final int[] HtcListItem2LineText = { 0x7f01002c };

        public static final int HtcListItem2LineText_indicator = 0;

        public static final int[] HtcListItem = { 0x010100d4, 0x0101010c, 0x01010111, 0x01010119, 0x01010129, 0x01010199,
                0x7f01002b };
        public static final int HtcListItem_android_background = 0;
        public static final int HtcListItem_android_childIndicator = 1;
        public static final int HtcListItem_android_childDivider = 2;
        public static final int HtcListItem_android_src = 3;
        public static final int HtcListItem_android_divider = 4;
        public static final int HtcListItem_android_drawable = 5;
        public static final int HtcListItem_itemMode = 6;

        public static final int[] HtcListItem_Layout = { 0x7f010033 };

        public static final int HtcListItem_Layout_layout_type = 0;

        public static final int[] HtcIndicatorButton = { 0x7f01002a };

        public static final int HtcIndicatorButton_indicatorMode = 0;

        public static final int[] HtcFooter = { 0x010100d4, 0x01010119, 0x01010129, 0x7f010023, 0x7f010028, 0x7f010029 };
        public static final int HtcFooter_android_background = 0;
        public static final int HtcFooter_android_src = 1;
        public static final int HtcFooter_android_divider = 2;
        public static final int HtcFooter_backgroundMode = 3;
        public static final int HtcFooter_def_child_weight = 4;
        public static final int HtcFooter_footer_display_mode = 5;

        public static final int[] HtcFakescreen = { 0x01010251, 0x7f010027 };
        public static final int HtcFakescreen_android_initialLayout = 0;
        public static final int HtcFakescreen_fakescreenDisable = 1;

        public static final int[] HtcEditText = { 0x010100b2, 0x010100d4, 0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8,
                0x010100d9, 0x7f010023 };
        public static final int HtcEditText_android_padding = 2;
        public static final int HtcEditText_android_paddingLeft = 3;
        public static final int HtcEditText_android_paddingTop = 4;
        public static final int HtcEditText_android_paddingRight = 5;
        public static final int HtcEditText_android_paddingBottom = 6;
        public static final int HtcEditText_backgroundMode = 7;
        public static final int HtcEditText_android_background = 1;
        public static final int HtcEditText_android_entries = 0;

        public static final int[] HtcDrawer = { 0x01010063, 0x010100d4, 0x0101010c, 0x01010129, 0x0101012a, 0x01010240 };
        public static final int HtcDrawer_android_scrollbarSize = 0;
        public static final int HtcDrawer_android_background = 1;
        public static final int HtcDrawer_android_childIndicator = 2;
        public static final int HtcDrawer_android_divider = 3;
        public static final int HtcDrawer_android_dividerHeight = 4;
        public static final int HtcDrawer_android_verticalGap = 5;
        public static final int[] HtcDivider = { 0x0101030a, 0x0101032c };
        public static final int HtcDivider_android_dividerHorizontal = 1;
        public static final int HtcDivider_android_dividerVertical = 0;

        public static final int HtcCompoundButtonMode_isContentMultiply = 0;
        public static final int HtcCompoundButtonMode_hasOnState = 1;
        public static final int[] HtcCompoundButtonMode = { 0x7f010025, 0x7f010026 };

        public static final int[] HtcAutoCompleteTextView = { 0x010100b2, 0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8,
                0x010100d9, 0x01010176, 0x01010262, 0x010102ac, 0x010102ad, 0x7f010023 };

        public static final int HtcAutoCompleteTextView_android_entries = 0;

        public static final int HtcAutoCompleteTextView_android_padding = 1;

        public static final int HtcAutoCompleteTextView_android_paddingLeft = 2;

        public static final int HtcAutoCompleteTextView_android_paddingTop = 3;

        public static final int HtcAutoCompleteTextView_android_paddingRight = 4;

        public static final int HtcAutoCompleteTextView_android_paddingBottom = 5;

        public static final int HtcAutoCompleteTextView_android_dropDownWidth = 7;

        public static final int HtcAutoCompleteTextView_android_popupBackground = 6;

        public static final int HtcAutoCompleteTextView_android_dropDownHorizontalOffset = 8;
        public static final int HtcAutoCompleteTextView_android_dropDownVerticalOffset = 9;
        public static final int HtcAutoCompleteTextView_backgroundMode = 10;

        /**
         * 
         * HtcActionBar style attributes can be used to control the layout
         * and appearance of an ActionBarView. Default values for these
         * attributes are defined by the current widget theme.
         * 
         */
        public static final int[] HtcActionBar = new int[] {
                // PanelBackgroudStyle
                android.R.attr.panelFullBackground,
                // Background
                android.R.attr.background,
                // drawable
                android.R.attr.drawable
        };

        public static final int HtcActionBar_android_panelFullBackground = 0;

        public static final int HtcActionBar_android_background = 1;

        public static final int HtcActionBar_android_drawable = 2;

        public static final int HtcActionBarBackup_android_src = 0;

        public static final int HtcActionBarBackup_android_drawable = 1;

        public static final int HtcActionBarSearch_android_src = 0;

        public static final int HtcActionBarRefresh_android_src = 0;

        public static final int[] HtcActionBarBackup = new int[] {
                // Default Style
                android.R.attr.src,
                // drawable
                android.R.attr.drawable
        };

        public static final int HtcActionBarDropDown_android_src = 0;

        public static final int HtcActionBarDropDown_android_drawable = 1;

        public static final int[] HtcActionBarDropDown = new int[] {
                // Default Style
                android.R.attr.src,
                // drawable
                android.R.attr.drawable
        };

        public static final int[] HtcActionBarSearch = new int[] {
                // Default Style
                android.R.attr.src
        };

        public static final int[] HtcActionBarRefresh = new int[] {
                // Default Style
                android.R.attr.src
        };

        public static final int AbsCrabWalkView_android_drawSelectorOnTop = 0x00;

        public static final int AbsCrabWalkView_android_cacheColorHint = 0x02;

        public static final int AbsCrabWalkView_android_scrollingCache = 0x01;

        public static final int[] AbsCrabWalkView = { 16843004, 16843006, 16843009 };

        public static final int AbsTableView_android_stackFromBottom = 0x02;

        public static final int AbsTableView_android_listSelector = 0x00;

        public static final int AbsTableView_android_transcriptMode = 0x05;

        public static final int AbsTableView_android_drawSelectorOnTop = 0x01;

        public static final int AbsTableView_android_scrollingCache = 0x03;

        public static final int AbsTableView_android_cacheColorHint = 0x06;

        public static final int AbsTableView_android_textFilterEnabled = 0x04;

        public static final int[] AbsTableView = { 16843003, 16843004, 16843005, 16843006, 16843007, 16843008, 16843009 };

        public static final int[] ThemeColor = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
                0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d,
                0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015,
                0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b };

        public static final int ThemeColor_text_selection_opacity_color = 0;

        public static final int ThemeColor_text_selection_color = 1;

        public static final int ThemeColor_progress_track_start_color = 2;

        public static final int ThemeColor_progress_track_center_color = 3;

        public static final int ThemeColor_progress_track_end_color = 4;

        public static final int ThemeColor_light_category_color = 5;

        public static final int ThemeColor_category_color = 6;

        public static final int ThemeColor_dark_category_color = 7;

        public static final int ThemeColor_multiply_color = 8;

        public static final int ThemeColor_all_hyperlink_color = 9;

        public static final int ThemeColor_overlay_color = 10;

        public static final int ThemeColor_light_primaryfont_color = 11;

        public static final int ThemeColor_light_primaryfont_disable_color = 12;

        public static final int ThemeColor_light_secondaryfont_color = 13;

        public static final int ThemeColor_dark_primaryfont_color = 14;

        public static final int ThemeColor_dark_primaryfont_disable_color = 15;

        public static final int ThemeColor_dark_secondaryfont_color = 16;

        public static final int ThemeColor_tabfont_color = 17;

        public static final int ThemeColor_light_separatorfont_color = 18;

        public static final int ThemeColor_list_item_bg_center_color = 19;

        public static final int ThemeColor_list_item_bg_top_color = 20;

        public static final int ThemeColor_list_item_bg_bottom_color = 21;

        public static final int ThemeColor_highlight_color = 22;

        public static final int ThemeColor_ap_background_color = 23;

        public static final int ThemeColor_dark_ap_background_color = 24;

        public static final int ThemeColor_focused_color = 25;

        public static final int ThemeColor_standard_color = 26;

        public static final int ThemeColor_active_color = 27;

        public static final int[] ActionBarSize = { 0x010102eb };

        public static final int ActionBarSize_android_actionBarSize = 0;

        public static final int[] ActionBarTextView = { 0x01010034, 0x01010153 };

        public static final int ActionBarTextView_android_textAppearance = 0;

        public static final int ActionBarTextView_android_maxLines = 1;

        public static final int[] AlertDialog = { 0x010100c6, 0x010100c7, 0x010100c8, 0x010100c9, 0x010100ca,
                0x010100cb, 0x010100cc, 0x010100cd, 0x010100ce, 0x010100cf, 0x01010361 };

        public static final int AlertDialog_android_fullDark = 0;

        public static final int AlertDialog_android_topDark = 1;

        public static final int AlertDialog_android_centerDark = 2;

        public static final int AlertDialog_android_bottomDark = 3;

        public static final int AlertDialog_android_fullBright = 4;

        public static final int AlertDialog_android_topBright = 5;

        public static final int AlertDialog_android_centerBright = 6;

        public static final int AlertDialog_android_bottomBright = 7;

        public static final int AlertDialog_android_bottomMedium = 8;

        public static final int AlertDialog_android_centerMedium = 9;

        public static final int AlertDialog_android_actionMenuTextColor = 10;

        public static final int[] AscentAlignLayout_Layout = { 0x7f010021, 0x7f010022 };

        public static final int AscentAlignLayout_Layout_layout_alignType = 0;

        public static final int AscentAlignLayout_Layout_layout_alignView = 1;

        public static final int[] CommonTexture = { 0x01010054, 0x0101005e, 0x0101012f };

        public static final int CommonTexture_android_windowBackground = 0;

        public static final int CommonTexture_android_panelBackground = 1;

        public static final int CommonTexture_android_headerBackground = 2;

        public static final int[] CompoundButton = { 0x01010106, 0x01010107 };

        public static final int CompoundButton_android_checked = 0;

        public static final int CompoundButton_android_button = 1;

        public static final int[] DatePicker = { 0x0101017c, 0x0101017d, 0x0101033f, 0x01010340, 0x0101034b,
                0x0101034c, 0x01160053 };

        public static final int DatePicker_android_startYear = 0;

        public static final int DatePicker_android_endYear = 1;

        public static final int DatePicker_android_minDate = 2;

        public static final int DatePicker_android_maxDate = 3;

        public static final int DatePicker_android_spinnersShown = 4;

        public static final int DatePicker_android_calendarViewShown = 5;

        public static final int DatePicker_android_internalLayout = 6;

        public static final int[] DividerDrawable = { 0x010100c4, 0x010100d6, 0x010100d7, 0x010100d8, 0x010100d9,
                0x01010155, 0x01010159, 0x01010199 };

        public static final int DividerDrawable_android_orientation = 0;

        public static final int DividerDrawable_android_paddingLeft = 1;

        public static final int DividerDrawable_android_paddingTop = 2;

        public static final int DividerDrawable_android_paddingRight = 3;

        public static final int DividerDrawable_android_paddingBottom = 4;

        public static final int DividerDrawable_android_height = 5;

        public static final int DividerDrawable_android_width = 6;

        public static final int DividerDrawable_android_drawable = 7;

        public static final int[] HtcAnimationButtonMode = { 0x7f010023, 0x7f010024 };

        public static final int HtcAnimationButtonMode_backgroundMode = 0;

        public static final int HtcAnimationButtonMode_extAnimationMode = 1;
    }
    public static final class style {
        public static final int fixed_separator_primary_xs = 0x7f030165;
        public static final int fixed_separator_secondary_l = 0x7f030166;
        public static final int fixed_separator_secondary_m = 0x7f030167;
        public static final int fixed_separator_secondary_s = 0x7f030168;
        public static final int fixed_separator_secondary_xl = 0x7f030169;
        public static final int fixed_separator_secondary_xs = 0x7f03016a;
        public static final int fixed_shortcut_label_l = 0x7f03016b;
        public static final int fixed_shortcut_label_m = 0x7f03016c;
        public static final int fixed_source_label_m = 0x7f03016d;
        public static final int fixed_time_info_m = 0x7f03016e;
        public static final int fixed_time_pick_primary_m = 0x7f03016f;
        public static final int fixed_time_pick_primary_s = 0x7f030170;
        public static final int fixed_time_pick_primary_xs = 0x7f030171;
        public static final int fixed_title_primary_l = 0x7f030172;
        public static final int fixed_title_primary_m = 0x7f030173;
        public static final int fixed_title_primary_s = 0x7f030174;
        public static final int fixed_title_primary_xl = 0x7f030175;
        public static final int fixed_title_primary_xs = 0x7f030176;
        public static final int fixed_title_secondary_l = 0x7f030177;
        public static final int fixed_title_secondary_m = 0x7f030178;
        public static final int fixed_title_secondary_s = 0x7f030179;
        public static final int fixed_title_secondary_xl = 0x7f03017a;
        public static final int fixed_title_secondary_xs = 0x7f03017b;
        public static final int fixed_toggle_primary_m = 0x7f03017c;
        public static final int hTC_ShadowText1 = 0x7f03017d;
        public static final int htcAutoCompleteTextViewStyleDefault = 0x7f03017e;
        public static final int htcAutoCompleteTextViewStyleDefault_Dark = 0x7f03017f;
        public static final int htcEditTextStyleDefault = 0x7f030180;
        public static final int htcEditTextStyleDefault_Dark = 0x7f030181;
        public static final int htcListItem = 0x7f030182;
        public static final int htcListItem_Dark = 0x7f030183;
        public static final int info_primary_l = 0x7f030184;
        public static final int info_primary_m = 0x7f030185;
        public static final int info_primary_s = 0x7f030186;
        public static final int info_primary_xl = 0x7f030187;
        public static final int info_primary_xs = 0x7f030188;
        public static final int input_default_l = 0x7f030189;
        public static final int input_default_m = 0x7f03018a;
        public static final int input_default_s = 0x7f03018b;
        public static final int input_default_xl = 0x7f03018c;
        public static final int input_default_xs = 0x7f03018d;
        public static final int label_off_m = 0x7f03018e;
        public static final int label_on_m = 0x7f03018f;
        public static final int light = 0x7f030190;
        public static final int list_body_l = 0x7f030191;
        public static final int list_body_m = 0x7f030192;
        public static final int list_body_primary_l = 0x7f030193;
        public static final int list_body_primary_m = 0x7f030194;
        public static final int list_body_primary_m_ext = 0x7f030195;
        public static final int list_body_primary_s = 0x7f030196;
        public static final int list_body_primary_xl = 0x7f030197;
        public static final int list_body_primary_xs = 0x7f030198;
        public static final int list_body_s = 0x7f030199;
        public static final int list_body_secondary_l = 0x7f03019a;
        public static final int list_body_secondary_m = 0x7f03019b;
        public static final int list_body_secondary_s = 0x7f03019c;
        public static final int list_body_secondary_xl = 0x7f03019d;
        public static final int list_body_secondary_xs = 0x7f03019e;
        public static final int list_body_xl = 0x7f03019f;
        public static final int list_body_xs = 0x7f0301a0;
        public static final int list_primary_l = 0x7f0301a1;
        public static final int list_primary_l_bold = 0x7f0301a2;
        public static final int list_primary_m = 0x7f0301a3;
        public static final int list_primary_m_bold = 0x7f0301a4;
        public static final int list_primary_s = 0x7f0301a5;
        public static final int list_primary_s_bold = 0x7f0301a6;
        public static final int list_primary_xl = 0x7f0301a7;
        public static final int list_primary_xl_bold = 0x7f0301a8;
        public static final int list_primary_xs = 0x7f0301a9;
        public static final int list_primary_xs_bold = 0x7f0301aa;
        public static final int list_primary_xxs = 0x7f0301ab;
        public static final int list_primary_xxs_bold = 0x7f0301ac;
        public static final int list_secondary = 0x7f0301ad;
        public static final int list_secondary_l = 0x7f0301ae;
        public static final int list_secondary_m = 0x7f0301af;
        public static final int list_secondary_s = 0x7f0301b0;
        public static final int list_secondary_xl = 0x7f0301b1;
        public static final int list_secondary_xs = 0x7f0301b2;
        public static final int list_secondary_xxs = 0x7f0301b3;
        public static final int medium = 0x7f0301b4;
        public static final int medium_italic = 0x7f0301b5;
        public static final int notification_info_m = 0x7f0301b6;
        public static final int notification_info_s = 0x7f0301b7;
        public static final int notification_info_xs = 0x7f0301b8;
        public static final int preview_image_margin = 0x7f0301b9;
        public static final int primary_focused_m = 0x7f0301ba;
        public static final int primary_focused_m_bold = 0x7f0301bb;
        public static final int primary_focused_s = 0x7f0301bc;
        public static final int random_access_l = 0x7f0301bd;
        public static final int random_access_m = 0x7f0301be;
        public static final int regular = 0x7f0301bf;
        public static final int separator_primary_l = 0x7f0301c0;
        public static final int separator_primary_m = 0x7f0301c1;
        public static final int separator_primary_s = 0x7f0301c2;
        public static final int separator_primary_xl = 0x7f0301c3;
        public static final int separator_primary_xs = 0x7f0301c4;
        public static final int separator_secondary_l = 0x7f0301c5;
        public static final int separator_secondary_m = 0x7f0301c6;
        public static final int separator_secondary_s = 0x7f0301c7;
        public static final int separator_secondary_xl = 0x7f0301c8;
        public static final int separator_secondary_xs = 0x7f0301c9;
        public static final int shortcut_label_l = 0x7f0301ca;
        public static final int shortcut_label_m = 0x7f0301cb;
        public static final int source_label_m = 0x7f0301cc;
        public static final int time_info_m = 0x7f0301cd;
        public static final int time_pick_primary_m = 0x7f0301ce;
        public static final int time_pick_primary_s = 0x7f0301cf;
        public static final int time_pick_primary_xs = 0x7f0301d0;
        public static final int title_primary_l = 0x7f0301d1;
        public static final int title_primary_m = 0x7f0301d2;
        public static final int title_primary_s = 0x7f0301d3;
        public static final int title_primary_xl = 0x7f0301d4;
        public static final int title_primary_xs = 0x7f0301d5;
        public static final int title_secondary_l = 0x7f0301d6;
        public static final int title_secondary_m = 0x7f0301d7;
        public static final int title_secondary_s = 0x7f0301d8;
        public static final int title_secondary_xl = 0x7f0301d9;
        public static final int title_secondary_xs = 0x7f0301da;
        public static final int toggle_primary_m = 0x7f0301db;
        public static final int zero_dummy_style = 0x7f0301dc;
    }
}
