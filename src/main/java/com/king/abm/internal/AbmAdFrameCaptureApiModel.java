/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.king.abm.internal;

public abstract class AbmAdFrameCaptureApiModel {
}
