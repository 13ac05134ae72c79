/*
 * Declares an empty class with no members.
 */
package com.zalbeza.driver;

public class UrlProduct {
}
