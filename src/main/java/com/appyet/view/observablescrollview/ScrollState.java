/*
 * Direction of the last gesture, where STOP means the offset did not change.
 */
package com.appyet.view.observablescrollview;

public enum ScrollState { STOP, UP, DOWN }
