/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.motorola.contacts.preloadcontacts;

public class Constants {
}
