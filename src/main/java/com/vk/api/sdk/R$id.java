/*
 * Integer identifiers held as compile-time constants, so callers inline their values and must be
 * recompiled after changes.
 */
package com.vk.api.sdk;

public final class R$id {
    public static final int progress = 2131363045;
    public static final int webView = 2131363726;
}
