/*
 * Declares a utility class that has no members.
 */
package com.zennevio.iepe.util;

public class Utils {
}
