package ru.valtarel.chat;

public final class R {
    public static final class drawable { public static int ic_launcher = 0x7f040000; private drawable() {} }
    public static final class style { public static int AppTheme = 0x7f090000; private style() {} }
    private R() {}
}
