/*
 * Holds two mutable static fields, shared process-wide with no synchronisation, that record
 * whether a transition runs and how many are pending.
 */
package com.mivorio.dev794332.app1043106;

/**
 * Whether an activity transition is running, and how many are pending.
 */
public final class TransitionState {
  public static boolean running;
  public static int pendingCount;

  private TransitionState() {
  }
}
