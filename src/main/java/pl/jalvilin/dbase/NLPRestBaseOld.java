/*
 * Declares an empty public class with no fields or methods.
 */
package pl.jalvilin.dbase;

public class NLPRestBaseOld { };
