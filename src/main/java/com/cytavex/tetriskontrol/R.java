package com.cytavex.tetriskontrol;

public final class R {
    private R() {
        // Utility class - not meant to be instantiated.
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int white = 0x7f0503b2;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottom_panel = 0x7f080065;
        public static int btnApps = 0x7f08006a;
        public static int btnLeaderboard = 0x7f08006b;
        public static int btnLeft = 0x7f08006c;
        public static int btnReset = 0x7f08006d;
        public static int btnRight = 0x7f08006e;
        public static int btnRotate = 0x7f08006f;
        public static int btnSoundToggle = 0x7f080070;
        public static int highScoreText = 0x7f0800e4;
        public static int levelText = 0x7f0800ff;
        public static int main = 0x7f080106;
        public static int nextPieceView = 0x7f08014e;
        public static int onlineText = 0x7f08015a;
        public static int scoreText = 0x7f080190;
        public static int speedSeekBar = 0x7f0801b5;
        public static int tetrisView = 0x7f0801dc;
        public static int topPanel = 0x7f0801f3;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_TetrisKontrol = 0x7f100077;
        public static int Theme_TetrisKontrol = 0x7f1002b9;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {
        }
    }
}
