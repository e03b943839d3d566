// Stand-in for LeakCanary's RefWatcher (com.squareup.leakcanary, shrunk to com.squareup.a.a): the disabled
// watcher, which watches nothing.
package com.squareup.a;

public final class a {
    public static final a a = new a();
}
