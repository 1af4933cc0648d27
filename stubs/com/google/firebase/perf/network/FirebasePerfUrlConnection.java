// Stand-in for Firebase Performance (not served): no tracing, the connection is handed back as given.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) { return connection; }
}
