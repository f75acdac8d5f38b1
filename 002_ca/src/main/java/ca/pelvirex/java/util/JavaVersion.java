/*
 * Splits a Java version string into major, minor, release and update numbers and compares them in
 * that order. For "1.8.0_292" the text after "_" sets update 292, and "1.8.0" split on dots gives
 * 1, 8 and 0. Missing parts stay 0, so "11.0.2" has update 0.
 */
package ca.pelvirex.java.util;

public class JavaVersion {
    private final String asString;
    private int update = 0;
    private int major = 0;
    private int minor = 0;
    private int release = 0;

    public JavaVersion() {
        this(System.getProperty("java.version"));
    }

    /**
     * Any non-numeric part, such as "17-ea", makes Integer.parseInt throw NumberFormatException.
     */
    public JavaVersion(String verStr) {
        this.asString = verStr;
        String [] split1 = verStr.split("_");
        if(split1.length>1)update = Integer.parseInt(split1[1]);
        String [] split2 = split1[0].split("\\.");
        if(split2.length>0)major = Integer.parseInt(split2[0]);
        if(split2.length>1)minor = Integer.parseInt(split2[1]);
        if(split2.length>2)release = Integer.parseInt(split2[2]);
    }

    @Override
    public String toString() {
        return this.asString;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRelease() {
        return release;
    }

    public int getUpdate() {
        return update;
    }

    public boolean isGreaterOrEqual(String version) {
        return isGreaterOrEqual(new JavaVersion(version));
    }

    /**
     * The first field that differs decides, e.g. 1.8.0_292 against "1.8.0_281": equal through
     * release, and 292 is not below 281, so the result is true.
     */
    private boolean isGreaterOrEqual(JavaVersion thatVersion) {
        if(this.major<thatVersion.major) return false;
        if(this.major==thatVersion.major && this.minor<thatVersion.minor) return false;
        if(this.major==thatVersion.major && this.minor==thatVersion.minor && this.release<thatVersion.release) return false;
        if(this.major==thatVersion.major && this.minor==thatVersion.minor && this.release==thatVersion.release && this.update<thatVersion.update) return false;
        return true;
    }
}
