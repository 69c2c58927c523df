/*
 * Stand-in for the billing library's purchase details (see c.java); the app reads nothing from it.
 */
package com.a.a.a.a;

public class i {
}
