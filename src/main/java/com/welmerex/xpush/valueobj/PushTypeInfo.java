package com.welmerex.xpush.valueobj;

/**
 * A push type offered at registration.
 */
public class PushTypeInfo {
}
