/*
 * Holds one shared instance, created when the nested holder class is first initialized; the
 * private constructor prevents any others.
 */
package com.mivorio.dev794332.app1043106;

public final class SharedInstanceHolder{
    private SharedInstanceHolder(){}

    static final class InstanceHolder{
        public static final SharedInstanceHolder INSTANCE=new SharedInstanceHolder();
    }
}
