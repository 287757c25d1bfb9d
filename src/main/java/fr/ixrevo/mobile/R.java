package fr.ixrevo.mobile;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_ixrevo = 2130968582;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131492864;
    }
}
