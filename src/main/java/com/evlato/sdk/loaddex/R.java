package com.evlato.sdk.loaddex;

public final class R {
    private R() {
        // unused constructor.
    }

    public static final class string {
        public static final int app_name = 0x7f090000;

        private string() {
        }
    }
}
