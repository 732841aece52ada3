/*
 * Holds one integer layout identifier as a compile-time constant, whose value is inlined into
 * referencing classes.
 */
package com.vk.api.sdk;

public final class R$layout {
    public static final int vk_webview_auth_dialog = 2131559184;
}
