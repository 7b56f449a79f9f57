/*
 * Declares an empty public class with no fields or methods.
 */
package com.obrevel.ces.app;

public class AppResources{
}
