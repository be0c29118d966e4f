/*
 * Groups integer constants into nested holder classes by kind: drawables, layouts, menus, raw
 * files, strings, XML files and views. Code passes these values to Android calls that take
 * resource ids, such as setContentView, findViewById, setTitle and getString, as SearchDialog
 * does. Each value has to equal the id the app's compiled resources give the same entry, or a
 * lookup throws, returns null or fetches a different resource. The classes hold no state and are
 * only read.
 */
package com.zaldelin.chmreaderlib;

/**
 * Every field below is a compile-time constant, so Java inlines the value into each caller; any
 * caller must be rebuilt when a value here changes.
 */
public final class ChmResourceIds {
    /**
     * Drawable ids for calls that load images; an id naming no entry fails when it is looked up,
     * not at compile time.
     */
    public static final class DrawableIds {
        public static final int back = 2130837504;
        public static final int browse = 2130837505;
        public static final int chm = 2130837506;
        public static final int clear_history = 2130837507;
        public static final int content = 2130837534;
        public static final int exit = 2130837535;
        public static final int file = 2130837536;
        public static final int file_html = 2130837537;
        public static final int file_image = 2130837538;
        public static final int file_txt = 2130837539;
        public static final int folder = 2130837540;
        public static final int forward = 2130837541;
        public static final int full_screen = 2130837542;
        public static final int home = 2130837543;
        public static final int ic_action_next_item = 2130837544;
        public static final int ic_action_previous_item = 2130837545;
        public static final int ic_action_search = 2130837546;
        public static final int ic_action_settings = 2130837547;
        public static final int ic_action_view_as_list = 2130837548;
        public static final int ic_bookmark = 2130837549;
        public static final int ic_clear_search_api_holo_light = 2130837550;
        public static final int ic_menu_home = 2130837551;
        public static final int ic_menu_play_clip = 2130837552;
        public static final int ic_search_api_holo_light = 2130837557;
        public static final int icon = 2130837558;
        public static final int next = 2130837559;
        public static final int recent = 2130837562;
        public static final int upper = 2130837563;
        public static final int zoom_in = 2130837564;
        public static final int zoom_out = 2130837565;
    }

    /**
     * Layout ids passed to setContentView or to list adapters; SearchDialog uses search_dialog for
     * its own content and search_item for each result row.
     */
    public static final class LayoutIds {
        public static final int bookmark_dialog = 2130903040;
        public static final int bookmark_item = 2130903041;
        public static final int chm_viewer = 2130903042;
        public static final int error = 2130903043;
        public static final int file_list_item = 2130903044;
        public static final int main1 = 2130903045;
        public static final int recent_file_list_item = 2130903046;
        /**
         * Must hold the views SearchDialog looks up through textSearch, listSearchResult,
         * checkBoxWholeWord, checkBoxSearchInPage, buttonSearch and buttonClear; a missing one
         * makes findViewById return null and onCreate fail when it wires listeners.
         */
        public static final int search_dialog = 2130903047;
        /**
         * Row layout for one SearchResult; it has to contain the TextViews textTopic and textURL,
         * which the binder fills with the title and URL.
         */
        public static final int search_item = 2130903048;
    }

    /**
     * Menu resource ids, passed where a menu is inflated.
     */
    public static final class MenuIds {
        public static final int chm_reader_context_menu = 2131427328;
        public static final int chm_reader_menu = 2131427329;
        public static final int chm_view_menu = 2131427330;
    }

    /**
     * Id of a raw resource, which Android hands back as an unparsed byte stream rather than
     * compiling it like layout or XML resources.
     */
    public static final class RawIds {
        public static final int hhc_index_template = 2131034112;
    }

    /**
     * String ids, resolved with getString or passed straight to setTitle; the text itself lives in
     * the resources, so a locale change alters what is shown without touching these values.
     */
    public static final class StringIds {
        public static final int ZoomIn = 2131099652;
        public static final int ZoomOut = 2131099651;
        public static final int app_name = 2131099656;
        public static final int back = 2131099650;
        public static final int bookmark = 2131099691;
        public static final int browse = 2131099657;
        public static final int clear_cache = 2131099654;
        public static final int clear_history = 2131099653;
        public static final int content = 2131099648;
        public static final int exit = 2131099655;
        public static final int extract = 2131099664;
        public static final int fileNoLongExists = 2131099662;
        public static final int forward = 2131099649;
        public static final int home = 2131099661;
        public static final int next = 2131099659;
        public static final int open = 2131099663;
        public static final int permissionDenied = 2131099685;
        public static final int previous = 2131099660;
        public static final int recent = 2131099658;
        /**
         * Used both as the dialog's first title and as the prefix of the count title built in
         * SearchDialog.updateTitle.
         */
        public static final int search = 2131099687;
        /**
         * Text of the placeholder result row that SearchDialog shows while a search runs.
         */
        public static final int searching = 2131099688;
        public static final int SDCardIsNotAvailable = 2131099684;
        public static final int add = 2131099689;
        public static final int delete = 2131099690;
        public static final int characterEncoding = 2131099692;
        public static final int characterEncodingOptionDefault = 2131099693;
        public static final int lowLightMode = 2131099694;
        public static final int searchInPage = 2131099695;
        public static final int wholeWord = 2131099686;
        public static final int sortByDefaut = 2131099683;
        public static final int sortBy = 2131099682;
        public static final int showHiddenFile = 2131099681;
        public static final int showSupportedFileOnly = 2131099680;
        public static final int fileBrowserPreference = 2131099679;
        public static final int orientationOptionDefault = 2131099678;
        public static final int fixKitKatReflowIssue = 2131099677;
        public static final int solveScrollIssue = 2131099676;
        public static final int disableJavascript = 2131099675;
        public static final int useFixedTableLayoutStyle = 2131099674;
        public static final int useDesktopView = 2131099673;
        public static final int clickToTurnPages = 2131099672;
        public static final int volumeButtonsToTurnPages = 2131099671;
        public static final int hideZoomButton = 2131099670;
        public static final int keepScreenOn = 2131099669;
        public static final int fullScreen = 2131099668;
        public static final int orientation = 2131099667;
        public static final int readerPreference = 2131099666;
        public static final int preference = 2131099665;

    }

    /**
     * Id of a generic XML resource, kept apart from the layout and menu XML, which have their own
     * groups above.
     */
    public static final class XmlIds {
        public static final int chm_prefs = 2130968576;
    }

    /**
     * View ids matched against android:id in layouts; findViewById only finds a view whose id is
     * in the inflated layout, so each id must be used with a layout that defines it.
     */
    public static final class ViewIds {
        public static final int LinearLayout02 = 2131492896;
        public static final int LinearLayout03 = 2131492898;
        public static final int TextView01 = 2131492903;
        public static final int buttonAddBookmark = 2131492885;
        public static final int buttonClear = 2131492905;
        public static final int buttonDelete = 2131492888;
        /**
         * Starts a search in SearchDialog, the same path as pressing Enter in textSearch.
         */
        public static final int buttonSearch = 2131492908;
        /**
         * When checked, SearchDialog skips the engine and highlights the text in the current page
         * instead.
         */
        public static final int checkBoxSearchInPage = 2131492907;
        public static final int checkBoxWholeWord = 2131492906;
        public static final int FrameLayoutWebView = 2131492889;
        public static final int ImageFileIcon = 2131492895;
        public static final int LinearLayout01 = 2131492894;
        public static final int ListViewFile = 2131492901;
        public static final int ListViewRecent = 2131492902;
        public static final int itemBack = 2131492925;
        public static final int itemBookmark = 2131492921;
        public static final int itemClearHistory = 2131492914;
        public static final int itemContent = 2131492917;
        public static final int itemExit = 2131492913;
        public static final int itemForward = 2131492924;
        public static final int itemHome = 2131492916;
        public static final int itemNext = 2131492919;
        public static final int itemPreference = 2131492915;
        public static final int itemPrevious = 2131492918;
        public static final int itemSearch = 2131492920;
        public static final int itemZoomIn = 2131492923;
        public static final int itemZoomOut = 2131492922;
        public static final int listBookmarks = 2131492886;
        public static final int listSearchResult = 2131492909;
        public static final int progressBar = 2131492892;
        public static final int TextFileDate = 2131492900;
        public static final int TextFileName = 2131492897;
        public static final int TextFileSize = 2131492899;
        public static final int textBookmarkName = 2131492884;
        public static final int textPagePosition = 2131492887;
        public static final int textSearch = 2131492904;
        public static final int textTopic = 2131492910;
        public static final int textURL = 2131492911;
        public static final int textView1 = 2131492893;
        public static final int extract = 2131492912;
        public static final int webView = 2131492891;
        public static final int webViewContainer= 2131492890;
    }

};
