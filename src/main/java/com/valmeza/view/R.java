package com.valmeza.view;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099726;
        public static final int activity_vertical_margin = 2131099727;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_expandable_view_chevron = 2131165303;
        public static final int ic_expandable_view_plus = 2131165304;

        private drawable() {
        }
    }

    public static final class id {
        public static final int expandable_view_clickable_content = 2131230802;
        public static final int expandable_view_content_layout = 2131230803;
        public static final int expandable_view_image = 2131230804;
        public static final int expandable_view_right_icon = 2131230805;
        public static final int expandable_view_separator = 2131230806;
        public static final int expandable_view_title = 2131230807;

        private id() {
        }
    }

    public static final class layout {
        public static final int expandable_view = 2131361827;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131492908;

        private string() {
        }
    }

    public static final class style {
        public static final int ExpandableView_TextView = 2131558562;

        private style() {
        }
    }

    private R() {
    }
}
