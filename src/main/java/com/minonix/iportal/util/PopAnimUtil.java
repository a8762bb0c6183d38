package com.minonix.iportal.util;

/**
 * Animation helper of the home page's "+" pop-up window; the home page only creates it.
 */
public class PopAnimUtil {
}
