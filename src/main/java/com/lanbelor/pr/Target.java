/*
 * Empty class with no fields or methods.
 */
package com.lanbelor.pr;

public class Target {
}
