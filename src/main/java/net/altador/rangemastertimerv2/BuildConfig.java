package net.altador.rangemastertimerv2;

public final class BuildConfig {

    public final static boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.altador.rangemastertimerv2";
    public final static String BUILD_TYPE = "release";
    public final static int VERSION_CODE = 600;
    public final static String VERSION_NAME = "6.00v1";

}
