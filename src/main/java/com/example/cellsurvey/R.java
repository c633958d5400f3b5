package com.example.cellsurvey;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0700a9;
        public static int ic_launcher_foreground = 0x7f0700aa;
        public static int location_button_bg = 0x7f0700b8;
        public static int panel_bg = 0x7f07010b;
        public static int pill_bg = 0x7f07010d;
        public static int round_navigation_white_48 = 0x7f07010f;
        public static int unit_logo = 0x7f070112;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class id {
        private id() {}
        public static int btnCase = 0x7f080064;
        public static int btnCenterMe = 0x7f080065;
        public static int btnClear = 0x7f080066;
        public static int btnCollapse = 0x7f080067;
        public static int btnExit = 0x7f080068;
        public static int btnExport = 0x7f080069;
        public static int btnFollow = 0x7f08006a;
        public static int btnFreq = 0x7f08006b;
        public static int btnLock = 0x7f08006c;
        public static int btnLogin = 0x7f08006d;
        public static int btnPdf = 0x7f08006e;
        public static int btnRegister = 0x7f08006f;
        public static int btnSave = 0x7f080070;
        public static int btnSearch = 0x7f080071;
        public static int btnSettings = 0x7f080072;
        public static int btnStart = 0x7f080073;
        public static int btnStop = 0x7f080074;
        public static int btnSummary = 0x7f080075;
        public static int btnTower = 0x7f080076;
        public static int btnUpload = 0x7f080077;
        public static int btnWeb = 0x7f080078;
        public static int edPass = 0x7f0800c7;
        public static int edUser = 0x7f0800c8;
        public static int imgLogo = 0x7f0800fd;
        public static int map = 0x7f080114;
        public static int panelBody = 0x7f080177;
        public static int scrollBody = 0x7f080199;
        public static int txtCount = 0x7f080202;
        public static int txtCurrent = 0x7f080203;
        public static int txtErr = 0x7f080204;
        public static int txtLock = 0x7f080205;
        public static int txtOrgName = 0x7f080206;
        public static int txtOrgSubtitle = 0x7f080207;
        public static int txtStatus = 0x7f080208;
    }

    public static final class layout {
        private layout() {}
        public static int activity_login = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;
    }

    public static final class style {
        private style() {}
        public static int Theme_CellSurvey = 0x7f100221;
    }

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f050303;
        public static int purple_500 = 0x7f050304;
        public static int purple_700 = 0x7f050305;
        public static int teal_200 = 0x7f050312;
        public static int teal_700 = 0x7f050313;
        public static int white = 0x7f050316;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001e;
        public static int org_name = 0x7f0f00d3;
        public static int org_subtitle = 0x7f0f00d4;
    }
}
