/*
 * Lets the dashboard adapter obtain the host's row factory.
 */
package com.mivorio.dev794332.app1043106;

/**
 * An activity whose list rows are created and filled through an ItemBindingUtils.
 */
public interface ItemBindingHost {
  ItemBindingUtils getItemBindingUtils();
}
