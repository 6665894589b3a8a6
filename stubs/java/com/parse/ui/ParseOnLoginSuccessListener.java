/*
 * Stand-in for the ParseUI-Login library, which no package registry serves. SignupActivity only
 * declares a field of this type and calls none of its members.
 */
package com.parse.ui;

/**
 * Unlike the library's interface, declares no onLoginSuccess method.
 */
public interface ParseOnLoginSuccessListener {
}
