/*
 * Thread choice for Velsavio.queueEvent; AndroidUi is the main thread.
 */
package com.velsavio.framework;

public enum ThreadingContext {
    AndroidUi
}
