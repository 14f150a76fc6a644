/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package br.com.oblarel.tv.data

public class ContentConfigExternalSyntheticBackport0
