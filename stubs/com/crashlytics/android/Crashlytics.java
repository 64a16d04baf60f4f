// Stand-in for Crashlytics (crash reporting service): records the user details it is given and reports nothing.
package com.crashlytics.android;

public class Crashlytics {

    private static String userName;
    private static String userIdentifier;
    private static String userEmail;

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }
}
