/*
 * Declares an empty public class with no members or behaviour.
 */
package com.lenovo.leos.cloud.sync.app.utils;

 public class Toasts{
}
