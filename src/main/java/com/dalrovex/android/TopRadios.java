/*
 * Declares an empty class with no fields or methods.
 */
package com.dalrovex.android;

public class TopRadios {}
