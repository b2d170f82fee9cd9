package com.milario.printcompanion;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_foreground;
        public static int ic_launcher;

        static {
            R.drawable.ic_launcher_foreground = 2131165329;
            R.drawable.ic_launcher = 2131165328;
        }

        private drawable() {
        }
    }

    public static final class id {
        public static int statusText;
        public static int titleText;
        public static int selectedPrinterText;
        public static int selectPrinterButton;
        public static int testPrintButton;
        public static int subtitleText;
        public static int printLastReceiptButton;
        public static int receiptPreviewText;
        public static int loadingBar;
        public static int branchWebView;

        static {
            R.id.statusText = 2131231149;
            R.id.titleText = 2131231190;
            R.id.selectedPrinterText = 2131231114;
            R.id.selectPrinterButton = 2131231111;
            R.id.testPrintButton = 2131231170;
            R.id.subtitleText = 2131231154;
            R.id.printLastReceiptButton = 2131231076;
            R.id.receiptPreviewText = 2131231081;
            R.id.loadingBar = 2131230962;
            R.id.branchWebView = 2131230818;
        }

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main;
        public static int activity_branch_webview;

        static {
            R.layout.activity_main = 2131427357;
            R.layout.activity_branch_webview = 2131427356;
        }

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher;

        static {
            R.mipmap.ic_launcher = 2131558400;
        }

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name;

        static {
            R.string.app_name = 2131689500;
        }

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TawiPrintCompanion;

        static {
            R.style.Theme_TawiPrintCompanion = 2131755636;
        }

        private style() {
        }
    }
}
