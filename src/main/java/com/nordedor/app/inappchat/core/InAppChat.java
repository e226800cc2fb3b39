/*
 * Empty public class in the chat core package; it declares no members.
 */
package com.nordedor.app.inappchat.core;

public class InAppChat {
}
