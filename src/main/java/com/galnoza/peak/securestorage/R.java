package com.galnoza.peak.securestorage;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int peak_backup_rules = 2131558404;
        public static final int peak_data_extraction_rules = 2131558405;

        private xml() {
        }
    }
}
