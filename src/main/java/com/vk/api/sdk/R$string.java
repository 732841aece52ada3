/*
 * Integer string identifiers kept as compile-time constants; each value is copied into every class
 * that references it.
 */
package com.vk.api.sdk;

public final class R$string {
    public static final int vk_captcha_hint = 2131887164;
    public static final int vk_confirm = 2131887165;
    public static final int vk_retry = 2131887166;
}
