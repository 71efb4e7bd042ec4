package com.brarotra.getuibridge;

public final class R {

    private R() {}

    public static final class drawable {
        public static final int push=0x7f0700d6;
        public static final int push_small=0x7f0700d7;

        private drawable() {}
   }
}
