/*
 * Declares an empty final class that holds no state or behaviour.
 */
package com.mivorio.dev794332.app1043106;

public final class PlaceholderHolder {
}
