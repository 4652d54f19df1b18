/*
 * Empty final class with no members, only the implicit constructor.
 */
package ixlalor.rhythmmasterplus.data;

public final class DataUtil {
}
