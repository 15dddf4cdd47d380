/*
 * Declares an empty public class in the login package with no members.
 */
package com.belbera.astroguru.login;

public class LoginUtils {
}
