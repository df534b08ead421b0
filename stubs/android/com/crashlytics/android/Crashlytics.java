// Stand-in for Crashlytics (crash reporting kit for Fabric): reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
